package pcloud.net.http.client;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;

import pcloud.conn.SecLibManager;

/**
 * HTTP client for the API of a peer device (another instance of this program in the same group).
 * The peer is reached at the local address that the group's peer list gives for it, on its public port;
 * the group travels as the GUID parameter that the peer reads in SignInManager.extractGroupId.
 */
public class ApiClient extends DefaultHttpClient {
	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int SOCKET_TIMEOUT_MS = 60000;

	public ApiClient() {
		super();
		getConnectionManager().getSchemeRegistry().register(new Scheme("ntcl", getPeerPort(), PlainSocketFactory.getSocketFactory()));
		HttpConnectionParams.setConnectionTimeout(getParams(), CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(getParams(), SOCKET_TIMEOUT_MS);
	}

	public void initialize() {
		setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
		HttpConnectionParams.setConnectionTimeout(getParams(), CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(getParams(), SOCKET_TIMEOUT_MS);
	}

	// the public port of a peer's web server
	static int getPeerPort() {
		return Integer.getInteger("orbitshare.peer.port", 16720);
	}

	/**
	 * URL of an API path on a peer. port is the peer's port inside the relay (":8080" or "");
	 * on a direct connection the peer's public port is used instead.
	 */
	public static String buildUrl(String deviceId, String groupId, String port, String path) {
		String host = null;
		try {
			host = SecLibManager.getInstance().resolveAddress(deviceId);
		} catch (Throwable e) {
			host = null;
		}
		if (host == null || host.isEmpty()) {
			host = deviceId;
		}
		StringBuilder url = new StringBuilder("http://").append(host).append(':').append(getPeerPort());
		String p = path == null ? "/" : path;
		url.append(p.startsWith("/") ? "" : "/").append(p);
		if (groupId != null && !groupId.isEmpty()) {
			url.append(p.indexOf('?') < 0 ? '?' : '&').append("GUID=").append(groupId);
		}
		return url.toString();
	}
}
