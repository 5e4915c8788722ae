/*
 * Platform-neutral folder-watch contract with start, stop and a pending-event check; create()
 * always returns a FolderWatcherForWin wired to the given listener.
 */
package sconnect.system;

import java.io.File;

public abstract class FolderWatcher {
    public enum Action
    {
        FILE_ACTION_ADDED,
        FILE_ACTION_REMOVED,
        FILE_ACTION_MODIFIED,
        FILE_ACTION_RENAMED_MODIFIED
    };

    public abstract boolean start(String folderPath);
    public abstract boolean stop();
    public abstract boolean hasEventNotifyQueue();

    public static FolderWatcher create(IFolderChangeListener listener) {
        return new FolderWatcherForWin(listener);
    }

    /**
     * Adds a trailing separator only when it is missing, so relative file names can be
     * concatenated directly onto the result.
     */
    protected static String appendSlash(String path) {
        if (path.endsWith(File.separator) == false)
            return path + File.separator;
        return path;
    }

    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) { }
    }

}
