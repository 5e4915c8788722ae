/*
 * Creates Apache HttpClient instances with a 30-second connect timeout and a 60-second read
 * timeout, through a single factory made on first use. When orbitshare.outsideHost is set, each
 * client gets a route planner that sends requests for host names to that address. It also gets an
 * interceptor that keeps the original name in the Host header. Other targets follow the client's
 * previous planner.
 */
package link.util.system;

import java.net.URI;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

// makes the HTTP clients through which the program reaches outside hosts
public class HttpClientFactory {
	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int SOCKET_TIMEOUT_MS = 60000;

	private static HttpClientFactory instance = null;

	private HttpClientFactory() {
	}

	// setting orbitshare.outsideHost (for example http://127.0.0.1:8089): requests to named outside hosts go
	// there instead, with the same path and query and the original host name in the Host header

	static boolean isNamedOutsideHost(String host) {
		if (host == null || host.isEmpty() || host.equalsIgnoreCase("localhost")) {
			return false;
		}
		return !host.matches("[0-9.]+") && host.indexOf(':') < 0;
	}

	private static DefaultHttpClient sendOutsideHostsToStandIn(DefaultHttpClient client) {
		String outsideHost = System.getProperty("orbitshare.outsideHost", "");
		if (outsideHost.isEmpty()) {
			return client;
		}
		final HttpHost standIn = HttpHost.create(outsideHost);
		// The previous planner is captured so that targets which are not redirected keep the
		// client's usual routing.
		final HttpRoutePlanner planner = client.getRoutePlanner();
		client.setRoutePlanner(new HttpRoutePlanner() {
			public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
				if (isNamedOutsideHost(target.getHostName())) {
					return new HttpRoute(standIn);
				}
				return planner.determineRoute(target, request, context);
			}
		});
		// Index 0 places this interceptor first. The request the client sends may be a wrapper
		// around a rewritten URI, so the host name is taken from the original request.
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context) {
				HttpRequest original = request instanceof RequestWrapper ? ((RequestWrapper) request).getOriginal() : request;
				if (original instanceof HttpUriRequest) {
					URI uri = ((HttpUriRequest) original).getURI();
					if (isNamedOutsideHost(uri.getHost())) {
						request.setHeader("Host", uri.getHost());
					}
				}
			}
		}, 0);
		return client;
	}

	/**
	 * Synchronized so that concurrent first calls create only one factory.
	 */
	public static synchronized HttpClientFactory getInstance() {
		if (instance == null) {
			instance = new HttpClientFactory();
		}
		return instance;
	}

	/**
	 * Each call builds a new client, and clients share only these timeout settings.
	 */
	public DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
		return sendOutsideHostsToStandIn(new DefaultHttpClient(params));
	}
}
