/*
 * Tests CorsFilter in process by handing it dynamic-proxy servlet objects: the request answers
 * only its URI, headers from a map and a loopback remote address, the response records every add*
 * call into responseHeaders, and the filter chain stores whatever request it receives in passed.
 * Each test then reads responseHeaders for the CORS headers the filter added, or reads the PEER_ID
 * header of passed to see how the filter rewrote it.
 */
package pcloud.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import pcloud.media.StatusStore;
import pcloud.signin.SignInManager;

class CorsHeadersTest {
	/**
	 * Filled by the proxy response and shared by every filter call in one test, so a test clears
	 * it before a call that must add nothing.
	 */
	private final Map<String, String> responseHeaders = new HashMap<String, String>();
	/**
	 * Keeps the request from the previous call if the filter does not call the chain.
	 */
	private ServletRequest passed;

	/**
	 * Every other method returns null, and so does getHeader for a name not in the map.
	 */
	private HttpServletRequest request(String uri, Map<String, String> headers) {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getRequestURI":
						return uri;
					case "getHeader":
						return headers.get(a[0]);
					case "getRemoteAddr":
						return "127.0.0.1";
					default:
						return null;
					}
				});
	}

	private HttpServletResponse response() {
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletResponse.class }, (p, m, a) -> {
					if (m.getName().startsWith("add")) {
						// Any add method lands here with its value turned into a string; set*
						// calls are not recorded.
						responseHeaders.put((String) a[0], String.valueOf(a[1]));
					}
					return null;
				});
	}

	private HttpServletRequest filter(String uri, String... headers) throws Exception {
		Map<String, String> h = new HashMap<String, String>();
		// Headers come as name/value pairs, so an odd count throws at i + 1.
		for (int i = 0; i < headers.length; i += 2) {
			h.put(headers[i], headers[i + 1]);
		}
		HttpServletRequest req = request(uri, h);
		new CorsFilter().doFilter(req, response(), (rq, rs) -> passed = rq);
		return req;
	}

	@Test
	void vendorOriginGetsCorsHeaders() throws Exception {
		filter("/api/pCloud/device/info", "Origin", "https://app.vendor.example:8443");
		assertEquals("https://app.vendor.example", responseHeaders.get("Access-Control-Allow-Origin"));
		assertEquals("POST, GET, OPTIONS, PUT, DELETE, HEAD", responseHeaders.get("Access-Control-Allow-Methods"));

		responseHeaders.clear();
		// A host that only begins with the allowed name but ends in another domain gets no
		// Allow-Origin header.
		filter("/api/pCloud/device/info", "Origin", "https://vendor.example.attacker.test");
		assertNull(responseHeaders.get("Access-Control-Allow-Origin"));
	}

	@Test
	void peerIdIsRewritten() throws Exception {
		filter("/v1/media/sync", "PEER_ID", "LOCAL");
		// LOCAL becomes this device's id, ALL becomes an empty string, and any other value passes
		// unchanged.
		assertEquals(SignInManager.getCurrentDeviceId(), ((HttpServletRequest) passed).getHeader("PEER_ID"));

		filter("/v1/media/sync", "PEER_ID", "ALL");
		assertEquals("", ((HttpServletRequest) passed).getHeader("PEER_ID"));

		filter("/v1/media/sync", "PEER_ID", "unknown-peer");
		assertEquals("unknown-peer", ((HttpServletRequest) passed).getHeader("PEER_ID"));
	}

	@Test
	void ownPeerIdOfAnotherGroupIsMappedToThisGroup() throws Exception {
		StatusStore store = StatusStore.getInstance();
		// Two groups are logged in; the request names peerA, user1's peer in G000000001, but
		// carries the GUID of G000000002, and the filter swaps in that group's peer, peerB.
		store.login("user2", "G000000002", "peerB", new JSONObject().put("userId", "user2").put("peerId", "peerB"));
		store.login("user1", "G000000001", "peerA", new JSONObject().put("userId", "user1").put("peerId", "peerA"));
		try {
			filter("/v1/media/sync", "PEER_ID", "peerA", "GUID", "G000000002");
			assertEquals("peerB", ((HttpServletRequest) passed).getHeader("PEER_ID"));
		} finally {
			store.logoutUser("user1", "G000000001");
			store.logoutUser("user2", "G000000002");
		}
	}

	@Test
	void forwardedRequestsPassUntouched() throws Exception {
		HttpServletRequest req = filter("/api/pCloud/forward/dev1/contents/x", "PEER_ID", "ALL", "Origin",
				"https://app.vendor.example");
		// Under /api/pCloud/forward/ the very same request object goes on, and no methods header
		// is added even with an allowed Origin.
		assertSame(req, passed);
		assertFalse(responseHeaders.containsKey("Access-Control-Allow-Methods"));
	}
}
