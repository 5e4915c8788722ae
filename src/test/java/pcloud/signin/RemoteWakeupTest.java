/*
 * Checks the remoteWakeupMode field of device info. With os.version passed as 10.0, a PUT of ON or
 * OFF answers code 1000, and the GET shows ON and then no field at all; without that argument the
 * PUT answers 2001.
 */
package pcloud.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static pcloud.signin.SignInStandIns.request;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import pcloud.server.RunningProgram;

class RemoteWakeupTest {

	@Test
	void turnsRemoteWakeupOnAndOffOnAWindows8Pc() throws Exception {
		File dir = Files.createTempDirectory("wakeup").toFile();
		File home = new File(dir, "home");
		SignInStandIns.writeAccount(home);
		try (SignInStandIns standIns = new SignInStandIns(dir)) {
			// This first run only signs in so the home keeps the account; the second start is the
			// one whose wake-up setting is tested.
			try (RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST, "-Dos.version=10.0")) {
				assertEquals("SUCCESS", SignInTest.signInWhenRegistered(SignInStandIns.TOKEN));
			}
			// the auto sign-in at the start gives the wake-up agent the account's update info
			try (RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST, "-Dos.version=10.0")) {
				assertEquals("SIGNED_IN", AutoSignInTest.waitForStatus("SIGNED_IN", 20));
				assertEquals(1000, setWakeup("ON"));
				assertEquals("ON", new JSONObject(request("GET", "/api/pCloud/device/info", null)).getString("remoteWakeupMode"));
				assertEquals(1000, setWakeup("OFF"));
				// OFF removes the field from device info instead of storing "OFF".
				assertFalse(new JSONObject(request("GET", "/api/pCloud/device/info", null)).has("remoteWakeupMode"));
			}
		}
	}

	@Test
	void refusesRemoteWakeupBeforeWindows8() throws Exception {
		File dir = Files.createTempDirectory("wakeup-old").toFile();
		File home = new File(dir, "home");
		SignInStandIns.writeAccount(home);
		try (SignInStandIns standIns = new SignInStandIns(dir); RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
			assertEquals("SUCCESS", SignInTest.signInWhenRegistered(SignInStandIns.TOKEN));
			// This start passes no -Dos.version argument, unlike the test above.
			assertEquals(2001, setWakeup("ON"));
		}
	}

	/**
	 * The PUT answers with a JSON object whose remoteWakeupMode field holds a numeric result code,
	 * not the mode.
	 */
	private static int setWakeup(String mode) throws Exception {
		return new JSONObject(request("PUT", "/api/pCloud/device/info", new JSONObject().put("remoteWakeupMode", mode).toString()))
				.getInt("remoteWakeupMode");
	}
}
