package pcloud.transfer.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TransferHistoryLogTest {

	@Test
	void finishedReceiveIsListedWithItsFileNameAndSkippedFiles() {
		String id = "hist-" + System.nanoTime();
		String photo = System.getProperty("java.io.tmpdir") + File.separator + "album" + File.separator + "photo.jpg";
		TransferSessionLog.recordSession(id, new JSONObject().put("files", new JSONArray().put(photo)));

		JSONArray names = new JSONArray().put(new JSONObject().put("controllerName", "Ctrl"))
				.put(new JSONObject().put("sourceName", "Phone")).put(new JSONObject().put("targetName", "PC"));
		TransferSessionLog.recordSession(id, new JSONObject().put("status", "COMPLETED").put("role", 1)
				.put("noOfTotalFiles", 1).put("indexOfFile", 1).put("totalBytesSent", 300L).put("totalBytes", 300L)
				.put("currentTab", "PHOTO").put("sourceId", "src").put("targetId", "dst").put("controllerId", "ctl")
				.put("stopReasonCode", "NULL").put("displayName", names).put("transferType", "D2D")
				.put("noOfSkippedFiles", 2).put("skippedBytes", 50L));

		JSONObject found = null;
		JSONArray list = TransferSessionLog.listSessions("RECENT", null, 20).getJSONArray("transmission");
		for (int i = 0; i < list.length(); i++) {
			if (id.equals(list.getJSONObject(i).getString("id"))) {
				found = list.getJSONObject(i);
			}
		}
		assertNotNull(found);
		assertEquals("photo.jpg", found.getString("fileName"));
		assertEquals(300L, found.getLong("totalBytes"));
		assertEquals(2, found.getInt("noOfSkippedFiles"));
	}
}
