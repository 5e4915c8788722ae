/*
 * Holds one file-cache store per user under the cache directory's file folder. The synchronized
 * getInstance creates each store on first request and never removes it, so a user always gets the
 * same instance.
 */
package pcloud.session;

import java.io.File;
import java.util.HashMap;

import link.util.system.SystemPaths;

public final class FileCacheStore extends SessionStore {
    private static final HashMap instances = new HashMap();
    private static String baseDirectory;

    static {
        baseDirectory = SystemPaths.CacheDirectory + File.separator + "file" + File.separator;
    }

    private FileCacheStore() {
    }

    public static synchronized FileCacheStore getInstance(String pCloudUser) {
        FileCacheStore cacheStore = (FileCacheStore) instances.get(pCloudUser);
        if (cacheStore == null) {
            cacheStore = new FileCacheStore();
            instances.put(pCloudUser, cacheStore);
        }

        return cacheStore;
    }

    @Override
    protected final String getStorageDir() {
        return baseDirectory;
    }
}
