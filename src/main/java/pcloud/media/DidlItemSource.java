/*
 * Serves media lists, counts and single items from the per-peer MediaDao and turns each database
 * row into a DidlItem. The provider's MediaType picks the literal type filter sent to the DAO, and
 * types without a name query with an empty type string. The infinite flag given to listItems also
 * becomes each DidlItem's minimal flag, so those items carry only location and title.
 */
package pcloud.media;

import java.util.ArrayList;
import java.util.List;

import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;

/**
 * MediaProvider that lists media of one {@link MediaType} from the local database as
 * {@link DidlItem}s.
 */
public final class DidlItemSource extends MediaProvider {

	public DidlItemSource(MediaType type) {
		super(type);
	}

	@Override
	public final ArrayList listItems(String peerId, String folderId, String mediaType, String sort, String cast, boolean count, String omit, String search, int limit, boolean include, String hashList, List reduceFilters, boolean infinite) {
		ArrayList out = new ArrayList();
		ArrayList list;
		// A null name is sent to the DAO as an empty type string.
		String type = mediaTypeName(this.type);
		if (type != null) {
			list = MediaDao.getInstance(peerId)
					.listMediaByType(folderId, type, mediaType, sort, cast, count, omit, search, limit, include, hashList, reduceFilters, infinite);
		} else {
			list = MediaDao.getInstance(peerId)
					.listMediaByType(folderId, "", mediaType, sort, cast, count, omit, search, limit, include, hashList, reduceFilters, infinite);
		}
		ArrayList ar = list;
		// Each row is cast to TypedMap, and the output keeps the DAO's order.
		for (int i = 0; i < ar.size(); ++i) {
			TypedMap row = (TypedMap) ar.get(i);
			DidlItem it = new DidlItem(peerId, row, infinite);
			out.add(it);
		}
		return out;
	}

	@Override
	public final int addItems(String peerId, String folderId, String mediaType, String sort, boolean count, String omit, List hashList) {
		// Returns the DAO's count for the same filters; nothing is added.
		String type = mediaTypeName(this.type);
		if (type != null) {
			return MediaDao.getInstance(peerId)
					.countMediaByType(folderId, type, mediaType, sort, count, omit, hashList);
		} else {
			return MediaDao.getInstance(peerId)
					.countMediaByType(folderId, "", mediaType, sort, count, omit, hashList);
		}
	}

	/**
	 * Maps {@link MediaType} to the literal {@code MediaType} string stored in the database.
	 * Returns {@code null} for any other type so the query runs untyped.
	 */
	private static String mediaTypeName(MediaType type) {
		switch (type) {
			case Image:
				return "Image";
			case Audio:
				return "Audio";
			case Video:
				return "Video";
			case Document:
				return "Document";
			default:
				return null;
		}
	}

	// Not supported here; always reports 0.
	@Override
	public final int removeItems(String peerId, String folderId, String mediaType, String sort, boolean count, String omit, List hashList) {
		return 0;
	}

	@Override
	public final MediaItem getItem(String peerId, String mediaId, String realPath) {
		String ip = peerId;
		String id = mediaId;
		String location = realPath;
		// Looks the row up by media id and real path and builds a full, non-minimal item with the
		// given peer id.
		TypedMap row = MediaDao.getInstance(ip).getAvailableMedia(id, location);
		return new DidlItem(ip, row);
	}
}
