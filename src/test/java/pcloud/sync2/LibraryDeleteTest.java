/*
 * Deletes items through the media API and checks where they end up. This PC's two songs must leave
 * the music folder for the desktop trash and vanish from the library. A dropbox photo must be
 * removed from both the storage and the library. A second photo must stay once dropbox's token has
 * expired.
 */
package pcloud.sync2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import pcloud.signin.SignInStandIns;
import pcloud.sync.CloudStandIns;

/** POST /api/pCloud/device/media/.../delete for this PC's songs (to the desktop trash) and a cloud storage's photos. */
class LibraryDeleteTest {
	/**
	 * The reply to a delete that removed every item: an empty file name and no undeleted items.
	 */
	static final String OK = "{\"result\":\"OK\",\"fileName\":\"\",\"numOfUndeleted\":0}";

	/**
	 * Posts {device, items: {view, sort, depth1: {status, items: hashes}}}; the status tells
	 * whether the listed hashes are included or excluded.
	 */
	static String request(String media, String device, String view, String action, String status, String... hashes) throws Exception {
		return SignInStandIns.request("POST", "/api/pCloud/device/media/" + media + "/" + action, new JSONObject().put("device", device)
				.put("items", new JSONObject().put("view", view).put("sort", "ATOZ")
						.put("depth1", new JSONObject().put("status", status).put("items", new JSONArray(hashes)))).toString());
	}

	@Test
	void thisPcsSongsGoToTheTrashAndAStoragesPhotoIsDeletedThereUnlessItsTokenExpired() throws Exception {
		try (CloudStandIns clouds = new CloudStandIns(Files.createTempDirectory("delete").toFile())) {
			File music = new File(clouds.signIn.desktopHome, "Music");
			music.mkdirs();
			for (String name : new String[] { "one.mp3", "two.mp3" }) {
				// ffmpeg, which must be on the path, writes a one-second sine tone to each file
				// and must exit with 0.
				assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine", "-t", "1", new File(music, name).getPath())
						.inheritIO().start().waitFor());
			}
			clouds.put("dropbox", "Photos/beach.jpg", CloudStandIns.PHOTO);
			clouds.put("dropbox", "Photos/old.jpg", CloudStandIns.PHOTO);
			clouds.start();
			String one = new File(music, "one.mp3").getPath(), two = new File(music, "two.mp3").getPath();
			String beach = CloudStandIns.path("dropbox", "Photos/beach.jpg"), old = CloudStandIns.path("dropbox", "Photos/old.jpg");
			// Polls up to 360 times at 250 ms, 90 s in all, until all four rows exist; on a
			// timeout the later row lookups give null and the test fails there.
			for (int i = 0; i < 360 && (clouds.row(SignInStandIns.PEER, one) == null || clouds.row(SignInStandIns.PEER, two) == null
					|| clouds.row("dropbox", beach) == null || clouds.row("dropbox", old) == null); i++) {
				Thread.sleep(250);
			}

			// Column 1 of a row is its hash, which names the item to delete.
			assertEquals(OK, request("music/songs", SignInStandIns.PEER, "SONG", "delete", "INCLUDE",
					clouds.row(SignInStandIns.PEER, one)[1], clouds.row(SignInStandIns.PEER, two)[1]));
			assertEquals(0, music.list().length);
			assertTrue(new File(clouds.signIn.desktopHome, ".local/share/Trash/files/two.mp3").isFile());
			// Once both songs are gone, the song list answers with an empty object.
			assertEquals("{}", request("music/songs", SignInStandIns.PEER, "SONG", "itemList", "EXCLUDE"));

			String[] row = clouds.row("dropbox", beach);
			// A storage's photo is addressed by the peer id in its row rather than by this PC's
			// peer id.
			assertEquals(OK, request("photo/images", row[0], "IMAGE", "delete", "INCLUDE", row[1]));
			assertTrue(!clouds.file("dropbox", "Photos/beach.jpg").exists());
			assertNull(clouds.row("dropbox", beach));

			// Relinking with an expiry of 1000 ms after the epoch leaves dropbox's token expired,
			// so the next delete reports one undeleted item and the file stays.
			clouds.link("dropbox", 1000L, 10737418240L);
			row = clouds.row("dropbox", old);
			assertEquals(1, new JSONObject(request("photo/images", row[0], "IMAGE", "delete", "INCLUDE", row[1])).getInt("numOfUndeleted"));
			assertTrue(clouds.file("dropbox", "Photos/old.jpg").exists());
		}
	}
}
