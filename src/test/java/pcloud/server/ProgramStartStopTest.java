/*
 * Starts the real program twice in child JVMs sharing one home, with stubs/bin first on PATH. The
 * first must serve HTTP on port 16716, the second must exit with 255 while the first keeps
 * running, and once the first is destroyed the port must be free.
 */
package pcloud.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProgramStartStopTest {

	private static Process launch(File home, String log) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dorbitshare.home=" + home.getAbsolutePath(),
				"-Dorbitshare.ssdp.address=" + System.getProperty("orbitshare.ssdp.address"), "-cp", System.getProperty("java.class.path"),
				"pcloud.server.Program");
		// Commands in stubs/bin shadow system commands of the same name for the child.
		pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(home, log));
		return pb.start();
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static int status(String url) {
		try {
			// Any failure, such as a refused connection while the server is still starting, maps
			// to 0, which never ends a poll.
			return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
		} catch (Exception e) {
			return 0;
		}
	}

	@Test
	void startsServesAndStopsAndASecondStartIsRefused() throws Exception {
		File home = Files.createTempDirectory("orbit-home").toFile();
		Process first = launch(home, "first.out");
		try {
			int code = 0;
			// Up to 600 polls 100 ms apart, about 60 s; a 400 for info with a callback parameter
			// shows the server is up, and the loop also ends early if the child dies.
			for (int i = 0; i < 600 && code != 400 && first.isAlive(); i++) {
				Thread.sleep(100);
				code = status("http://127.0.0.1:16716/api/pCloud/device/info?callback=f");
			}
			assertEquals(400, code);

			Process second = launch(home, "second.out");
			assertTrue(second.waitFor(60, TimeUnit.SECONDS));
			assertEquals(255, second.exitValue());
			assertTrue(first.isAlive());
		} finally {
			first.destroy();
		}
		assertTrue(first.waitFor(60, TimeUnit.SECONDS));
		// A connection to 16716 must now fail.
		assertTrue(!listening(16716));
	}
}
