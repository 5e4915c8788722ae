/*
 * FileItem2 subclass for folders, with no members of its own.
 */
package pcloud.onedrive;

import pcloud.sync.FileItem2;

public final class OneDriveFolder extends FileItem2 {
}
