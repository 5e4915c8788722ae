package pcloud.dropbox;

import pcloud.sync.BaseItem;

/**
 * A Dropbox entry that never reports itself as a folder.
 */
public class DropboxFileEntry extends BaseItem {

	@Override
	public boolean isFolder() {
		return false;
	}

}
