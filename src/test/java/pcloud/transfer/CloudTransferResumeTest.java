package pcloud.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import pcloud.signin.SignInStandIns;
import pcloud.sync.CloudStandIns;

class CloudTransferResumeTest {

	static String status(String sessionId) {
		try {
			JSONObject sessions = new JSONObject(SignInStandIns.request("GET", "/api/pCloud/sessions", null));
			for (String key : sessions.keySet()) {
				JSONArray list = sessions.optJSONArray(key);
				for (int i = 0; list != null && i < list.length(); i++) {
					if (sessionId.equals(list.getJSONObject(i).optString("id"))) {
						return list.getJSONObject(i).optString("status");
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Test
	void uploadStoppedByAFullStorageIsResumedFromItsFile() throws Exception {
		try (CloudStandIns clouds = new CloudStandIns(Files.createTempDirectory("cloud-resume").toFile())) {
			clouds.link("box", 4102444800000L, CloudStandIns.PHOTO.length);
			File local = new File(clouds.dir, "local");
			local.mkdirs();
			Files.write(new File(local, "first.jpg").toPath(), new byte[50]);
			Files.write(new File(local, "second.jpg").toPath(), CloudStandIns.PHOTO);
			clouds.start();

			String reply = SignInStandIns.request("POST", "/api/pCloud/externalService/upload", CloudTransferTest.request("box", "photo")
					.put("Files", CloudTransferTest.localFiles(local, "first.jpg", "second.jpg")).toString());
			String sessionId = new JSONObject(reply).getString("sessionId");
			CloudStandIns.waitUntil(() -> "STOPPED".equals(status(sessionId)), 30);
			assertEquals(50, clouds.file("box", "Photos/first.jpg").length());
			assertFalse(clouds.file("box", "Photos/second.jpg").exists());

			clouds.link("box", 4102444800000L, 10737418240L);
			assertEquals("{\"result\":\"OK\"}", SignInStandIns.request("POST", "/api/pCloud/externalService/sessions/" + sessionId, null));
			CloudStandIns.waitUntil(() -> "COMPLETED".equals(status(sessionId)), 30);
			assertArrayEquals(CloudStandIns.PHOTO, Files.readAllBytes(clouds.file("box", "Photos/second.jpg").toPath()));
		}
	}
}
