package pcloud.dropbox;

/**
 * Holds the name-to-path map of the root folder listing.
 */
public final class DropboxFolderEntry extends DropboxFileEntry {

	@Override
	public final boolean isFolder() {
		return true;
	}

}
