package pcloud.signin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import standin.OutsideHosts;
import standin.SignInServer;
import standin.TrayAgentStandIn;

/**
 * The stand-ins a signed-in program needs, started in the test's JVM: the outside-host server with the sign-in server
 * (portal.example) holding one account and this PC as its device, and the tray agent (port 16722) for a desktop user
 * whose home is a folder of the test. Start the program with {@link #OUTSIDE_HOST} and {@link #writeAccount} its home.
 */
public class SignInStandIns implements AutoCloseable {
	/**
	 * Shared by OUTSIDE_HOST and by tests that start fresh hosts on the same port.
	 */
	public static final int HOSTS_PORT = 18089;
	public static final String OUTSIDE_HOST = "-Dorbitshare.outsideHost=http://127.0.0.1:" + HOSTS_PORT;
	public static final String GROUP = "G000000001";
	public static final String USER = "user1@example.com";
	public static final String TOKEN = "token-user1";
	public static final String GUID = "guid-user1";
	public static final String PEER = "pc-peer-0001";

	public final OutsideHosts hosts;
	public final TrayAgentStandIn agent;
	public final File dataDir;
	public final File desktopHome;

	public SignInStandIns(File dir) throws IOException {
		dataDir = new File(dir, "outside-hosts");
		desktopHome = new File(dir, "desktop");
		dataDir.mkdirs();
		// Tab-separated group, token, user and GUID. Tests overwrite this file to change the token
		// the server accepts.
		write(new File(dataDir, "accounts"), GROUP + "\t" + TOKEN + "\t" + USER + "\t" + GUID + "\n");
		// Group, peer and PC name. An empty file leaves this PC unregistered.
		write(new File(dataDir, "devices"), GROUP + "\t" + PEER + "\tMyPC\n");
		hosts = new OutsideHosts(HOSTS_PORT, dataDir);
		hosts.register("portal.example", new SignInServer(dataDir));
		agent = new TrayAgentStandIn(16722, desktopHome);
		// Hosts start only after portal.example is registered.
		hosts.start();
		agent.start();
	}

	/** The account record that the presence stand-in of the program with this home checks the token against. */
	public static void writeAccount(File home) throws IOException {
		new File(home, "nts").mkdirs();
		// write appends, so calling this twice on one home leaves two account lines.
		write(new File(home, "nts/accounts"), GROUP + "\t" + TOKEN + "\n");
	}

	/** The connection JSON that a client sends to sign this PC in to the account. */
	public static JSONObject connection(String token) {
		return new JSONObject().put("groupId", GROUP).put("userId", USER).put("peerId", PEER).put("token", token)
				.put("GUID", GUID).put("presenceServer", SignInServer.DEFAULT_PRESENCE).put("STUNServer", SignInServer.DEFAULT_STUN)
				.put("UserPortal", "http://portal.example/").put("StorageGateway", "http://gateway.example/")
				.put("VersionServer", "http://version.example/").put("CodecServer", "http://codec.example/");
	}

	/** POST /api/pCloud/device/connection: "SUCCESS" when signed in. */
	public static String signIn(String token) throws IOException {
		return request("POST", "/api/pCloud/device/connection", connection(token).toString());
	}

	/** A request to the program on 127.0.0.1:16716 (with the GUID header of the account): "<status> <body>" unless 200. */
	public static String request(String method, String path, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:16716" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("GUID", GROUP);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int status = c.getResponseCode();
		// The error stream is used from 400 up and may be null, which gives an empty body.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		// Tests match the prefix, e.g. "401 " or "602 ". A 200 gives the body alone.
		return status == 200 ? text : status + " " + text;
	}

	public static void write(File file, String text) throws IOException {
		// true opens the file for append: a new file holds just text, and an existing one grows.
		FileWriter writer = new FileWriter(file, true);
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	public void close() throws IOException {
		// Stops only the agent and hosts made here. Hosts started elsewhere must be stopped by
		// their creator.
		agent.stop();
		hosts.stop();
	}
}
