/*
 * Serves performers as a media provider: each call takes the MediaDao for the given id and either
 * turns performer rows into Artist items or returns performer counts.
 */
package pcloud.media;

import java.util.ArrayList;
import java.util.List;
import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;

public final class ArtistSource extends MediaProvider {
	public ArtistSource(final MediaType type) {
		super(type);
	}

	@Override
	public final ArrayList listItems(String id, String peerId, String id2, String s, String s2, boolean b, String s3, String s4, int n, boolean b2, String s5, List list, boolean b3) {
		// b3 is passed on as Artist's s flag, so when it is true each Artist only takes its
		// location and runs no track query.
		final ArrayList<TypedMap> rows = MediaDao.getInstance(id).listPerformers(peerId, id2, s, s2, b, s3, s4, n, b2, s5, list, b3);
		final ArrayList items = new ArrayList<>();
		for (final TypedMap row : rows) {
			items.add(new Artist(id, row, b3));
		}
		return items;
	}

	@Override
	public final int addItems(final String s, final String s2, final String s3, final String s4, final boolean b, final String s5, final List list) {
		// Returns the count from countPerformers; nothing is added.
		return MediaDao.getInstance(s).countPerformers(s2, s3, s4, b, s5, list);
	}

	@Override
	public final int removeItems(final String s, final String s2, final String s3, final String s4, final boolean b, final String s5, final List list) {
		// Returns the count from countPerformerGroups; nothing is removed.
		return MediaDao.getInstance(s).countPerformerGroups(s2, s3, b, s5, list);
	}

	@Override
	public final MediaItem getItem(final String s, final String s2, final String s3) {
		final TypedMap row;
		// With no summary row for s2 and s3 there is no item, and null is returned.
		if ((row = MediaDao.getInstance(s).getPerformerSummary(s2, s3)) != null) {
			return new Artist(s, row);
		}
		return null;
	}
}
