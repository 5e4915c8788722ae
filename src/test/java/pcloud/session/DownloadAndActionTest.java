package pcloud.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import pcloud.signin.SignInStandIns;
import pcloud.sync.CloudStandIns;

class DownloadAndActionTest {

	@Test
	void aFileIsDownloadedAndHandedToTheTrayAgentForItsAction() throws Exception {
		try (CloudStandIns clouds = new CloudStandIns(Files.createTempDirectory("daa").toFile())) {
			clouds.put("dropbox", "Photos/beach.jpg", CloudStandIns.PHOTO);
			clouds.start();
			// Polls until the photo has a row; exceptions while the program is still indexing
			// count as not yet.
			CloudStandIns.waitUntil(() -> {
				try {
					return clouds.row("dropbox", CloudStandIns.path("dropbox", "Photos/beach.jpg")) != null;
				} catch (Exception e) {
					return false;
				}
			}, 60);
			// row[1] is sent as the file ID of the request.
			String[] row = clouds.row("dropbox", CloudStandIns.path("dropbox", "Photos/beach.jpg"));
			JSONObject request = new JSONObject().put("SPName", "dropbox").put("UserID", SignInStandIns.USER).put("CurrentTab", "PHOTO")
					.put("token", SignInStandIns.TOKEN).put("action", "PLAY")
					.put("Files", new JSONArray().put(new JSONObject().put("ID", row[1]).put("Name", "beach.jpg").put("Size", CloudStandIns.PHOTO.length)));

			assertEquals("{\"result\":\"OK\"}", SignInStandIns.request("POST", "/api/pCloud/device/downloadAndAction", request.toString()));
			File played = new File(clouds.signIn.desktopHome, "played");
			CloudStandIns.waitUntil(played::exists, 30);
			// The first line of the played record is tab-separated, and its second field is the
			// path of the downloaded file.
			String[] line = Files.readAllLines(played.toPath(), StandardCharsets.UTF_8).get(0).split("\t");
			assertEquals(new File(clouds.home, "download"), new File(line[1]).getParentFile());
			assertArrayEquals(CloudStandIns.PHOTO, Files.readAllBytes(new File(line[1]).toPath()));
		}
	}
}
