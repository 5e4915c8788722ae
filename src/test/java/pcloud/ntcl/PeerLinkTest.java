/*
 * The test steps share one setup, and the last one changes account state, so @Order fixes their
 * order. start launches the peer process in its own namespace and registers the peer as a device
 * of the group. It puts a stale token in this PC's accounts and records the proxy status before
 * any sign-in. It then writes the account, signs in, and waits for the peer's own SIGNIN SUCCESS.
 * The tests go through deviceList, keepAlive and the forward path, which reaches the peer's web
 * app.
 */
package pcloud.ntcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pcloud.server.RunningProgram;
import pcloud.signin.SignInStandIns;

/**
 * Two signed-in instances of the program in one group: this PC (pc-peer-0001, in the test's namespace) and its peer
 * (pc-peer-0002, in a namespace of its own), linked through the presence stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PeerLinkTest {
	static final String PEER = "pc-peer-0002";
	static final String GROUP2 = "G000000002";

	static PeerNamespace namespace;
	static Process peer;
	static SignInStandIns standIns;
	static RunningProgram program;
	static File home;
	static String proxyBeforeSignIn;
	static String badTokenAnswer;

	@BeforeAll
	static void start() throws Exception {
		File dir = Files.createTempDirectory("peerlink").toFile();
		namespace = new PeerNamespace(7);
		File peerOut = new File(dir, "peer.out");
		// The peer runs PeerProcess with its home and id and writes to peer.out, which start reads
		// for the peer's sign-in line.
		peer = namespace.startJava(peerOut, PeerProcess.class, new File(dir, "peer").getAbsolutePath(), PEER);

		standIns = new SignInStandIns(new File(dir, "pc"));
		// Lists the peer under this PC's group, so group lists and forwarding can find it.
		append(new File(standIns.dataDir, "devices"), SignInStandIns.GROUP + "\t" + PEER + "\tPeerPC\n");
		home = new File(dir, "pc/home");
		// With only this stale token in this PC's accounts, the first sign-ins are refused.
		append(new File(home, "nts/accounts"), SignInStandIns.GROUP + "\tstale-token\n");
		program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST);
		// Taken before any sign-in, so the first test can show the proxy starts only afterwards.
		proxyBeforeSignIn = proxyLine();

		// the presence record does not hold the token yet: presence refuses it
		for (int i = 0; i < 30 && !"INVALID_TOKEN".equals(SignInStandIns.request("GET", "/api/pCloud/device/loginStatus", null)); i++) {
			// The loop stops when loginStatus reports INVALID_TOKEN or after 30 tries, and
			// badTokenAnswer keeps the last sign-in answer.
			Thread.sleep(i == 0 ? 0 : 500);
			badTokenAnswer = SignInStandIns.signIn(SignInStandIns.TOKEN);
		}
		SignInStandIns.writeAccount(home);
		String answer = "";
		for (int i = 0; i < 30 && !"SUCCESS".equals(answer); i++) {
			Thread.sleep(i == 0 ? 0 : 500);
			answer = SignInStandIns.signIn(SignInStandIns.TOKEN);
		}
		assertEquals("SUCCESS", answer);

		// Waits up to 120 s for a SIGNIN line in the peer's output, stopping early if the peer
		// exits.
		long deadline = System.currentTimeMillis() + 120000;
		String out = "";
		while (!out.contains("SIGNIN ") && peer.isAlive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
			out = new String(Files.readAllBytes(peerOut.toPath()), StandardCharsets.UTF_8);
		}
		assertTrue(out.contains("SIGNIN SUCCESS"), "the peer did not sign in: " + out);
	}

	@AfterAll
	static void stop() throws Exception {
		if (program != null) {
			program.close();
		}
		if (standIns != null) {
			standIns.close();
		}
		if (peer != null) {
			// Closes the peer's standard input, then gives it 90 s to exit before killing it.
			peer.getOutputStream().close();
			if (!peer.waitFor(90, TimeUnit.SECONDS)) {
				peer.destroyForcibly().waitFor();
			}
		}
		if (namespace != null) {
			namespace.close();
		}
	}

	@Test
	@Order(1)
	void signInStartsTheNtsProxyAndPresenceRefusesABadToken() throws Exception {
		assertNull(proxyBeforeSignIn);
		// After sign-in the proxy line names the program's own pid followed by 0.
		assertEquals("SCONE_PROXY " + program.process.pid() + " 0", proxyLine());
		assertEquals("FAIL", badTokenAnswer);
	}

	@Test
	@Order(2)
	void groupPeerListHasThePeerOnTheLan() throws Exception {
		JSONArray peers = new JSONObject(SignInStandIns.request("GET", "/api/pCloud/device/deviceList", null)).getJSONArray("peer");
		JSONObject found = null;
		for (int i = 0; i < peers.length(); i++) {
			if (PEER.equals(peers.getJSONObject(i).getString("id"))) {
				found = peers.getJSONObject(i);
			}
		}
		// found stays null if the peer is missing, and the lookup then throws instead of passing.
		assertEquals("WiFi", found.getString("status"));
		assertTrue(found.getBoolean("sameAP"));
	}

	@Test
	@Order(3)
	void peerStatusRequestReachesThePeersWebApp() throws Exception {
		String answer = SignInStandIns.request("PUT", "/api/pCloud/device/connection/keepAlive",
				new JSONObject().put("peers", new JSONArray().put(PEER)).toString());
		assertEquals("OK", new JSONObject(answer).getJSONArray("items").getJSONObject(0).getString("status"));
	}

	@Test
	@Order(4)
	void forwardedRequestIsAnsweredByThePeer() throws Exception {
		// deviceId answered through the forward path is the peer's id, which shows the peer itself
		// replied.
		assertEquals("200 " + PEER, call("GET", "/api/pCloud/forward/" + PEER + "/api/pCloud/device/deviceId", null));
		String answer = call("PUT", "/api/pCloud/forward/" + PEER + "/api/pCloud/device/connection/keepAlive",
				new JSONObject().put("peers", new JSONArray().put(PEER)).toString());
		assertTrue(answer.startsWith("200 "), answer);
		// substring(4) skips the "200 " prefix from send.
		assertEquals(PEER, new JSONObject(answer.substring(4)).getJSONArray("items").getJSONObject(0).getString("id"));
	}

	@Test
	@Order(5)
	void relayedRequestCarriesTheGroupOfItsConnection() throws Exception {
		// no GUID header: the peer takes the group from the connection its NTCL connector accepted
		String answer = call("GET", "/api/pCloud/forward/" + PEER + "/api/pCloud/device/deviceList", null);
		assertTrue(answer.startsWith("200 "), answer);
		JSONArray peers = new JSONObject(answer.substring(4)).getJSONArray("peer");
		// Seen from the peer, its group list has this PC first.
		assertEquals(SignInStandIns.PEER, peers.getJSONObject(0).getString("id"));
	}

	@Test
	@Order(6)
	void forwardToADeviceOutsideTheGroupFails() throws Exception {
		// pc-peer-0099 is in no devices list, so forwarding to it must fail with 503.
		assertEquals(503, Integer.parseInt(call("GET", "/api/pCloud/forward/pc-peer-0099/api/pCloud/device/deviceId", null).split(" ")[0]));
	}

	@Test
	@Order(7)
	void secondAccountJoinsAndLeavesItsGroup() throws Exception {
		// Adds a second account whose only device is this PC, so GROUP2's peer list starts out
		// empty.
		append(new File(standIns.dataDir, "accounts"), GROUP2 + "\ttoken-user2\tuser2@example.com\tguid-user2\n");
		append(new File(standIns.dataDir, "devices"), GROUP2 + "\t" + SignInStandIns.PEER + "\tMyPC\n");
		append(new File(home, "nts/accounts"), GROUP2 + "\ttoken-user2\n");
		JSONObject connection = SignInStandIns.connection("token-user2").put("groupId", GROUP2)
				.put("userId", "user2@example.com").put("GUID", "guid-user2");
		assertEquals("200 SUCCESS", call("POST", "/api/pCloud/device/connection", connection.toString()));
		String joined = callAs(GROUP2, "GET", "/api/pCloud/device/deviceList");
		assertTrue(joined.startsWith("200 "), joined);
		assertEquals(0, new JSONObject(joined.substring(4)).getJSONArray("peer").length());

		// Signing out of GROUP2 alone makes its deviceList fail with 503 and error code -112.
		assertEquals("200 OK", callAs(GROUP2, "POST", "/api/pCloud/device/signOut"));
		String left = callAs(GROUP2, "GET", "/api/pCloud/device/deviceList");
		assertTrue(left.startsWith("503 "), left);
		assertEquals(-112, new JSONObject(left.substring(4)).getInt("errorCode"));
	}

	// the status line of the NTS proxy on its port 9050, null when nothing listens there
	static String proxyLine() {
		// Reads until the proxy closes the socket, with a 5 s read timeout; any failure, such as a
		// refused connection, gives null.
		try (Socket s = new Socket("127.0.0.1", 9050)) {
			s.setSoTimeout(5000);
			byte[] line = s.getInputStream().readAllBytes();
			return new String(line, StandardCharsets.US_ASCII).trim();
		} catch (Exception e) {
			return null;
		}
	}

	static String call(String method, String path, String body) throws Exception {
		return send(method, path, null, body);
	}

	static String callAs(String group, String method, String path) throws Exception {
		return send(method, path, group, null);
	}

	// "<status> <body>" of a request to this PC on 127.0.0.1:16716
	static String send(String method, String path, String group, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:16716" + path).openConnection();
		c.setRequestMethod(method);
		// A given group is sent as the GUID header; callAs uses this, and call never does.
		if (group != null) {
			c.setRequestProperty("GUID", group);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		// An error status takes its body from the error stream, which may be null and then reads
		// as empty.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	static void append(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		// CREATE with APPEND makes a missing file and adds to the end of an existing one, so
		// repeated calls add lines.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
