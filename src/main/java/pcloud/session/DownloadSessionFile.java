/*
 * Per-user store for the file lists of download sessions, kept under the download/file folder of
 * the log directory; getInstance creates each instance on first request and caches it by user
 * name.
 */
package pcloud.session;

import java.io.File;
import java.util.HashMap;

import link.util.system.SystemPaths;

public final class DownloadSessionFile extends SessionStore {
    private static final HashMap instances = new HashMap();
    private static String downloadDirectory;

    static {
        downloadDirectory = SystemPaths.LogDirectory +
                File.separator +
                "download" +
                File.separator +
                "file" +
                File.separator;
    }

    private DownloadSessionFile() {
    }

    public static synchronized DownloadSessionFile getInstance(String pCloudUser) {
        DownloadSessionFile sessionFile = (DownloadSessionFile) instances.get(pCloudUser);
        if (sessionFile == null) {
            sessionFile = new DownloadSessionFile();
            instances.put(pCloudUser, sessionFile);
        }

        return sessionFile;
    }

    public static String saveAll() {
        return downloadDirectory;
    }

    /**
     * Builds the path as directory, then id, then the suffix; for id D-1 the result ends in
     * download/file/D-1-FileList.ssn. A null id becomes the text null through String.valueOf.
     */
    @Override
    public final String getSessionFile(Object sessionId) {
        StringBuilder builder = (new StringBuilder()).append(downloadDirectory);
        return builder.append(String.valueOf(sessionId)).append("-FileList.ssn").toString();
    }

    @Override
    protected final String getStorageDir() {
        return downloadDirectory;
    }

}
