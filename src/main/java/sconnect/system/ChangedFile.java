/*
 * Read-only record of one folder change handed to IFolderChangeListener. It holds the full path,
 * its parent and name, the previous path for renames, and the mapped action. It also records
 * whether the path was a regular, non-hidden file when the object was built.
 */
package sconnect.system;

import java.io.File;

public class ChangedFile {
    private String fileName;
    private String parent;
    private String filePath;
    private String oldFilePath;
    private boolean isFile;
    private boolean isVisible;
    private FolderWatcher.Action action;

    /**
     * Type and visibility come from querying the filesystem at construction, so for a removed path
     * isFile() reports false because nothing exists there any more.
     */
    ChangedFile(String fullPath, String oldFullPath, FolderWatcher.Action action) {
        File f = new File(fullPath);
        this.parent = f.getParent();
        this.fileName = f.getName();
        this.filePath = fullPath;
        this.oldFilePath = oldFullPath;
        this.action = action;
        this.isFile = f.isFile();
        this.isVisible = f.isHidden() == false;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getParent() {
        return this.parent;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getOldFilePath() {
        return this.oldFilePath;
    }

    public boolean isFile() {
        return this.isFile;
    }

    public boolean isVisible() {
        return this.isVisible;
    }

    public FolderWatcher.Action getAction() {
        return this.action;
    }
}
