/*
 * Checks that, with the orbitshare.outsideHost property set, clients from HttpClientFactory send
 * requests for named outside hosts to that address, while requests to a numeric address go
 * straight there. A local HttpServer answers each request with its Host header and request URI, so
 * the body shows where a request arrived and which host it named.
 */
package link.util.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class OutsideHostRoutingTest {

	private static String get(String url) throws Exception {
		return EntityUtils.toString(HttpClientFactory.getInstance().createHttpClient().execute(new HttpGet(url)).getEntity());
	}

	@Test
	void namedOutsideHostsGoToTheStandInWhileAddressesStayDirect() throws Exception {
		// Port 0 lets the system choose a free port, read back after start.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestHeaders().getFirst("Host") + " " + exchange.getRequestURI())
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		int port = server.getAddress().getPort();
		// Set before get creates its client and cleared in finally, so later tests run without the
		// redirection.
		System.setProperty("orbitshare.outsideHost", "http://127.0.0.1:" + port);
		try {
			// The https URL for a named host arrives at the local plain-HTTP server with its host
			// name kept in Host and its path and query unchanged.
			assertEquals("api.box.com /2.0/folders/0?fields=name", get("https://api.box.com/2.0/folders/0?fields=name"));
			// A numeric-address request reaches the same server directly, so Host holds that
			// address and port.
			assertEquals("127.0.0.1:" + port + " /peer", get("http://127.0.0.1:" + port + "/peer"));
		} finally {
			System.clearProperty("orbitshare.outsideHost");
			server.stop(0);
		}
	}
}
