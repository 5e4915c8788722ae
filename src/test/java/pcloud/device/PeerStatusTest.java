/*
 * Starts a program with an account written into its home and checks that a keepAlive peer-status
 * request fails with 500 before sign-in. After sign-in, it checks that the program reports its own
 * id OK and an id the setup never registered as FAIL.
 */
package pcloud.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pcloud.signin.SignInStandIns.request;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import pcloud.server.RunningProgram;
import pcloud.signin.SignInStandIns;

class PeerStatusTest {

	@Test
	void answersForItselfAndReportsAPeerThatIsNotThere() throws Exception {
		File dir = Files.createTempDirectory("peerstatus").toFile();
		File home = new File(dir, "home");
		SignInStandIns.writeAccount(home);
		// Try-with-resources closes in reverse order, so the program stops before the
		// SignInStandIns it was started against.
		try (SignInStandIns standIns = new SignInStandIns(dir); RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
			assertEquals("500 {\"result\":\"-702320\"}", request("PUT", "/api/pCloud/device/connection/keepAlive", "{\"peers\":[\"pc-peer-0001\"]}"));
			assertEquals("SUCCESS", DeviceInfoTest.signIn());
			// The answer lists the peers in request order, each with an id and a status.
			assertEquals("{\"items\":[{\"id\":\"pc-peer-0001\",\"status\":\"OK\"},{\"id\":\"pc-peer-0009\",\"status\":\"FAIL\"}]}",
					request("PUT", "/api/pCloud/device/connection/keepAlive", "{\"peers\":[\"pc-peer-0001\",\"pc-peer-0009\"]}"));
		}
	}
}
