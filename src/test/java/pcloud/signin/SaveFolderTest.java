package pcloud.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import pcloud.server.RunningProgram;
import standin.TrayAgentStandIn;

class SaveFolderTest {

	@Test
	void savesEachTabIntoTheRegisteredAgentsFolderAndFollowsTheChangedFolders() throws Exception {
		File dir = Files.createTempDirectory("savefolder").toFile();
		File home = new File(dir, "home");
		SignInStandIns.writeAccount(home);
		try (SignInStandIns standIns = new SignInStandIns(dir); RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
			File desktop = new File(dir, "registered agent's desktop");
			TrayAgentStandIn agent = new TrayAgentStandIn(16723, desktop).start();
			assertEquals("SUCCESS", SignInTest.signInWhenRegistered(SignInStandIns.TOKEN));
			assertEquals(200, save("s1", "MUSIC", "song.mp3"));
			assertEquals(200, save("s2", "DOC", "letter.txt"));
			assertTrue(new File(desktop, "Music/song.mp3").isFile());
			assertTrue(new File(desktop, "Documents/letter.txt").isFile());

			File music = new File(dir, "My Music");
			music.mkdirs();
			// Only music gets a new path; file, photo and video keep the agent's folders, and the
			// shared folder list is empty with the desktop as default.
			JSONObject folders = new JSONObject()
					.put("savefolders", new JSONObject().put("music", music.getPath()).put("file", new File(desktop, "Documents").getPath())
							.put("photo", new File(desktop, "Pictures").getPath()).put("video", new File(desktop, "Videos").getPath()))
					.put("sharedfolders", new JSONObject().put("folder", new JSONArray()).put("defaultfolder", desktop.getPath()));
			SignInStandIns.request("PUT", "/api/pCloud/device/info", new JSONObject().put("folders", folders).toString());
			// A new session id is used so this save is its own session.
			assertEquals(200, save("s3", "MUSIC", "song2.mp3"));
			assertTrue(new File(music, "song2.mp3").isFile());
			agent.stop();
		}
	}

	// a peer's send session of one file into this PC's save folder of the tab
	private static int save(String sessionId, String tab, String name) throws Exception {
		// The query names the session, one file and the tab that picks the save folder; the GUID
		// header carries the group as in SignInStandIns.request.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:16716/api/pCloud/transfer/save?sessionId=" + sessionId
				+ "&files=1&currentTab=" + tab).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("GUID", SignInStandIns.GROUP);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// One form part named file with boundary XyZ whose content is the text "bytes of " plus
		// the name, closed by the --XyZ-- terminator.
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\nbytes of " + name + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
		out.close();
		// Reading the response code completes the request; the tests expect 200.
		return c.getResponseCode();
	}
}
