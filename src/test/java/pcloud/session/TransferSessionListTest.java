/*
 * Checks that send sessions created through SessionManager are written as .ssn files under the
 * upload log directory, listed in ascending size order by listSortedSessions, and removed from
 * both disk and lookup when deleted.
 */
package pcloud.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import link.util.system.SystemPaths;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class TransferSessionListTest {

	private static void create(String id, String group) {
		assertTrue(SessionManager.createSession(id, "ctrl", "src", "dst", "Controller", "Source", "Target", 0, "PHOTO", "NO",
				group, 0, 0L, 1, "", "", "NULL"));
	}

	@Test
	void sendSessionsArePersistedSortedBySizeAndDeleted() {
		// The nanoTime suffix gives each run its own group, so sessions from earlier runs or other
		// tests stay out of the listing and the count of 2 holds.
		String group = "GRP" + System.nanoTime();
		create("small", group);
		create("big", group);
		// Sizes are set against creation order (big created second but given 10, small given 9),
		// so ASC_SIZE must actually reorder by totalBytes to put small at index 0 and big at index
		// 1.
		SessionManager.getSession("big", true, group).put("totalBytes", 10L);
		SessionManager.getSession("small", true, group).put("totalBytes", 9L);

		File file = new File(SystemPaths.LogDirectory + File.separator + "upload" + File.separator + "big.ssn");
		assertTrue(file.isFile());

		JSONArray sorted = SessionManager.listSortedSessions(null, null, group, "ASC_SIZE").getJSONArray("sessions");
		assertEquals(2, sorted.length());
		assertEquals("small", sorted.getJSONObject(0).getString("id"));
		assertEquals("big", sorted.getJSONObject(1).getString("id"));

		// After deleting, both the .ssn file and the session lookup must be gone; getSession
		// answers null.
		SessionManager.deleteSessionFile("big", true, group);
		assertFalse(file.exists());
		assertEquals(null, SessionManager.getSession("big", true, group));
	}
}
