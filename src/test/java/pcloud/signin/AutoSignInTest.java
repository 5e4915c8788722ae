package pcloud.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pcloud.signin.SignInStandIns.request;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import pcloud.server.RunningProgram;
import standin.OutsideHosts;
import standin.SignInServer;

class AutoSignInTest {

	// a home whose group was signed in by a previous run of the program
	private static File signedInBefore(File dir) throws Exception {
		// The first run does a normal sign-in and is closed again, leaving the home with the
		// stored group that the next start signs in by itself.
		File home = new File(dir, "home");
		SignInStandIns.writeAccount(home);
		try (RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
			assertEquals("SUCCESS", SignInTest.signInWhenRegistered(SignInStandIns.TOKEN));
		}
		return home;
	}

	static String waitForStatus(String expected, int seconds) throws Exception {
		String status = "";
		// Polls every 200 ms for at most seconds*5 tries (20 seconds gives 100 polls) and stops
		// early on the expected status; the last answer is returned so a failed assertEquals shows
		// what was actually seen.
		for (int i = 0; i < seconds * 5 && !status.equals(expected); i++) {
			Thread.sleep(200);
			status = request("GET", "/api/pCloud/device/loginStatus", null);
		}
		return status;
	}

	// the answer to a signed-in request once the start-up auto sign-in has ended (602 while it runs)
	private static String statusAfterAutoSignIn() throws Exception {
		String status = request("GET", "/api/pCloud/device/loginStatus", null);
		// Up to 100 polls of 200 ms, about 20 seconds, as long as the answer starts with "602 ".
		for (int i = 0; i < 100 && status.startsWith("602 "); i++) {
			Thread.sleep(200);
			status = request("GET", "/api/pCloud/device/loginStatus", null);
		}
		return status;
	}

	private static boolean waitForLog(File home, String text, int seconds) throws Exception {
		for (int i = 0; i < seconds * 5; i++) {
			// The whole log is read again on each try, so a matching line written at any time
			// since start counts.
			if (new String(Files.readAllBytes(new File(home, "program.out").toPath()), StandardCharsets.UTF_8).contains(text)) {
				return true;
			}
			Thread.sleep(200);
		}
		return false;
	}

	@Test
	void signsInTheStoredGroupWhenTheProgramStarts() throws Exception {
		File dir = Files.createTempDirectory("autosignin").toFile();
		try (SignInStandIns standIns = new SignInStandIns(dir)) {
			File home = signedInBefore(dir);
			try (RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
				assertEquals("SIGNED_IN", waitForStatus("SIGNED_IN", 20));
				assertEquals(SignInStandIns.USER, request("GET", "/api/pCloud/device/loginAccount", null));
			}
		}
	}

	@Test
	void retriesWhileTheSignInServerFails() throws Exception {
		File dir = Files.createTempDirectory("autosignin-retry").toFile();
		try (SignInStandIns standIns = new SignInStandIns(dir)) {
			File home = signedInBefore(dir);
			// With the outside hosts stopped before the start, the sign-in server cannot be
			// reached and the first attempt logs SERVER_ERROR.
			standIns.hosts.stop();
			try (RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
				assertTrue(waitForLog(home, "LoginStatus: SERVER_ERROR", 20));
				// While attempts keep failing, the status request answers with status 602.
				assertEquals("602 ", request("GET", "/api/pCloud/device/loginStatus", null).substring(0, 4));
				// A new host server on the same port and data folder, with the sign-in server
				// registered, lets a later attempt succeed; it is stopped in finally so the port
				// is freed even if the wait fails.
				OutsideHosts hosts = new OutsideHosts(SignInStandIns.HOSTS_PORT, standIns.dataDir);
				hosts.register("portal.example", new SignInServer(standIns.dataDir)).start();
				try {
					assertEquals("SIGNED_IN", waitForStatus("SIGNED_IN", 40));
				} finally {
					hosts.stop();
				}
			}
		}
	}

	@Test
	void retriesWhileThePresenceProxyCannotStart() throws Exception {
		File dir = Files.createTempDirectory("autosignin-proxy").toFile();
		try (SignInStandIns standIns = new SignInStandIns(dir)) {
			File home = signedInBefore(dir);
			// Holding port 9050 on loopback before the program starts makes the start-up attempt
			// end in NTS_ERROR; closing the socket lets a later attempt take the port and sign in.
			try (ServerSocket proxyPortTaken = new ServerSocket(9050, 1, InetAddress.getLoopbackAddress());
					RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
				assertTrue(waitForLog(home, "LoginStatus: NTS_ERROR", 20));
				proxyPortTaken.close();
				assertEquals("SIGNED_IN", waitForStatus("SIGNED_IN", 45));
			}
		}
	}

	@Test
	void signsOutWhenTheServerNoLongerListsThisPc() throws Exception {
		File dir = Files.createTempDirectory("autosignin-unregistered").toFile();
		try (SignInStandIns standIns = new SignInStandIns(dir)) {
			File home = signedInBefore(dir);
			// Emptying the devices file leaves the server with no device for the group, which the
			// program logs as an unregistered PC and answers with 401.
			Files.write(new File(standIns.dataDir, "devices").toPath(), new byte[0]);
			try (RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
				assertTrue(waitForLog(home, "Unregistered PC", 20));
				assertTrue(statusAfterAutoSignIn().startsWith("401 "));
			}
		}
	}

	@Test
	void marksTheTokenInvalidWhenTheServerRefusesIt() throws Exception {
		File dir = Files.createTempDirectory("autosignin-token").toFile();
		try (SignInStandIns standIns = new SignInStandIns(dir)) {
			File home = signedInBefore(dir);
			// Files.write replaces the accounts file, so the group now holds new-token and the
			// stored token is refused.
			Files.write(new File(standIns.dataDir, "accounts").toPath(), (SignInStandIns.GROUP + "\tnew-token\t" + SignInStandIns.USER
					+ "\t" + SignInStandIns.GUID + "\n").getBytes(StandardCharsets.UTF_8));
			try (RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
				assertTrue(waitForLog(home, "LoginStatus: INVALID_TOKEN", 20));
				assertTrue(statusAfterAutoSignIn().startsWith("603 "));
			}
		}
	}
}
