/*
 * Serves genre listings: each call picks the MediaDao instance for the given id and either wraps
 * its genre rows in Album2 items or returns its counts unchanged. Apart from the media type handed
 * to the superclass, no state is kept between calls.
 */
package pcloud.media;

import java.util.ArrayList;
import java.util.List;
import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;

public final class AlbumBrowser extends MediaProvider {
	public AlbumBrowser(final MediaType type) {
        super(type);
    }
	
	@Override
	public final ArrayList listItems(String id, String peerId, String id2, String s, String s2, boolean b, String s3, String s4, int n, boolean b2, String s5, List list, boolean b3) {
        final ArrayList<TypedMap> rows = MediaDao.getInstance(id).listGenres(peerId, id2, s, s2, b, s3, s4, n, b2, s5, list, b3);
        final ArrayList genres = new ArrayList<>();
        for (final TypedMap row : rows) {
            // The last flag becomes Album2's skip flag, so when it is true each genre skips the
            // extra first-song query.
            genres.add(new Album2(id, row, b3));
        }
        return genres;
    }
	
	@Override
    public final int addItems(final String s, final String s2, final String s3, final String s4, final boolean b, final String s5, final List list) {
        // Returns the DAO's genre count for these filters without changing any data.
        return MediaDao.getInstance(s).countGenres(s2, s3, s4, b, s5, list);
    }
	
	@Override
    public final int removeItems(final String s, final String s2, final String s3, final String s4, final boolean b, final String s5, final List list) {
        return MediaDao.getInstance(s).countGenreGroups(s2, s3, s4, b, s5, list);
    }
	
	@Override
    public final MediaItem getItem(final String s, final String s2, final String s3) {
        final TypedMap row;
        // A missing summary row yields null, and a found row is built with full details loaded.
        if ((row = MediaDao.getInstance(s).getGenreSummary(s2, s3)) != null) {
            return new Album2(s, row);
        }
        return null;
    }
}
