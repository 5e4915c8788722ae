/*
 * Starts the program with an account and the sign-in services, signs in, and checks what
 * /api/pCloud/device reports. A second test checks that the power-save setting is kept and that a
 * stop request adds a shutdown command line to a log file. Sign-in is retried because it can
 * answer FAIL while the program is still starting.
 */
package pcloud.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pcloud.signin.SignInStandIns.request;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import pcloud.server.RunningProgram;
import pcloud.signin.SignInStandIns;

class DeviceInfoTest {
	/**
	 * A fixed path outside the test folders, so lines from earlier runs may be there; the test
	 * counts lines before and after instead of expecting one.
	 */
	private static final File SHUTDOWN_LOG = new File("/tmp/orbitshare-shutdown-requests");

	@Test
	void describesThisPcItsTypeAndCapabilities() throws Exception {
		File dir = Files.createTempDirectory("deviceinfo").toFile();
		File home = new File(dir, "home");
		SignInStandIns.writeAccount(home);
		try (SignInStandIns standIns = new SignInStandIns(dir); RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
			// Before sign-in accountInfo is an empty string; after it, the signed-in user.
			assertEquals("", new JSONObject(request("GET", "/api/pCloud/device/info", null)).getString("accountInfo"));
			assertEquals("SUCCESS", signIn());

			JSONObject info = new JSONObject(request("GET", "/api/pCloud/device/info", null));
			assertEquals(SignInStandIns.USER, info.getString("accountInfo"));
			assertEquals("ON", info.getString("powerSaveMode"));
			assertEquals("2.0.00", info.getString("apiVersion"));
			assertFalse(info.getString("computerName").isEmpty());
			assertTrue(info.getJSONArray("driveName").length() > 0);
			// store must have exactly four keys.
			assertEquals(4, info.getJSONObject("store").length());
			assertEquals("pc", request("GET", "/api/pCloud/device/type", null));
			assertEquals("2.0", request("GET", "/api/pCloud/device/versioninfo", null));
			JSONObject capabilities = info.getJSONObject("zCapabilities");
			assertEquals("[\"Photo\",\"Music\",\"Video\",\"Document\"]", capabilities.getJSONArray("mediaTypes").toString());
			assertEquals(1, capabilities.getInt("PCSharedFolderPolicy"));
		}
	}

	@Test
	void keepsThePowerSaveSettingAndSchedulesAShutdown() throws Exception {
		File dir = Files.createTempDirectory("power").toFile();
		File home = new File(dir, "home");
		SignInStandIns.writeAccount(home);
		try (SignInStandIns standIns = new SignInStandIns(dir); RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST, "-Dos.version=10.0")) {
			assertEquals("SUCCESS", signIn());
			request("PUT", "/api/pCloud/device/info", "{\"powerSaveMode\":\"OFF\"}");
			assertEquals("OFF", new JSONObject(request("GET", "/api/pCloud/device/info", null)).getString("powerSaveMode"));

			int before = SHUTDOWN_LOG.isFile() ? Files.readAllLines(SHUTDOWN_LOG.toPath()).size() : 0;
			assertEquals("", request("POST", "/api/pCloud/device/stop?seconds=120", ""));
			// First waits up to 5 seconds for the file to exist, then up to 5 more for a line
			// beyond the earlier count.
			for (int i = 0; i < 50 && !SHUTDOWN_LOG.isFile(); i++) {
				Thread.sleep(100);
			}
			List<String> lines = Files.readAllLines(SHUTDOWN_LOG.toPath(), StandardCharsets.UTF_8);
			for (int i = 0; i < 50 && lines.size() == before; i++) {
				Thread.sleep(100);
				lines = Files.readAllLines(SHUTDOWN_LOG.toPath(), StandardCharsets.UTF_8);
			}
			assertEquals(before + 1, lines.size());
			// Only the text after the tab is checked; it must end with the arguments /hybrid /s /f
			// /t 120, carrying the 120 seconds from the request.
			assertTrue(lines.get(before).endsWith("\t/hybrid /s /f /t 120"), lines.get(before));
		}
	}

	static String signIn() throws Exception {
		// Retries up to 50 times at 100 ms while the answer is FAIL; any other answer is returned
		// at once.
		String result = SignInStandIns.signIn(SignInStandIns.TOKEN);
		for (int i = 0; i < 50 && result.equals("FAIL"); i++) {
			Thread.sleep(100);
			result = SignInStandIns.signIn(SignInStandIns.TOKEN);
		}
		return result;
	}
}
