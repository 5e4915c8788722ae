/*
 * Per-user store for upload session files under the upload/file folder of the log directory;
 * getInstance creates one instance per user on first request and reuses it afterwards.
 */
package pcloud.session;

import java.io.File;
import java.util.HashMap;

import link.util.system.SystemPaths;

public final class UploadSessionStore extends SessionStore {
    private static final HashMap instances;
    private static String uploadDirectory;

    static {
        instances = new HashMap();
        uploadDirectory = SystemPaths.LogDirectory +
                File.separator +
                "upload" +
                File.separator +
                "file" +
                File.separator;
    }

    private UploadSessionStore() {
    }

    public static synchronized UploadSessionStore getInstance(String pCloudUser) {
        UploadSessionStore uploadSession = (UploadSessionStore) instances.get(pCloudUser);
        if (uploadSession == null) {
            uploadSession = new UploadSessionStore();
            instances.put(pCloudUser, uploadSession);
        }

        return uploadSession;
    }

    public static String saveAll() {
        return uploadDirectory;
    }

    /**
     * The path is directory, then id, then .ssn; for id U-7 it ends in upload/file/U-7.ssn.
     * StringBuilder.append(Object) writes a null id as the text null.
     */
    @Override
    public final String getSessionFile(Object sessionId) {
        StringBuilder builder = (new StringBuilder()).append(uploadDirectory);

        return builder.append(sessionId).append(".ssn").toString();
    }

    @Override
    protected final String getStorageDir() {
        return uploadDirectory;
    }

}
