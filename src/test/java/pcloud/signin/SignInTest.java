package pcloud.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pcloud.signin.SignInStandIns.request;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import pcloud.server.RunningProgram;

class SignInTest {

	@Test
	void signsInAGroupWithItsTokenAndRefusesAWrongToken() throws Exception {
		File dir = Files.createTempDirectory("signin").toFile();
		File home = new File(dir, "home");
		SignInStandIns.writeAccount(home);
		try (SignInStandIns standIns = new SignInStandIns(dir); RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
			// The wrong token is tried first so that the INVALID_TOKEN status can only come from
			// it.
			assertEquals("FAIL", signInWhenRegistered("wrong-token"));
			assertEquals("INVALID_TOKEN", request("GET", "/api/pCloud/device/loginStatus", null));

			assertEquals("SUCCESS", SignInStandIns.signIn(SignInStandIns.TOKEN));
			assertEquals("SIGNED_IN", request("GET", "/api/pCloud/device/loginStatus", null));
			assertEquals(SignInStandIns.USER, request("GET", "/api/pCloud/device/loginAccount", null));
			assertEquals(SignInStandIns.PEER, request("GET", "/api/pCloud/device/deviceId", null));

			Properties status = new Properties();
			status.load(Files.newInputStream(new File(home, "status.properties").toPath()));
			assertFalse(status.getProperty("Connection", "").isEmpty());
			assertFalse(status.getProperty("info", "").isEmpty());
			for (String folder : new String[] { "Pictures", "Videos", "Music", "Documents" }) {
				assertTrue(new File(standIns.desktopHome, folder).isDirectory(), folder);
			}
			assertTrue(home.list((d, name) -> name.endsWith(".conn")).length > 0);
		}
	}

	@Test
	void signsOutTheGroup() throws Exception {
		File dir = Files.createTempDirectory("signout").toFile();
		File home = new File(dir, "home");
		SignInStandIns.writeAccount(home);
		try (SignInStandIns standIns = new SignInStandIns(dir); RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
			assertEquals("SUCCESS", signInWhenRegistered(SignInStandIns.TOKEN));
			assertEquals("OK", request("POST", "/api/pCloud/device/signOut", null));
			assertTrue(request("GET", "/api/pCloud/device/loginStatus", null).startsWith("401 "));
			// After sign-out, other signed-in requests such as the device list are refused with
			// 401 as well.
			assertTrue(request("GET", "/api/pCloud/device/deviceinfolist", null).startsWith("401 "));
		}
	}

	// the start-up auto sign-in must have ended before a sign-in is taken (the registered gate)
	static String signInWhenRegistered(String token) throws Exception {
		String result = SignInStandIns.signIn(token);
		// Retries FAIL every 100 ms up to 50 times, about 5 seconds, but stops at once when the
		// status is INVALID_TOKEN, since FAIL is then the real answer; for "wrong-token" the first
		// FAIL is returned right away.
		for (int i = 0; i < 50 && result.equals("FAIL") && !request("GET", "/api/pCloud/device/loginStatus", null).equals("INVALID_TOKEN"); i++) {
			Thread.sleep(100);
			result = SignInStandIns.signIn(token);
		}
		return result;
	}
}
