/*
 * Three devices a, b and c are started once for the class and shared by every test, so tests keep
 * apart through distinct file names and colors. Tests make data in a device's desktop folder,
 * drive the local API through Device.json and Device.request, and poll: session and waitFor read
 * the d2dSessions list, peerItems reads a device's SQLite media table directly, and ownItem asks
 * the item-list API. Sent and saved files are compared by MD5 digest.
 */
package pcloud.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pcloud.session.PeerDevices.Device;

/** Jobs between devices: library sync, sending files with pause and resume, three-device forwarding. */
class PeerDevicesTest {
	/**
	 * Null if PeerDevices failed to start, which stop checks.
	 */
	static PeerDevices peers;

	@BeforeAll
	static void start() throws Exception {
		peers = new PeerDevices("a", "b", "c");
	}

	@AfterAll
	static void stop() throws Exception {
		if (peers != null) {
			peers.close();
		}
	}

	/**
	 * Seeding Random with size makes content depend only on size, so two files of equal size get
	 * equal bytes.
	 */
	static File randomFile(File folder, String name, int size) throws Exception {
		folder.mkdirs();
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	static byte[] digest(File file) throws Exception {
		return MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
	}

	static String uploadQuery(String controller, String source, String target) {
		// Ids follow Device.peerId as pc-peer-<name>; relay is ON and deleteAfterUpload NO, which
		// one test turns to YES by string replacement.
		return "/api/pCloud/transfer/upload?currentTab=FILE&controllerId=pc-peer-" + controller + "&sourceId=pc-peer-" + source
				+ "&targetId=pc-peer-" + target + "&cName=C&sName=S&tName=T&deleteAfterUpload=NO&relay=ON";
	}

	static String fileRequest(File folder, String... names) {
		// path is the folder's absolute path, Base64-encoded from its default-charset bytes; items
		// are names inside it, sent with status INCLUDE.
		return new JSONObject().put("status", "INCLUDE").put("items", new JSONArray(names)).put("noOfTotalFiles", names.length)
				.put("path", Base64.getEncoder().encodeToString(folder.getAbsolutePath().getBytes())).toString();
	}

	/**
	 * null when the device lists no session with that id.
	 */
	static JSONObject session(Device device, String id) throws Exception {
		JSONArray list = device.json("GET", "/api/pCloud/sessions", null).getJSONArray("d2dSessions");
		for (int i = 0; i < list.length(); i++) {
			if (id.equals(list.getJSONObject(i).getString("id"))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	static JSONObject waitFor(Device device, String id, String status) throws Exception {
		JSONObject s = null;
		// Up to 600 polls of 100 ms, about 60 s; the error shows the last session seen, or null.
		for (int i = 0; i < 600; i++) {
			s = session(device, id);
			if (s != null && status.equals(s.getString("status"))) {
				return s;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(device.name + " " + id + " not " + status + ": " + s);
	}

	static File saved(Device device, String name) {
		// Received files land under Media Hub/<user>/ in the receiving device's desktop folder.
		return new File(device.desktop, "Media Hub/" + PeerDevices.USER + "/" + name);
	}

	@Test
	void filesSentToAPeerArePausedResumedAndSavedWholeWithHistory() throws Exception {
		Device a = peers.get("a"), b = peers.get("b");
		File folder = new File(a.desktop, "send");
		// 150,000,000 bytes, so the transfer is still running when the pause arrives.
		File big = randomFile(folder, "big.bin", 150000000);
		File small = randomFile(folder, "small.bin", 100000);

		String id = a.json("POST", uploadQuery("a", "a", "b"), fileRequest(folder, "big.bin", "small.bin")).getString("sessionId");
		JSONObject receiving = null;
		// Polls b up to 600 times, with no sleep, until it reports bytes sent.
		for (int i = 0; i < 600 && (receiving == null || receiving.getLong("totalBytesSent") == 0); i++) {
			receiving = session(b, id);
		}
		assertEquals("SENDING", receiving.getString("status"));
		// Fewer bytes than the big file shows the pause comes mid-transfer.
		assertTrue(receiving.getLong("totalBytesSent") < big.length());

		// A DELETE on the upload session pauses it; the status is the first three characters of
		// "<status> <body>".
		assertEquals(200, Integer.parseInt(a.request("DELETE", "/api/pCloud/transfer/upload/sessions/" + id, null).substring(0, 3)));
		assertEquals("PAUSE", waitFor(a, id, "STOPPED").getString("stopReason"));
		// indexOfFile 0 means b stopped within the first file.
		assertEquals(0, waitFor(b, id, "STOPPED").getInt("indexOfFile"));

		// A POST naming the source resumes the paused session.
		a.json("POST", "/api/pCloud/transfer/upload/sessions/" + id + "?sourceId=pc-peer-a&relay=ON", "");
		JSONObject sent = waitFor(a, id, "COMPLETED");
		// totalBytes counts both files: 150,000,000 + 100,000 = 150,100,000.
		assertEquals(big.length() + small.length(), sent.getLong("totalBytes"));
		assertTrue(sent.getDouble("transferRate") > 0, sent.toString());
		waitFor(b, id, "COMPLETED");
		assertArrayEquals(digest(big), digest(saved(b, "big.bin")));
		assertArrayEquals(digest(small), digest(saved(b, "small.bin")));

		JSONObject history = null;
		// If the id appears more than once, the last entry is kept.
		JSONArray list = b.json("GET", "/api/pCloud/sessions/history", null).getJSONArray("transmission");
		for (int i = 0; i < list.length(); i++) {
			if (id.equals(list.getJSONObject(i).getString("id"))) {
				history = list.getJSONObject(i);
			}
		}
		assertEquals("COMPLETED", history.getString("status"));
		assertEquals(2, history.getInt("noOfTotalFiles"));

		// ids is a JSON array holding the id, URL-encoded.
		b.json("DELETE", "/api/pCloud/sessions/history?ids=" + URLEncoder.encode(new JSONArray().put(id).toString(), "UTF-8"), null);
		assertTrue(b.json("GET", "/api/pCloud/sessions/history", null).toString().indexOf(id) < 0);
		// Deleting the session itself also takes it out of the session list.
		assertEquals(200, Integer.parseInt(b.request("DELETE", "/api/pCloud/sessions/" + id, null).substring(0, 3)));
		assertEquals(null, session(b, id));
	}

	@Test
	void aControllerMakesASourceSendToATargetWithPauseAndResumeAndASendPastTheLimitIsRefused() throws Exception {
		Device a = peers.get("a"), b = peers.get("b"), c = peers.get("c");
		File folder = new File(b.desktop, "three");
		File movie = randomFile(folder, "movie.bin", 150000000);
		File file = randomFile(folder, "clip.bin", 100000000);

		List<String> ids = new ArrayList<String>();
		// Five sends with a as controller, b as source and c as target; all five must show SENDING
		// on b.
		for (int i = 0; i < 5; i++) {
			ids.add(a.json("POST", uploadQuery("a", "b", "c"), fileRequest(folder, "clip.bin")).getString("sessionId"));
		}
		assertEquals(5, b.json("GET", "/api/pCloud/sessions?status=SENDING", null).getJSONArray("d2dSessions").length());
		assertTrue(b.json("GET", "/api/pCloud/sessions/totalSessions", null).getInt("totalSessions") >= 5);
		// A sixth send while five are sending is answered 500 with result -70A31E.
		String refused = a.request("POST", uploadQuery("a", "b", "c"), fileRequest(folder, "clip.bin"));
		assertTrue(refused.startsWith("500 "), refused);
		assertEquals("-70A31E", new JSONObject(refused.substring(4)).getString("result"));

		for (String id : ids) {
			waitFor(c, id, "COMPLETED");
		}
		assertArrayEquals(digest(file), digest(saved(c, "clip.bin")));
		// Once all five are complete, b counts no sessions.
		assertEquals(0, b.json("GET", "/api/pCloud/sessions/totalSessions", null).getInt("totalSessions"));

		String forwarded = a.json("POST", uploadQuery("a", "b", "c"), fileRequest(folder, "movie.bin")).getString("sessionId");
		JSONObject receiving = null;
		for (int i = 0; i < 600 && (receiving == null || receiving.getLong("totalBytesSent") == 0); i++) {
			receiving = session(c, forwarded);
		}
		// This time the pause is sent to the source b, not to the controller.
		assertEquals(200, Integer.parseInt(b.request("DELETE", "/api/pCloud/transfer/upload/sessions/" + forwarded, null).substring(0, 3)));
		waitFor(c, forwarded, "STOPPED");
		// The controller a resumes it, naming b as the source.
		String resumed = a.request("POST", "/api/pCloud/transfer/upload/sessions/" + forwarded + "?sourceId=pc-peer-b&relay=ON", "");
		assertTrue(resumed.startsWith("200"), resumed);
		waitFor(c, forwarded, "COMPLETED");
		// The controller still records c as the target.
		assertEquals("pc-peer-c", session(a, forwarded).getString("targetId"));
		assertArrayEquals(digest(movie), digest(saved(c, "movie.bin")));
	}

	static List<String> peerItems(Device device, String peerId) throws Exception {
		List<String> items = new ArrayList<String>();
		// Opens the device's library file db/media_<GROUP>.mta under its home with the SQLite JDBC
		// driver.
		Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(device.home, "db/media_" + PeerDevices.GROUP + ".mta"));
		try {
			ResultSet rs = db.createStatement().executeQuery(
					"SELECT FileName, Width, Hash FROM media WHERE UseYn='Y' AND PeerId='" + peerId + "' ORDER BY FileName");
			while (rs.next()) {
				// Rows become "FileName:Width:Hash" sorted by file name; per the checks below,
				// blue.jpg at 64x48 reads as blue:64:<hash>.
				items.add(rs.getString(1) + ":" + rs.getInt(2) + ":" + rs.getString(3));
			}
		} finally {
			db.close();
		}
		return items;
	}

	/**
	 * Up to 120 polls of 500 ms, about 60 s, until there are exactly count rows and, when first is
	 * given, the first row starts with it.
	 */
	static List<String> waitForItems(Device device, String peerId, int count, String first) throws Exception {
		List<String> items = null;
		for (int i = 0; i < 120; i++) {
			items = peerItems(device, peerId);
			if (items.size() == count && (first == null || items.get(0).startsWith(first))) {
				return items;
			}
			Thread.sleep(500);
		}
		throw new AssertionError(items);
	}

	static void image(File file, String color, String size) throws Exception {
		file.getParentFile().mkdirs();
		// ffmpeg's lavfi color source renders one frame of a solid color at the given size, such
		// as color=red:s=64x48.
		Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=" + color + ":s=" + size,
				"-frames:v", "1", file.getAbsolutePath()).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	@Test
	void aPeersLibraryIsSyncedWithThumbnailsAndDeletions() throws Exception {
		Device a = peers.get("a"), c = peers.get("c");
		File pictures = new File(c.desktop, "Pictures");
		image(new File(pictures, "red.jpg"), "red", "64x48");
		image(new File(pictures, "blue.jpg"), "blue", "64x48");

		// Sorted by name, blue comes before red.
		List<String> items = waitForItems(a, c.peerId, 2, null);
		assertTrue(items.get(0).startsWith("blue:64:"), items.toString());
		// The hash is everything after the last colon of the red row.
		String redHash = items.get(1).substring(items.get(1).lastIndexOf(':') + 1);
		File thumbnail = new File(a.home, "thumbnail/" + c.peerId + "/" + redHash + ".jpg");
		// Waits up to 100 × 200 ms, about 20 s, for a non-empty thumbnail.
		for (int i = 0; i < 100 && thumbnail.length() == 0; i++) {
			Thread.sleep(200);
		}
		assertTrue(thumbnail.length() > 0);

		image(new File(pictures, "red-new.jpg"), "red", "80x60");
		// red-new adds a third row, with blue still first.
		waitForItems(a, c.peerId, 3, "blue:64:");
		// Replacing red.jpg with the 80x60 image must leave two rows, with red now at width 80.
		Files.move(new File(pictures, "red-new.jpg").toPath(), new File(pictures, "red.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
		for (int i = 0; i < 120 && !(items = peerItems(a, c.peerId)).toString().matches("\\[blue:64:\\w+, red:80:\\w+\\]"); i++) {
			Thread.sleep(500);
		}
		assertTrue(items.toString().matches("\\[blue:64:\\w+, red:80:\\w+\\]"), items.toString());

		// Deleting blue must leave only red.
		new File(pictures, "blue.jpg").delete();
		assertTrue(waitForItems(a, c.peerId, 1, "red:80:").get(0).startsWith("red:80:"));
	}

	static JSONObject ownItem(Device device, String title) throws Exception {
		// Asks for all IMAGE items sorted A to Z, with an empty EXCLUDE list, so none is left out.
		String list = new JSONObject().put("device", device.peerId).put("items", new JSONObject().put("view", "IMAGE").put("sort", "ATOZ")
				.put("depth1", new JSONObject().put("status", "EXCLUDE").put("items", new JSONArray()))).toString();
		for (int i = 0; i < 120; i++) {
			JSONArray items = device.json("POST", "/api/pCloud/device/media/photo/images/itemList", list).optJSONArray("itemList");
			for (int j = 0; items != null && j < items.length(); j++) {
				if (items.getJSONObject(j).getString("title").startsWith(title)) {
					return items.getJSONObject(j);
				}
			}
			Thread.sleep(500);
		}
		throw new AssertionError(title + " not in the library of " + device.name);
	}

	@Test
	void thePlayerApiAnswersForAPeersItemsWithUrlsThatPlayThemHere() throws Exception {
		Device a = peers.get("a"), b = peers.get("b");
		image(new File(b.desktop, "Pictures/green.jpg"), "green", "32x24");
		// The item id is the last path segment of contentUrl.
		String url = ownItem(b, "green").getString("contentUrl");
		JSONObject request = new JSONObject().put("device", b.peerId).put("type", "Image")
				.put("items", new JSONArray().put(new JSONObject().put("id", url.substring(url.lastIndexOf('/') + 1))));

		JSONObject item = a.json("POST", "/api/pCloud/device/player/metaInfo", request.toString()).getJSONArray("items").getJSONObject(0);
		assertTrue(item.getString("title").startsWith("green"), item.toString());
		// a's uri must end with b's contentUrl.
		assertTrue(item.getString("uri").endsWith("/" + url), item.toString());
	}

	@Test
	void aPeersPictureDeletedFromAnotherInstanceGoesToThePeersTrashAndOutOfBothLibraries() throws Exception {
		Device a = peers.get("a"), b = peers.get("b");
		File file = new File(b.desktop, "Pictures/white.jpg");
		image(file, "white", "32x24");
		String url = ownItem(b, "white").getString("contentUrl"), hash = url.substring(url.lastIndexOf('/') + 1);
		// Waits until a's copy of b's library lists the hash before deleting through a.
		for (int i = 0; i < 120 && peerItems(a, b.peerId).toString().indexOf(hash) < 0; i++) {
			Thread.sleep(500);
		}
		String delete = new JSONObject().put("device", b.peerId).put("items", new JSONObject().put("view", "IMAGE").put("sort", "ATOZ")
				.put("depth1", new JSONObject().put("status", "INCLUDE").put("items", new JSONArray().put(hash)))).toString();
		// a deletes b's item; the whole answer is compared, with nothing left undeleted.
		assertEquals("200 {\"result\":\"OK\",\"fileName\":\"\",\"numOfUndeleted\":0}",
				a.request("POST", "/api/pCloud/device/media/photo/images/delete", delete));
		// The file must move into the Trash folder under b's desktop folder.
		assertTrue(!file.exists() && new File(b.desktop, ".local/share/Trash/files/white.jpg").isFile());
		assertTrue(peerItems(a, b.peerId).toString().indexOf(hash) < 0 && peerItems(b, b.peerId).toString().indexOf(hash) < 0);
	}

	@Test
	void aFileSentWithDeleteAfterUploadGoesToTheSourcesTrashAndOutOfItsLibrary() throws Exception {
		Device a = peers.get("a"), b = peers.get("b");
		File pictures = new File(a.desktop, "Pictures");
		File file = new File(pictures, "purple.jpg");
		image(file, "purple", "32x24");
		byte[] sent = digest(file);
		ownItem(a, "purple");

		// Same send as before, but with deleteAfterUpload YES.
		String id = a.json("POST", uploadQuery("a", "a", "b").replace("deleteAfterUpload=NO", "deleteAfterUpload=YES"),
				fileRequest(pictures, "purple.jpg")).getString("sessionId");
		waitFor(b, id, "COMPLETED");
		assertArrayEquals(sent, digest(saved(b, "purple.jpg")));
		JSONObject source = null;
		// Polls a's session, up to 100 × 200 ms, until deleteStatus is COMPLETED; optString gives
		// "" while it is missing.
		for (int i = 0; i < 100 && !(source = session(a, id)).optString("deleteStatus").equals("COMPLETED"); i++) {
			Thread.sleep(200);
		}
		assertEquals("COMPLETED", source.optString("deleteStatus"), source.toString());
		// The trashed copy must keep the sent bytes.
		assertArrayEquals(sent, digest(new File(a.desktop, ".local/share/Trash/files/purple.jpg")));
		assertTrue(!file.exists());
		assertTrue(peerItems(a, a.peerId).toString().indexOf("purple") < 0, peerItems(a, a.peerId).toString());
	}

	@Test
	void aPeersItemIsDownloadedIntoTheSaveFolder() throws Exception {
		Device a = peers.get("a"), b = peers.get("b");
		File file = new File(b.desktop, "Pictures/yellow.jpg");
		image(file, "yellow", "32x24");
		JSONObject items = new JSONObject().put("count", 1).put("items", new JSONArray().put(new JSONObject()
				.put("uri", ownItem(b, "yellow").getString("contentUrl")).put("size", file.length()).put("fileName", "yellow.jpg")));

		// A download into a, with b as the source, on the PHOTO tab.
		a.json("POST", "/api/pCloud/transfer/download?currentTab=PHOTO&controllerId=pc-peer-a&sourceId=pc-peer-b&targetId=pc-peer-a",
				items.toString());
		File saved = new File(a.desktop, "Pictures/yellow.jpg");
		// Waits up to 100 × 200 ms until the saved file is at least as long as the original.
		for (int i = 0; i < 100 && saved.length() < file.length(); i++) {
			Thread.sleep(200);
		}
		assertArrayEquals(digest(file), digest(saved));
	}
}
