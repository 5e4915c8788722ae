package pcloud.ntcl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A network namespace of its own for a second instance of the program (its ports would clash with the first one's),
 * joined to the test's namespace by a veth pair: 10.231.&lt;subnet&gt;.1 on this side, .2 inside, which routes
 * everything else through this side. Needs root (ip netns); removed by close().
 */
final class PeerNamespace implements AutoCloseable {
	final String name;
	final String hostAddress;
	final String peerAddress;
	private final String veth;

	/**
	 * The pid in both names keeps test JVMs that run at once apart. The subnet number keeps
	 * several namespaces of one JVM apart and picks their /24.
	 */
	PeerNamespace(int subnet) throws Exception {
		long pid = ProcessHandle.current().pid();
		name = "p2pt-" + pid + "-" + subnet;
		veth = "p2p" + subnet + "-" + pid;
		hostAddress = "10.231." + subnet + ".1";
		peerAddress = "10.231." + subnet + ".2";
		try {
			run("ip", "netns", "add", name);
			// The "b" end is created directly inside the namespace, so only the "a" end stays on
			// this side.
			run("ip", "link", "add", veth + "a", "type", "veth", "peer", "name", veth + "b", "netns", name);
			run("ip", "addr", "add", hostAddress + "/24", "dev", veth + "a");
			run("ip", "link", "set", veth + "a", "up");
			run(inside("ip", "link", "set", "lo", "up"));
			run(inside("ip", "addr", "add", peerAddress + "/24", "dev", veth + "b"));
			run(inside("ip", "link", "set", veth + "b", "up"));
			// Everything outside the /24 leaves the namespace through the host end.
			run(inside("ip", "route", "add", "default", "via", hostAddress));
		} catch (Exception e) {
			// Deleting parts that were never made only fails quietly in close(), and the first
			// exception is the one rethrown.
			close();
			throw e;
		}
	}

	/** A command run inside the namespace. */
	String[] inside(String... command) {
		List<String> cmd = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", name));
		cmd.addAll(Arrays.asList(command));
		return cmd.toArray(new String[0]);
	}

	/** A Java main class of the test class path, started inside the namespace, its output written to out. */
	Process startJava(File out, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(inside(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dorbitshare.ssdp.address=" + System.getProperty("orbitshare.ssdp.address"),
				main.getName())));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
	}

	private static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).inheritIO().start();
		if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) {
			throw new IllegalStateException("failed: " + String.join(" ", command));
		}
	}

	public void close() throws Exception {
		// Exit codes are ignored so close() also works after a partial setup. Deleting one end of
		// a veth pair also removes the other end.
		new ProcessBuilder("ip", "link", "del", veth + "a").inheritIO().start().waitFor(30, TimeUnit.SECONDS);
		new ProcessBuilder("ip", "netns", "del", name).inheritIO().start().waitFor(30, TimeUnit.SECONDS);
	}
}
