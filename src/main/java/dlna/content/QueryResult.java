/*
 * Holds Browse results: a row list that callers fill in place through getRows, and a TotalMatches
 * count that stays zero until set.
 */
package dlna.content;

import app.didl.MediaObject;

import java.util.ArrayList;
import java.util.List;

/** Objects a ContentDirectory Browse returned, with the server's counts */
public final class QueryResult
{
	private final List<MediaObject> rows = new ArrayList<MediaObject>();
	private int totalMatches;

	public final List<MediaObject> getRows()
	{
		return rows;
	}

	public final int getTotalMatches()
	{
		return totalMatches;
	}

	public final void setTotalMatches(int value)
	{
		totalMatches = value;
	}
}
