/*
 * Wraps one folder row from MediaDao as a media item located by its folder id and tied to a media
 * type, and lists or counts that folder's tracks as DidlItem objects through the DAO chosen by the
 * same id.
 */
package pcloud.media;

import java.util.ArrayList;
import java.util.List;
import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;

public final class Folder extends MediaItem {
	private String mediaType = "";
	private String folderPath = null;
	private int itemCount = 0;

	public Folder(String firstId, TypedMap from) {
		this(firstId, from, false);
	}

	public Folder(String id, TypedMap from, boolean s) {
		super(id, from, (byte) 0);
		this.setLocation(from.getString("FolderId"));
		// A missing MediaType becomes "", which folderTypeOf maps to FolderAll and which the track
		// queries receive unchanged.
		this.mediaType = from.getString("MediaType") == null ? "" : from.getString("MediaType");
		this.setType(FolderSource.folderTypeOf(this.mediaType));
		// Location, media type and type are set even when s is true; only the path, title, counts
		// and first-item details are skipped, and NumOfItems must be integer text or parseInt
		// throws.
		if (!s) {
			this.folderPath = from.getString("FolderPath");
			this.setTitle(from.getString("Title"));
			this.itemCount = Integer.parseInt(from.getString("NumOfItems"));
			this.setChildCount(this.itemCount);
			List list = listItems("Title", true, null, null, 1, false, null, false);
			if (list.size() > 0) {
				// The folder shows the details of its first item.
				DidlItem didlItem = (DidlItem) list.get(0);
				this.setDescription(didlItem.getPeerId());
				this.setSubtitle(didlItem.getSubtitle());
			}
		}
	}

	public final ArrayList listItems(String s, boolean b, String s2, String s3, int n, boolean b2, List list, boolean b3) {
		final ArrayList items = new ArrayList<>();
		// Each returned row becomes a DidlItem under the same id, with b3 passed through to it.
		final ArrayList<TypedMap> rows = MediaDao.getInstance(this.id).listTracksInFolder(this.peerId, this.mediaType, this.location, s, b, s2, null, n, b2, list, b3);
		for (final TypedMap row : rows) {
			items.add(new DidlItem(this.id, row, b3));
		}
		return items;
	}

	public final int countItems(boolean b, final List list) {
		return MediaDao.getInstance(this.id).countTracksInFolder(this.peerId, this.mediaType, this.location, b, list);
	}

	public final int getItemCount() {
		return itemCount;
	}

	public final String getFolderPath() {
		return folderPath;
	}
}
