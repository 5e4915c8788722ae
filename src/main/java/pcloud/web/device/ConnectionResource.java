/*
 * Handles device sign-in and keep-alive. POST passes the connection JSON to SignInManager.signIn
 * and answers its result as plain text. PUT keepAlive hands the body, the push notification
 * preference and the servlet objects to PeerResource, which builds the whole response.
 */
package pcloud.web.device;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import link.util.rest.ResponseBuilder;

import org.json.JSONObject;

import pcloud.device.PeerResource;
import pcloud.signin.SignInManager;

/**
 * /api/pCloud/device/connection: sign in with the connection JSON; connection/keepAlive: the status of the group's peers.
 */
@Path("connection")
public class ConnectionResource {

	@POST
	public Response signIn(String body) {
		// A body that is not a JSON object makes JSONObject throw before signIn runs.
		return ResponseBuilder.ok(SignInManager.signIn(new JSONObject(body), true), MediaType.TEXT_PLAIN).build();
	}

	@PUT
	@Path("keepAlive")
	public Response keepAlive(@QueryParam("pushNotificationPref") String pushNotificationPref, String body,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		return PeerResource.getPeerStatus(new JSONObject(body), pushNotificationPref, response, request);
	}
}
