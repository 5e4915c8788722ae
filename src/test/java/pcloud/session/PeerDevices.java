/*
 * Setup runs in three passes: first a bridge and, in the order the names are given, one namespace
 * per device; then, for each device, its folders and account files and three child JVMs, namely
 * OutsideHosts on 18089, TrayAgentStandIn on 16722 and the program; last, each program is polled
 * until it answers and is signed in to GROUP through its local API. The constructor calls close
 * itself when setup fails; close stops every process, deletes the namespaces and the bridge and
 * removes the folder.
 */
package pcloud.session;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import pcloud.signin.SignInStandIns;

/**
 * Instances of the program as the devices of one account, each in its own network namespace (peer-a-&lt;pid&gt;, ...)
 * joined by a bridge (brp&lt;pid&gt;, 10.232.71.0/24), each with its own sign-in and tray agent stand-ins, signed in to the
 * same group; the presence stand-in finds them through a shared temp folder. Requests go to a device's local API
 * with curl inside its namespace. Needs root (ip netns).
 */
public class PeerDevices implements AutoCloseable {
	public static final String GROUP = "G000000001";
	static final String TOKEN = "token-user1";
	static final String USER = "user1@example.com";
	/**
	 * The test JVM's pid in the names keeps namespaces, links and bridges of runs in different
	 * JVMs apart.
	 */
	static final String PID = String.valueOf(ProcessHandle.current().pid());
	static final String BRIDGE = "brp" + PID;

	public final File dir;
	public final List<Device> devices = new ArrayList<Device>();
	/**
	 * The java.io.tmpdir of every child JVM of every device.
	 */
	private final File tmp;

	public class Device {
		public final String name, ns, peerId, ip;
		public final File home, desktop, hosts;
		/**
		 * Newest first, since java adds at index 0, so close stops the program before the agent
		 * and hosts JVMs.
		 */
		final List<Process> processes = new ArrayList<Process>();

		Device(String name, int index) {
			this.name = name;
			this.ns = "peer-" + name + "-" + PID;
			this.peerId = "pc-peer-" + name;
			this.ip = "10.232.71." + (10 + index);
			this.home = new File(dir, "home-" + name);
			this.desktop = new File(dir, "desk-" + name);
			this.hosts = new File(dir, "hosts-" + name);
		}

		/**
		 * Runs java inside the device's namespace with stubs/bin first on PATH, writing output to
		 * <log>-<name>.out in dir; args carry class path, options and main class.
		 */
		Process java(String log, String... args) throws IOException {
			List<String> cmd = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", ns,
					System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-Djava.io.tmpdir=" + tmp.getAbsolutePath()));
			cmd.addAll(Arrays.asList(args));
			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
			pb.redirectErrorStream(true);
			pb.redirectOutput(new File(dir, log + "-" + name + ".out"));
			Process p = pb.start();
			processes.add(0, p);
			return p;
		}

