/*
 * Package-private interface that adds nothing to the folder-change listener it extends.
 */
package pcloud.sync2;

import sconnect.system.IFolderChangeListener;

interface FolderChangeObserver extends IFolderChangeListener {

}
