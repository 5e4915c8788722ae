/*
 * Keeps one upload session-list store per user under the log directory's upload folder, created on
 * first request by getInstance. The constructor calls updateStatus for SENDING and for INIT
 * sessions with STOPPED and NETWORK. saveAll hands back a snapshot of every user's session keys.
 */
package pcloud.session;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import link.util.system.SystemPaths;

public final class UploadListStore extends SessionStore {
    private static final HashMap instances;
    private static String uploadDirectory;

    static {
        instances = new HashMap();
        uploadDirectory = SystemPaths.LogDirectory +
                File.separator +
                "upload" +
                File.separator;
    }

    private UploadListStore() {
        this.updateStatus("SENDING", "STOPPED", "NETWORK");
        this.updateStatus("INIT", "STOPPED", "NETWORK");
    }

    public static synchronized UploadListStore getInstance(String pCloudUser) {
        UploadListStore uploadList = (UploadListStore) instances.get(pCloudUser);
        if (uploadList == null) {
            uploadList = new UploadListStore();
            instances.put(pCloudUser, uploadList);
        }

        return uploadList;
    }

    /**
     * Locks the class like getInstance does, so no store is added while the map is walked. Each
     * user maps to a new ArrayList of that store's keys, for example {user1: [U-1, U-2]}.
     */
    public static synchronized HashMap saveAll() {
        HashMap sessionMap = new HashMap();
        Iterator iterator = instances.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            ArrayList list;
            list = new ArrayList();
            list.addAll(((UploadListStore) entry.getValue()).keySet());
            sessionMap.put(entry.getKey(), list);
        }

        return sessionMap;
    }

    public static String getUploadDirectory() {
        return uploadDirectory;
    }

    @Override
    protected final String getStorageDir() {
        return uploadDirectory;
    }
}