		/** A request to the device's local API; the answer is "&lt;status&gt; &lt;body&gt;". */
		public String request(String method, String path, String body) throws Exception {
			// -g turns off curl's URL globbing so brackets in paths go through as written; -w adds
			// a newline and the status after the body, so body {"a":1} with status 200 prints
			// {"a":1}, a newline, then 200.
			List<String> cmd = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", ns, "curl", "-s", "-g", "--max-time", "60",
					"-H", "GUID: " + GROUP, "-H", "Content-Type: application/json", "-X", method, "-w", "\n%{http_code}"));
			if (body != null) {
				cmd.addAll(Arrays.asList("--data-binary", body));
			}
			cmd.add("http://127.0.0.1:16716" + path);
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// The output is read to its end before waiting; 70 s is longer than curl's own 60 s
			// limit.
			p.waitFor(70, TimeUnit.SECONDS);
			// Splits at the last newline, turning body, newline, 200 into "200 <body>". With no
			// newline, nl is -1 and the answer is the whole trimmed output followed by a space.
			int nl = out.lastIndexOf('\n');
			return out.substring(nl + 1).trim() + " " + (nl < 0 ? "" : out.substring(0, nl));
		}

		/** The body of a request answered with 200. */
		public JSONObject json(String method, String path, String body) throws Exception {
			String answer = request(method, path, body);
			if (!answer.startsWith("200 ")) {
				throw new IllegalStateException(name + " " + path + ": " + answer);
			}
			// Drops the four-character "200 " prefix.
			return new JSONObject(answer.substring(4));
		}
	}

	public PeerDevices(String... names) throws Exception {
		dir = Files.createTempDirectory("peer-devices").toFile();
		tmp = new File(dir, "tmp");
		tmp.mkdirs();
		try {
			start(names);
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	private void start(String... names) throws Exception {
		run("ip", "link", "add", BRIDGE, "type", "bridge");
		run("ip", "addr", "add", "10.232.71.1/24", "dev", BRIDGE);
		run("ip", "link", "set", BRIDGE, "up");
		for (String name : names) {
			Device d = new Device(name, devices.size() + 1);
			devices.add(d);
			run("ip", "netns", "add", d.ns);
			// Each device gets a veth pair: the outer end pv<pid><name> joins the bridge, and the
			// inner end, ending in -i, moves into the namespace and takes the device's address.
			run("ip", "link", "add", "pv" + PID + name, "type", "veth", "peer", "name", "pv" + PID + name + "-i");
			run("ip", "link", "set", "pv" + PID + name + "-i", "netns", d.ns);
			run("ip", "link", "set", "pv" + PID + name, "master", BRIDGE);
			run("ip", "link", "set", "pv" + PID + name, "up");
			run("ip", "netns", "exec", d.ns, "ip", "addr", "add", d.ip + "/24", "dev", "pv" + PID + name + "-i");
			run("ip", "netns", "exec", d.ns, "ip", "link", "set", "pv" + PID + name + "-i", "up");
			run("ip", "netns", "exec", d.ns, "ip", "link", "set", "lo", "up");
		}
		// Runs only after every device exists, because each device's devices file lists all
		// devices, its own included.
		for (Device d : devices) {
			new File(d.home, "nts").mkdirs();
			d.desktop.mkdirs();
			d.hosts.mkdirs();
			SignInStandIns.write(new File(d.hosts, "accounts"), GROUP + "\t" + TOKEN + "\t" + USER + "\tguid-user1\n");
			SignInStandIns.write(new File(d.home, "nts/accounts"), GROUP + "\t" + TOKEN + "\n");
			for (Device other : devices) {
				SignInStandIns.write(new File(d.hosts, "devices"), GROUP + "\t" + other.peerId + "\tPC-" + other.name + "\n");
			}
			String cp = System.getProperty("java.class.path");
			// Started in this order, so processes lists the program first, then the agent, then
			// the hosts JVM.
			d.java("hosts", "-cp", cp, "standin.OutsideHosts", "18089", d.hosts.getAbsolutePath());
			d.java("agent", "-cp", cp, "standin.TrayAgentStandIn", "16722", d.desktop.getAbsolutePath());
			d.java("program", "-Djava.library.path=" + System.getProperty("java.library.path"),
					"-Dorbitshare.home=" + d.home.getAbsolutePath(), "-Dorbitshare.ssdp.address=127.0.0.1",
					"-Dorbitshare.outsideHost=http://127.0.0.1:18089", "-cp", cp, "pcloud.server.Program");
		}
		// Each program gets up to 300 polls 200 ms apart, about 60 s, until info?callback=f
		// answers 400; after that it is signed in with its own peerId. A failed sign-in throws
		// with dir in the message so the logs can be found; an answer that never came surfaces
		// there too.
		for (Device d : devices) {
			String answer = "";
			for (int i = 0; i < 300 && !answer.startsWith("400"); i++) {
				Thread.sleep(200);
				answer = d.request("GET", "/api/pCloud/device/info?callback=f", null);
			}
			JSONObject connection = new JSONObject().put("groupId", GROUP).put("userId", USER).put("peerId", d.peerId)
					.put("token", TOKEN).put("GUID", "guid-user1").put("presenceServer", "presence.example:443")
					.put("STUNServer", "stun.example:3478").put("UserPortal", "http://portal.example/")
					.put("StorageGateway", "http://gateway.example/").put("VersionServer", "http://version.example/")
					.put("CodecServer", "http://codec.example/");
			String signIn = d.request("POST", "/api/pCloud/device/connection", connection.toString());
			if (!signIn.startsWith("200 SUCCESS")) {
				throw new IllegalStateException(d.name + " did not sign in: " + signIn + ", see " + dir);
			}
		}
	}

	/**
	 * null when no device has that name.
	 */
	public Device get(String name) {
		for (Device d : devices) {
			if (d.name.equals(name)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Reads all output before waiting so a full pipe cannot stall the command; a non-zero exit
	 * throws with the command and its output.
	 */
	static void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
		}
	}

	/**
	 * Every process gets destroy first so all stop in parallel, then each is given 60 s before a
	 * forced kill. The namespace and bridge deletions ignore their exit codes, so close also works
	 * after a partial start.
	 */
	public void close() throws Exception {
		for (Device d : devices) {
			for (Process p : d.processes) {
				p.destroy();
			}
		}
		for (Device d : devices) {
			for (Process p : d.processes) {
				if (!p.waitFor(60, TimeUnit.SECONDS)) {
					p.destroyForcibly().waitFor();
				}
			}
			new ProcessBuilder("ip", "netns", "del", d.ns).start().waitFor();
		}
		new ProcessBuilder("ip", "link", "del", BRIDGE).start().waitFor();
		// Removes homes, desktops, hosts folders, logs and the shared tmp.
		FileUtils.deleteQuietly(dir);
	}
}
