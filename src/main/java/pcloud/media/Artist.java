/*
 * Wraps one performer row from MediaDao as a media item located by its performer id, and lists or
 * counts that performer's tracks as DidlItem objects through the DAO chosen by the same id.
 */
package pcloud.media;

import java.util.ArrayList;
import java.util.List;
import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;

public final class Artist extends MediaItem {
	private String performer = null;
	private int songCount = 0;

	public Artist(String firstId, TypedMap from) {
		this(firstId, from, false);
	}

	/**
	 * When s is true only the location is taken; otherwise NumOfSongs must be integer text or
	 * Integer.parseInt throws NumberFormatException, and one more track query runs to fill the
	 * description and subtitle.
	 */
	public Artist(String id, TypedMap from, boolean s) {
		super(id, from, (byte) 0);
		this.setLocation(from.getString("PerformerId"));
		if (!s) {
			this.setType(MediaType.Artist);
			this.performer = from.getString("Performer");
			this.setTitle(from.getString("Title"));
			this.songCount = Integer.parseInt(from.getString("NumOfSongs"));
			this.setChildCount(this.songCount);
			List list = listSongs("Title", true, null, null, 1, false, null, false);
			if (list.size() > 0) {
				// The performer shows the details of its first song.
				DidlItem didlItem = (DidlItem) list.get(0);
				this.setDescription(didlItem.getPeerId());
				this.setSubtitle(didlItem.getSubtitle());
			}
		}
	}

	public final ArrayList listSongs(String s, boolean b, String s2, String s3, int n, boolean b2, List list, boolean b3) {
		final ArrayList songs = new ArrayList<>();
		// Each returned row becomes a DidlItem under the same id, with b3 passed through to it.
		final ArrayList<TypedMap> rows = MediaDao.getInstance(this.id).listTracksByPerformer(this.peerId, this.location, s, b, s2, null, n, b2, list, b3);
		for (final TypedMap row : rows) {
			songs.add(new DidlItem(this.id, row, b3));
		}
		return songs;
	}

	public final int countSongs(boolean b, final List list) {
		return MediaDao.getInstance(this.id).countTracksByPerformer(this.peerId, this.location, b, list);
	}

	public final int getSongCount() {
		return songCount;
	}

	public final String getPerformer() {
		return performer;
	}
}
