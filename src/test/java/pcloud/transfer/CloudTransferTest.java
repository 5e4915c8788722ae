package pcloud.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

	static String post(String path, String xSource, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:16716" + path).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("GUID", SignInStandIns.GROUP);
		c.setRequestProperty("X-Source", xSource);
		c.setRequestProperty("Content-Type", "application/json");
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		return new String((c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void filesGoUpToEachStorageAndComeDownIntoTheSaveFolderThroughTheGatewayAndTheStoragesOwnClient() throws Exception {
		try (CloudStandIns clouds = new CloudStandIns(Files.createTempDirectory("cloud-transfer").toFile())) {
			for (String sp : CloudStandIns.PROVIDERS) {
				clouds.put(sp, "Photos/beach.jpg", CloudStandIns.PHOTO);
			}
			File local = new File(clouds.dir, "local");
			local.mkdirs();
			Files.write(new File(local, "holiday.jpg").toPath(), CloudStandIns.PHOTO);
			File pictures = new File(clouds.signIn.desktopHome, "Pictures");
			pictures.mkdirs();
			Files.write(new File(pictures, "library.jpg").toPath(), CloudStandIns.PHOTO);
			clouds.start();
			CloudStandIns.waitUntil(() -> {
				try {
					return clouds.listedForAll("Photos/beach.jpg", true)
							&& clouds.row(SignInStandIns.PEER, new File(pictures, "library.jpg").getPath()) != null;
				} catch (Exception e) {
					return false;
				}
			}, 60);
			String libraryPhoto = clouds.row(SignInStandIns.PEER, new File(pictures, "library.jpg").getPath())[1];

			for (String sp : CloudStandIns.PROVIDERS) {
				String reply = SignInStandIns.request("POST", "/api/pCloud/externalService/upload",
						request(sp, "photo").put("Files", localFiles(local, "holiday.jpg")).toString());
				assertTrue(new JSONObject(reply).getString("sessionId").length() > 0, reply);
				String[] row = clouds.row(sp, CloudStandIns.path(sp, "Photos/beach.jpg"));
				reply = SignInStandIns.request("POST", "/api/pCloud/externalService/download", request(sp, "PHOTO")
						.put("Files", new JSONArray().put(new JSONObject().put("ID", row[1]).put("Name", sp + ".jpg").put("Size", CloudStandIns.PHOTO.length)))
						.toString());
				assertTrue(new JSONObject(reply).getString("sessionId").length() > 0, reply);

				reply = post("/api/pCloud/externalService/upload", "HomeSync", request(sp, "photo")
						.put("Contents", new JSONObject().put("view", "IMAGE").put("status", "INCLUDE").put("items", new JSONArray().put(libraryPhoto))));
				assertTrue(new JSONObject(reply).getString("sessionId").length() > 0, reply);
				reply = post("/api/pCloud/externalService/download", "HomeSync", request(sp, "PHOTO")
						.put("Files", new JSONArray().put(new JSONObject().put("ID", row[1]).put("Name", sp + "-own.jpg").put("Size", CloudStandIns.PHOTO.length))));
				assertTrue(new JSONObject(reply).getString("sessionId").length() > 0, reply);
			}
			for (String sp : CloudStandIns.PROVIDERS) {
				File uploaded = clouds.file(sp, "Photos/holiday.jpg");
				File downloaded = new File(pictures, sp + ".jpg");
				File uploadedByOwnClient = clouds.file(sp, "Photos/library.jpg");
				File downloadedByOwnClient = new File(pictures, sp + "-own.jpg");
				CloudStandIns.waitUntil(() -> uploaded.length() == CloudStandIns.PHOTO.length && downloaded.length() == CloudStandIns.PHOTO.length
						&& uploadedByOwnClient.length() == CloudStandIns.PHOTO.length && downloadedByOwnClient.length() == CloudStandIns.PHOTO.length, 30);
				for (File f : new File[] { uploaded, downloaded, uploadedByOwnClient, downloadedByOwnClient }) {
					assertArrayEquals(CloudStandIns.PHOTO, Files.readAllBytes(f.toPath()), sp + " " + f);
				}
			}
		}
	}
}
