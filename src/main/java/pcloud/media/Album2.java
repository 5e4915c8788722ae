/*
 * Represents one genre as a media item built from a database row, and uses its GenreId as the
 * location that later track queries are keyed on. Unless the constructor flag is true, it also
 * fills in the genre name and song count. It also loads the first track by Title and copies that
 * track's title, peer id and subtitle onto itself. Track lists and counts come from the MediaDao
 * instance selected by this item's id.
 */
package pcloud.media;

import java.util.ArrayList;
import java.util.List;
import pcloud.cache.KoreanInitials;
import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;

public final class Album2 extends MediaItem {
	/**
	 * genre stays null and songCount stays 0 when the constructor is called with the flag set to
	 * true.
	 */
	private String genre = null;
	private int songCount = 0;

	public Album2(String firstId, TypedMap from) {
		this(firstId, from, false);
	}
	
	public Album2(String id, TypedMap from, boolean s) {
		super(id, from, (byte) 0);
		// Location must be set before loadSongs runs below, because the track query reads it.
		this.setLocation(from.getString("GenreId"));
		if (!s) {
			this.setType(MediaType.Genre);
			this.genre = from.getString("Genre");
			from.getString("Title");
			KoreanInitials.getInitials(from.getString("Title"));
			// NumOfSongs must hold a decimal integer, or parseInt throws NumberFormatException.
			this.songCount = Integer.parseInt(from.getString("NumOfSongs"));
			List list = loadSongs("Title", true, null, null, 1, false, null, false);
			if (list.size() > 0) {
				// The genre shows the details of its first song.
				DidlItem didlItem = (DidlItem) list.get(0);
				this.setTitle(didlItem.getTitle());
				didlItem.getAlbum();
				this.setDescription(didlItem.getPeerId());
				this.setSubtitle(didlItem.getSubtitle());
			}
		}
	}
	
	/**
	 * Each returned DidlItem is built with the last flag, using this item's id.
	 */
	public final ArrayList loadSongs(String s, boolean b, String s2, String s3, int n, boolean b2, List list, boolean b3) {
        final ArrayList songs = new ArrayList<>();
        final ArrayList<TypedMap> rows = MediaDao.getInstance(this.id).listTracksByGenre(this.peerId, this.location, s, b, s2, null, n, b2, list, b3);
        for (final TypedMap row : rows) {
            songs.add(new DidlItem(this.id, row, b3));
        }
        return songs;
    }
	
	public final int countSongs(boolean b, final List list) {
        return MediaDao.getInstance(this.id).countTracksByGenre(this.peerId, this.location, false, null);
    }
	
	public final int getSongCount() {
        return songCount;
    }
	
	public final String getGenre() {
        return genre;
    }
}
