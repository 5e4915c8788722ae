/*
 * Serves folders as a media provider whose MediaType decides the media type string sent to every
 * MediaDao folder query: "Image", "Audio", "Video", "Document", or "" for all. Folder uses
 * folderTypeOf to map a row's media type back.
 */
package pcloud.media;

import java.util.ArrayList;
import java.util.List;
import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;

public final class FolderSource extends MediaProvider {
	public FolderSource(final MediaType type) {
		super(type);
	}

	// the media type of the items that a folder type holds ("" for all)
	static String mediaTypeOf(MediaType type) {
		switch (type) {
		case FolderImage:
			return "Image";
		case FolderAudio:
			return "Audio";
		case FolderVideo:
			return "Video";
		case FolderDocument:
			return "Document";
		// Any other type, FolderAll included, gives "", which folderTypeOf maps back to FolderAll.
		default:
			return "";
		}
	}

	/**
	 * Inverse of mediaTypeOf: "Audio" gives FolderAudio, while null or any unknown string gives
	 * FolderAll.
	 */
	static MediaType folderTypeOf(String mediaType) {
		if ("Image".equals(mediaType))
			return MediaType.FolderImage;
		if ("Audio".equals(mediaType))
			return MediaType.FolderAudio;
		if ("Video".equals(mediaType))
			return MediaType.FolderVideo;
		if ("Document".equals(mediaType))
			return MediaType.FolderDocument;
		return MediaType.FolderAll;
	}

	@Override
	public final ArrayList listItems(String id, String peerId, String id2, String s, String s2, boolean b, String s3, String s4, int n, boolean b2, String s5, List list, boolean b3) {
		// b3 is passed on as Folder's s flag, so when it is true each Folder skips its details and
		// track query.
		final ArrayList<TypedMap> rows = MediaDao.getInstance(id).listFolders(peerId, mediaTypeOf(this.type), id2, s, s2, b, s3, s4, n, b2, s5, list, b3);
		final ArrayList folders = new ArrayList<>();
		for (final TypedMap row : rows) {
			folders.add(new Folder(id, row, b3));
		}
		return folders;
	}

	@Override
	public final int addItems(final String s, final String s2, final String s3, final String s4, final boolean b, final String s5, final List list) {
		// Returns the count from countFolders for this provider's media type; nothing is added.
		return MediaDao.getInstance(s).countFolders(s2, mediaTypeOf(this.type), s3, s4, b, s5, list);
	}

	@Override
	public final int removeItems(final String s, final String s2, final String s3, final String s4, final boolean b, final String s5, final List list) {
		// Returns the count from countFolderNames for this provider's media type; nothing is
		// removed.
		return MediaDao.getInstance(s).countFolderNames(s2, mediaTypeOf(this.type), s3, s4, b, s5, list);
	}

	@Override
	public final MediaItem getItem(final String s, final String s2, final String s3) {
		final TypedMap row;
		// With no summary row for s2, this media type and s3 there is no item, and null is
		// returned.
		if ((row = MediaDao.getInstance(s).getFolderSummary(s2, mediaTypeOf(this.type), s3)) != null) {
			return new Folder(s, row);
		}
		return null;
	}
}
