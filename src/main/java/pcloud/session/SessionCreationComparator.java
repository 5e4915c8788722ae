/*
 * Orders session JSON objects by ascending sessionCreationTime, comparing the values as
 * zero-padded 20-digit strings.
 */
package pcloud.session;

import java.util.Comparator;

import org.json.JSONObject;

// order on session creation time
final class SessionCreationComparator implements Comparator {
	@Override
	public final int compare(Object objA, Object objB) {
		return compareCreationTime((JSONObject) objA, (JSONObject) objB);
	}

	private static int compareCreationTime(JSONObject jobjA, JSONObject jobjB) {
		String valA = "";
		String valB = "";
		try {
			// Padding makes string order match numeric order for non-negative values: 99 becomes
			// ...0099 and sorts before ...0100. A value that fails to read is logged and stays
			// empty, so it sorts first.
			valA = String.format("%020d", jobjA.getLong("sessionCreationTime"));
			valB = String.format("%020d", jobjB.getLong("sessionCreationTime"));
		} catch (Exception e) {
			SessionManager.logger.error("/sessions/list order compare error" + e.getMessage());
		}
		return valA.compareTo(valB);
	}
}
