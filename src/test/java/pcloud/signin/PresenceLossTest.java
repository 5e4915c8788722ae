package pcloud.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pcloud.signin.SignInStandIns.request;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import pcloud.server.RunningProgram;

class PresenceLossTest {

	@Test
	void signsInAgainWithTheNewPresenceServerAfterThePresenceDropsTheSession() throws Exception {
		File dir = Files.createTempDirectory("presence-loss").toFile();
		File home = new File(dir, "home");
		SignInStandIns.writeAccount(home);
		try (SignInStandIns standIns = new SignInStandIns(dir); RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
			assertEquals("SUCCESS", SignInTest.signInWhenRegistered(SignInStandIns.TOKEN));
			// The new server pair is written before the loss so that the next sign-in picks it up.
			Files.write(new File(standIns.dataDir, "ntsservers").toPath(), "presence2.example:443\tstun2.example:3478\n".getBytes(StandardCharsets.UTF_8));

			File accounts = new File(home, "nts/accounts");
			byte[] account = Files.readAllBytes(accounts.toPath());
			// The record's bytes are kept so the same group and token line can be written back
			// once NTS_ERROR is seen.
			Files.write(accounts.toPath(), new byte[0]);
			assertEquals("NTS_ERROR", AutoSignInTest.waitForStatus("NTS_ERROR", 10));
			Files.write(accounts.toPath(), account);

			// Up to 90 seconds are allowed for the program to notice the restored record and sign
			// in again.
			assertEquals("SIGNED_IN", AutoSignInTest.waitForStatus("SIGNED_IN", 90));
			JSONObject info = new JSONObject(request("GET", "/api/pCloud/device/connectionInfo", null));
			assertEquals("presence2.example:443", info.getString("presenceServer"));
			assertEquals("stun2.example:3478", info.getString("STUNServer"));
		}
	}
}
