/*
 * Orders session JSON objects by the sort key given at construction. The SIZE keys compare
 * totalBytes as zero-padded strings, and the FROMTO keys compare a code built from transfer type,
 * source and target. The ASC and DESC variants of a key give the same ascending order here. Any
 * other key leaves both values empty, so all sessions compare equal.
 */
package pcloud.session;

import java.util.Comparator;

import org.json.JSONObject;
import pcloud.device.DeviceInfo;

// order on size or on from/to
final class SessionOrderComparator implements Comparator {
	private String sortkey;

	SessionOrderComparator(String sortkey) {
		this.sortkey = sortkey;
	}

	@Override
	public final int compare(Object objA, Object objB) {
		return compareSessions((JSONObject) objA, (JSONObject) objB);
	}
	
	private int compareSessions(JSONObject jobjA, JSONObject jobjB) {
		String valA = "";
		String valB = "";
		String cname = DeviceInfo.getComputerName();
		try {
			if (sortkey.equals("ASC_SIZE") || sortkey.equals("DESC_SIZE")) {
				valA = String.format("%020d", jobjA.getLong("totalBytes"));
				valB = String.format("%020d", jobjB.getLong("totalBytes"));
			} else if (sortkey.equals("ASC_FROMTO") || sortkey.equals("DESC_FROMTO")) {

				String typeA = "";
				String typeB = "";
				String srcA = "";
				String srcB = "";
				String tarA = "";
				String tarB = "";

				// D2D, D2S and DMS rank 1, 2 and 3, and any other type leaves an empty code that
				// sorts before them.
				if (jobjA.getString("type").equals("D2D")) {
					typeA = "1";
				} else if (jobjA.getString("type").equals("D2S")) {
					typeA = "2";
				} else if (jobjA.getString("type").equals("DMS")) {
					typeA = "3";
				}

				// Source ranks 1 and target ranks 3 when they match this computer's name, ignoring
				// case; otherwise they rank 2 and 4. So among sessions of the same type, those
				// sent from this computer come first.
				if (jobjA.getString("sourceName").equalsIgnoreCase(cname)) {
					srcA = "1";
				} else {
					srcA = "2";
				}

				if (jobjA.getString("targetName").equalsIgnoreCase(cname)) {
					tarA = "3";
				} else {
					tarA = "4";
				}

				if (jobjB.getString("type").equals("D2D")) {
					typeB = "1";
				} else if (jobjB.getString("type").equals("D2S")) {
					typeB = "2";
				} else if (jobjB.getString("type").equals("DMS")) {
					typeB = "3";
				}

				if (jobjB.getString("sourceName").equalsIgnoreCase(cname)) {
					srcB = "1";
				} else {
					srcB = "2";
				}

				if (jobjB.getString("targetName").equalsIgnoreCase(cname)) {
					tarB = "3";
				} else {
					tarB = "4";
				}

				// For example, a D2S session from this computer to another device gives "2-1-4".
				valA = typeA + "-" + srcA + "-" + tarA;
				valB = typeB + "-" + srcB + "-" + tarB;

			}
		} catch (Exception e) {
			// On a missing or malformed field the error is logged, and any value not yet assigned
			// stays empty and sorts first.
			SessionManager.logger.error("/sessions/list order compare error" + e.getMessage());
		}
		return valA.compareTo(valB);
	}
}
