/*
 * Receives each ChangedFile a watcher reports, with the watcher as sender.
 */
package sconnect.system;

public interface IFolderChangeListener
{
    void folderChanged(Object sender, ChangedFile changedFile);
}
