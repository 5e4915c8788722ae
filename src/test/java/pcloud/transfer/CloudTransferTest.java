package pcloud.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import pcloud.signin.SignInStandIns;
import pcloud.sync.CloudStandIns;

class CloudTransferTest {

	static JSONObject request(String sp, String tab) {
		return new JSONObject().put("SPName", sp).put("UserID", SignInStandIns.USER).put("CurrentTab", tab).put("token", SignInStandIns.TOKEN);
	}

	static JSONObject localFiles(File dir, String... names) {
		return new JSONObject().put("depth1", new JSONObject().put("status", "INCLUDE")
				.put("path", Base64.getEncoder().encodeToString(dir.getPath().getBytes())).put("items", new JSONArray(names)));
	}

	@Test
	void localFilesGoUpToEachStorageAndCloudFilesComeDownIntoTheSaveFolder() throws Exception {
		try (CloudStandIns clouds = new CloudStandIns(Files.createTempDirectory("cloud-transfer").toFile())) {
			for (String sp : CloudStandIns.PROVIDERS) {
				clouds.put(sp, "Photos/beach.jpg", CloudStandIns.PHOTO);
			}
			File local = new File(clouds.dir, "local");
			local.mkdirs();
			Files.write(new File(local, "holiday.jpg").toPath(), CloudStandIns.PHOTO);
			clouds.start();
			CloudStandIns.waitUntil(() -> {
				try {
					for (String sp : CloudStandIns.PROVIDERS) {
						if (clouds.row(sp, CloudStandIns.path(sp, "Photos/beach.jpg")) == null) {
							return false;
						}
					}
					return true;
				} catch (Exception e) {
					return false;
				}
			}, 60);

			for (String sp : CloudStandIns.PROVIDERS) {
				String reply = SignInStandIns.request("POST", "/api/pCloud/externalService/upload",
						request(sp, "photo").put("Files", localFiles(local, "holiday.jpg")).toString());
				assertTrue(new JSONObject(reply).getString("sessionId").length() > 0, reply);
				String[] row = clouds.row(sp, CloudStandIns.path(sp, "Photos/beach.jpg"));
				reply = SignInStandIns.request("POST", "/api/pCloud/externalService/download", request(sp, "PHOTO")
						.put("Files", new JSONArray().put(new JSONObject().put("ID", row[1]).put("Name", sp + ".jpg").put("Size", CloudStandIns.PHOTO.length)))
						.toString());
				assertTrue(new JSONObject(reply).getString("sessionId").length() > 0, reply);
			}
			for (String sp : CloudStandIns.PROVIDERS) {
				File uploaded = clouds.file(sp, "Photos/holiday.jpg");
				File downloaded = new File(clouds.signIn.desktopHome, "Pictures/" + sp + ".jpg");
				CloudStandIns.waitUntil(() -> uploaded.length() == CloudStandIns.PHOTO.length && downloaded.length() == CloudStandIns.PHOTO.length, 30);
				assertArrayEquals(CloudStandIns.PHOTO, Files.readAllBytes(uploaded.toPath()), sp);
				assertArrayEquals(CloudStandIns.PHOTO, Files.readAllBytes(downloaded.toPath()), sp);
			}
		}
	}
}
