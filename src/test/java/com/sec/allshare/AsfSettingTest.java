/*
 * Drives the started program's /setting/asf/dms endpoints through one ordered sequence, where each
 * step depends on the one before. It first expects a 503 SERVICE_NOT_CONNECTED answer, then writes
 * the registry entry. It then names the server, shares a folder and polls until its scan
 * completes, and sets the image upload folder. Next it starts the server and checks that a local
 * HTTP client is refused, admitted and refused again as its address is allowed and denied. Last,
 * it stops the server and reads the state OFF.
 */
package com.sec.allshare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pcloud.server.RunningProgram;
import pcloud.signin.SignInStandIns;

/** The started program's ASF settings (/setting/asf) driving the DMS ASF service stand-in. */
class AsfSettingTest {
	@TempDir
	File dir;

	@Test
	void setsTheLocalMediaServer() throws Exception {
		try (RunningProgram program = RunningProgram.start(new File(dir, "home"))) {
			String notConnected = asf("GET", "state", null);
			assertTrue(notConnected.startsWith("503 ") && notConnected.contains("SERVICE_NOT_CONNECTED"), notConnected);
			// Writes the install-folder entry into program.home/registry; the 503 check above runs
			// before it exists.
			DmsRun.register(new File(program.home, "registry"));
			assertEquals("{\"result\":\"OK\"}", asf("PUT", "friendlyName", "{\"friendlyName\":\"Den PC\"}"));
			assertEquals("{\"friendlyName\":\"Den PC\"}", asf("GET", "friendlyName", null));
			String media = LocalProviderTest.files(dir, "a.jpg", "b.mp3").getPath();
			new File(media, "uploads").mkdir();
			asf("POST", "shareFolder/add", "{\"filePath\":\"" + media + "\"}");
			// Polls up to 100 times at 100 ms, about 10 seconds; a timeout does not fail here but
			// leaves the share-folder assertion below to catch it.
			for (int i = 0; i < 100 && !asf("GET", "shareFolder/scanningState", null).contains("COMPLETED"); i++)
				Thread.sleep(100);
			assertEquals("{\"shareFolderList\":[\"" + media + "\"]}", asf("GET", "shareFolder", null));
			asf("PUT", "uploadFolder/ITEM_IMAGE", "{\"filePath\":\"" + media + "/uploads\"}");
			assertEquals("{\"uploadFolder\":\"" + media + "/uploads\"}", asf("GET", "uploadFolder/ITEM_IMAGE", null));
			asf("POST", "start", null);
			assertEquals(403, LocalProviderTest.request("GET", media + "/a.jpg", null));
			assertEquals("{\"result\":\"SUCCESS\"}", asf("POST", "client/allow", "{\"address\":\"127.0.0.1\"}"));
			assertEquals(200, LocalProviderTest.request("GET", media + "/a.jpg", null));
			asf("POST", "client/deny", "{\"address\":\"127.0.0.1\"}");
			assertEquals(403, LocalProviderTest.request("GET", media + "/a.jpg", null));
			asf("POST", "stop", null);
			assertEquals("{\"DMSState\":\"OFF\"}", asf("GET", "state", null));
		}
	}

	/**
	 * Prefixes the path with /setting/asf/dms/ and returns the text SignInStandIns.request gives
	 * back; on the not-connected case that text starts with the status, as the 503 check shows.
	 */
	static String asf(String method, String path, String body) throws Exception {
		return SignInStandIns.request(method, "/setting/asf/dms/" + path, body);
	}
}
