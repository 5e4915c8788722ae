package pcloud.net.http.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import pcloud.ntcl.NtclTransport;

/**
 * HTTP client for the API of a peer device (another instance of this program in the same group).
 * A peer URL is ntcl://&lt;deviceId&gt;.&lt;groupId&gt;[:8080]/path: its connection is a SecLib peer connection
 * ({@link NtclTransport}), which the peer's NTCL connector serves with the group id it was opened in.
 * Plain http URLs (a peer's LAN address) are sent as usual.
 */
public class ApiClient extends DefaultHttpClient {
	public static final String SCHEME = "ntcl";
	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int SOCKET_TIMEOUT_MS = 60000;

	public ApiClient() {
		super();
		HttpConnectionParams.setConnectionTimeout(getParams(), CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(getParams(), SOCKET_TIMEOUT_MS);
	}

	public void initialize() {
		setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
		HttpConnectionParams.setConnectionTimeout(getParams(), CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(getParams(), SOCKET_TIMEOUT_MS);
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = SchemeRegistryFactory.createDefault();
		registry.register(new Scheme(SCHEME, 80, PlainSocketFactory.getSocketFactory()));
		return new BasicClientConnectionManager(registry) {
			@Override
			protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schemes) {
				return new PeerConnectionOperator(schemes);
			}
		};
	}

	// opens ntcl:// hosts ("deviceId.groupId") as peer connections, without a name look-up
	private static class PeerConnectionOperator extends DefaultClientConnectionOperator {
		PeerConnectionOperator(SchemeRegistry schemes) {
			super(schemes);
		}

		@Override
		public void openConnection(OperatedClientConnection conn, HttpHost target, InetAddress local,
				HttpContext context, HttpParams params) throws IOException {
			if (!SCHEME.equalsIgnoreCase(target.getSchemeName())) {
				super.openConnection(conn, target, local, context, params);
				return;
			}
			int port = schemeRegistry.getScheme(target).resolvePort(target.getPort());
			Socket sock = new NtclTransport();
			conn.opening(sock, target);
			sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			sock.connect(InetSocketAddress.createUnresolved(target.getHostName(), port),
					HttpConnectionParams.getConnectionTimeout(params));
			conn.openCompleted(false, params);
		}
	}

	/**
	 * URL of an API path on a peer. port is ":8080" (the peer's proxy port, which also allows a relayed connection)
	 * or "".
	 */
	public static String buildUrl(String deviceId, String groupId, String port, String path) {
		StringBuilder url = new StringBuilder(SCHEME).append("://").append(deviceId).append('.').append(groupId);
		if (port != null && port.startsWith(":")) {
			url.append(port);
		}
		String p = path == null ? "/" : path;
		url.append(p.startsWith("/") ? "" : "/").append(p);
		return url.toString();
	}
}
