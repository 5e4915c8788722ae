/*
 * Runs an in-process Jetty server on port 16720 with two SecureWebAppContexts that serve plain
 * files holding "ok": /api/pCloud/device with info, deviceinfolist and status, and /contents with
 * video/a.txt. Tests send GETs with or without a GUID header, from loopback or from the machine's
 * first LAN IPv4 address, and check the status code while setting sign-in state through
 * SignInTestState and StatusStore. The server starts once for the class and stops after all tests,
 * and the group id is reset after each test.
 */
package pcloud.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pcloud.media.StatusStore;
import pcloud.signin.SignInTestState;

class SecureAccessTest {
	private static Server server;

	/**
	 * Each context serves its directory as an unpacked war (extractWAR false), with a temp
	 * directory beside it named <dir>-tmp; the files are created first, parents included.
	 */
	private static SecureWebAppContext context(String path, File dir, String... files) throws Exception {
		for (String f : files) {
			File file = new File(dir, f);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), "ok".getBytes("UTF-8"));
		}
		SecureWebAppContext ctx = new SecureWebAppContext();
		ctx.setContextPath(path);
		ctx.setWar(dir.getAbsolutePath());
		ctx.setTempDirectory(new File(dir.getParentFile(), dir.getName() + "-tmp"));
		ctx.setExtractWAR(false);
		return ctx;
	}

	@BeforeAll
	static void start() throws Exception {
		File base = Files.createTempDirectory("secure-access").toFile();
		server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(16720);
		// Address reuse lets port 16720 be bound again soon after an earlier run closed its
		// sockets.
		connector.setReuseAddress(true);
		server.setConnectors(new Connector[] { connector });
		ContextHandlerCollection handlers = new ContextHandlerCollection();
		handlers.setHandlers(new Handler[] {
				context("/api/pCloud/device", new File(base, "device"), "info", "deviceinfolist", "status"),
				context("/contents", new File(base, "contents"), "video/a.txt") });
		server.setHandler(handlers);
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@AfterEach
	void signOut() {
		// Back to signed out, so one test's group does not carry into the next.
		SignInTestState.setCurrentGroupId("");
	}

	private static int get(String host, String path, String guid) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":16720" + path).openConnection();
		// A null guid sends no GUID header.
		if (guid != null) {
			c.setRequestProperty("GUID", guid);
		}
		int code = c.getResponseCode();
		c.disconnect();
		return code;
	}

	/**
	 * Takes the first IPv4 address of the first interface that is up and not loopback, in the
	 * order the JDK lists them; null when there is none, which skips the LAN test.
	 */
	private static String lanAddress() throws Exception {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isUp() && !ni.isLoopback()) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address) {
						return a.getHostAddress();
					}
				}
			}
		}
		return null;
	}

	@Test
	void callbackParameterIsRefused() throws Exception {
		// A callback parameter is refused with 400 even when it follows another parameter.
		assertEquals(400, get("127.0.0.1", "/api/pCloud/device/info?a=1&callback=f", null));
	}

	@Test
	void signedOutOnlyPublicPathsPass() throws Exception {
		// Signed out, info is reachable but deviceinfolist gets 401.
		assertEquals(200, get("127.0.0.1", "/api/pCloud/device/info", null));
		assertEquals(401, get("127.0.0.1", "/api/pCloud/device/deviceinfolist", null));
	}

	@Test
	void groupLoggedOutFromTheTrayGets603() throws Exception {
		StatusStore store = StatusStore.getInstance();
		store.login("user3", "G000000003", "peerC", new JSONObject().put("userId", "user3").put("peerId", "peerC"));
		// The group is logged in and then invalidated with the flag true, and a request naming it
		// gets 603; clearAll empties the singleton store afterwards.
		store.invalidate("user3", "G000000003", true);
		try {
			assertEquals(603, get("127.0.0.1", "/api/pCloud/device/deviceinfolist", "G000000003"));
		} finally {
			store.clearAll();
		}
	}

	@Test
	void signedInOtherGroupIsRefused() throws Exception {
		SignInTestState.setCurrentGroupId("G000000001");
		// Signed in to G000000001, a GUID of another group gets 601 while the own group gets 200.
		assertEquals(601, get("127.0.0.1", "/api/pCloud/device/status", "G000000002"));
		assertEquals(200, get("127.0.0.1", "/api/pCloud/device/status", "G000000001"));
	}

	@Test
	void lanClientReachesOnlyContents() throws Exception {
		String lan = lanAddress();
		assumeTrue(lan != null);
		SignInTestState.setCurrentGroupId("G000000001");
		// From a non-loopback address the device API is 401 even when signed in, while /contents
		// is still served.
		assertEquals(401, get(lan, "/api/pCloud/device/info", null));
		assertEquals(200, get(lan, "/contents/video/a.txt", null));
	}
}
