/*
 * Keeps one session-list store per user for download sessions, persisted under the log directory's
 * download folder. getInstance creates each store on the first request for a user and caches it.
 * The constructor runs removeCompleted, then calls updateStatus for SENDING and for INIT sessions
 * with STOPPED and NETWORK.
 */
package pcloud.session;

import java.io.File;
import java.util.HashMap;

import link.util.system.SystemPaths;

public final class DownloadListStore extends SessionStore {
    private static final HashMap instances = new HashMap();
    private static String downloadDirectory;

    static {
        downloadDirectory = SystemPaths.LogDirectory +
                File.separator +
                "download" +
                File.separator;
    }

    /**
     * Runs once per user, on the first getInstance call for that user.
     */
    private DownloadListStore() {
        this.removeCompleted();
        this.updateStatus("SENDING", "STOPPED", "NETWORK");
        this.updateStatus("INIT", "STOPPED", "NETWORK");
    }

    public static synchronized DownloadListStore getInstance(String pCloudUser) {
        DownloadListStore listStore = (DownloadListStore) instances.get(pCloudUser);
        if (listStore == null) {
            listStore = new DownloadListStore();
            instances.put(pCloudUser, listStore);
        }

        return listStore;
    }

    public static String saveAll() {
        return downloadDirectory;
    }

    @Override
    protected final String getStorageDir() {
        return downloadDirectory;
    }

}
