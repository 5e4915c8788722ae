package pcloud.ntcl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import pcloud.server.RunningProgram;
import pcloud.signin.SignInStandIns;

/**
 * The second instance of a peer test, run inside its own network namespace (PeerNamespace): the sign-in stand-ins
 * and the program with its own home under args[0], signed in to the account as device args[1]. It prints
 * "SIGNIN &lt;answer&gt;" and keeps running until its standard input is closed.
 */
public class PeerProcess {

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		File home = new File(dir, "home");
		SignInStandIns.writeAccount(home);
		try (SignInStandIns standIns = new SignInStandIns(dir);
				RunningProgram program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST)) {
			// Adds args[1] as a device of the group. The line is appended, so devices already
			// listed stay.
			Files.write(new File(standIns.dataDir, "devices").toPath(),
					(SignInStandIns.GROUP + "\t" + args[1] + "\tPeerPC\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.APPEND);
			String answer = "";
			// Up to 30 tries, 500 ms apart after the first (about 15 s), because the program may
			// not take a sign-in right after it starts.
			for (int i = 0; i < 30 && !"SUCCESS".equals(answer); i++) {
				Thread.sleep(i == 0 ? 0 : 500);
				answer = SignInStandIns.request("POST", "/api/pCloud/device/connection",
						SignInStandIns.connection(SignInStandIns.TOKEN).put("peerId", args[1]).toString());
			}
			// The parent reads this line to learn the outcome, so it is flushed at once.
			System.out.println("SIGNIN " + answer);
			System.out.flush();
			while (System.in.read() >= 0) {
			}
		}
	}
}
