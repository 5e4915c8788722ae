/*
 * Proxies any HTTP method under forward/<deviceId>/ to the named device and relays the reply. Each
 * verb method hands a fresh Apache HttpClient request to forward. forward builds the target URL,
 * copies the incoming headers, attaches the body for POST and PUT, and returns the peer's status,
 * headers and body. A new ApiClient is created per call, and its connection manager is shut down
 * on every path: at once on error or when there is no body, otherwise after the body has been
 * streamed.
 */
package pcloud.web.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.net.http.client.ApiClient;
import pcloud.signin.SignInManager;

/**
 * /api/pCloud/forward/&lt;deviceId&gt;/&lt;path&gt;: the request sent on to that peer (this PC's own id: to its local
 * server) over an {@link ApiClient}, and the peer's answer streamed back. Headers pass unchanged, so the PEER_ID
 * header reaches the peer's CorsFilter, which rewrites it there.
 */
@Path("/forward/{deviceId}/{path: .*}")
public class ForwardResource {
	private static Logger logger = LoggerFactory.getLogger(ForwardResource.class);

	/**
	 * Injected per request, so forward can read the query string, headers and content length of
	 * the incoming call.
	 */
	@Context
	private HttpServletRequest request;

	@GET
	public Response get(@PathParam("deviceId") String deviceId, @Encoded @PathParam("path") String path) {
		return forward(deviceId, path, new HttpGet(), null);
	}

	@POST
	public Response post(@PathParam("deviceId") String deviceId, @Encoded @PathParam("path") String path, InputStream body) {
		return forward(deviceId, path, new HttpPost(), body);
	}

	@PUT
	public Response put(@PathParam("deviceId") String deviceId, @Encoded @PathParam("path") String path, InputStream body) {
		return forward(deviceId, path, new HttpPut(), body);
	}

	@HEAD
	public Response head(@PathParam("deviceId") String deviceId, @Encoded @PathParam("path") String path) {
		return forward(deviceId, path, new HttpHead(), null);
	}

	@DELETE
	public Response delete(@PathParam("deviceId") String deviceId, @Encoded @PathParam("path") String path) {
		return forward(deviceId, path, new HttpDelete(), null);
	}

	private Response forward(String deviceId, String path, HttpRequestBase peerRequest, InputStream body) {
		// The query string is copied raw; for example, path "a/b" with query "x=1" gives
		// "/a/b?x=1".
		String target = "/" + path + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
		// This PC's own id goes to the local server on the loopback address, and any other id gets
		// a URL built by ApiClient for the group with port 8080.
		String url = deviceId.equals(SignInManager.getCurrentDeviceId()) ? "http://127.0.0.1:16716" + target
				: ApiClient.buildUrl(deviceId, SignInManager.extractGroupId(request), ":8080", target);
		final ApiClient client = new ApiClient();
		client.initialize();
		try {
			peerRequest.setURI(URI.create(url));
			Enumeration names = request.getHeaderNames();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				// Host is dropped so the client sets it for the new target; hop headers belong to
				// one connection, and the length is set from the entity.
				if (!isHopHeader(name) && !name.equalsIgnoreCase("Host")) {
					peerRequest.addHeader(name, request.getHeader(name));
				}
			}
			if (body != null) {
				((HttpEntityEnclosingRequestBase) peerRequest).setEntity(new InputStreamEntity(body, request.getContentLength()));
			}
			HttpResponse peerResponse = client.execute(peerRequest);
			Response.ResponseBuilder answer = Response.status(peerResponse.getStatusLine().getStatusCode());
			for (Header header : peerResponse.getAllHeaders()) {
				// Content-Length is the one hop header passed back, so the caller still learns the
				// body size.
				if (!isHopHeader(header.getName()) || header.getName().equalsIgnoreCase("Content-Length")) {
					answer.header(header.getName(), header.getValue());
				}
			}
			final HttpEntity entity = peerResponse.getEntity();
			// With no entity, as in a HEAD reply, the connection is released at once.
			if (entity == null) {
				client.getConnectionManager().shutdown();
				return answer.build();
			}
			// The body is copied only when the container writes the response, so the client must
			// stay open until then; the finally shuts it down even if the copy fails.
			return answer.entity(new StreamingOutput() {
				public void write(OutputStream output) throws IOException {
					try {
						entity.writeTo(output);
					} finally {
						client.getConnectionManager().shutdown();
					}
				}
			}).build();
		} catch (Exception e) {
			// Any failure to build the URI, connect or send becomes 503 with no body.
			logger.error("forward to " + url + " failed: " + e.getMessage(), e);
			client.getConnectionManager().shutdown();
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
		}
	}

	private static boolean isHopHeader(String name) {
		return name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Transfer-Encoding")
				|| name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Keep-Alive");
	}
}
