/*
 * Lists and removes the group's transfer sessions through SessionManager, and the transfer history
 * through TransferSessionLog. Session calls are scoped by the group taken from the request, while
 * history calls pass no group. Each handler returns the manager's JSON as it comes, or a small
 * object with a count.
 */
package pcloud.web.proxy;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import link.util.rest.ResponseBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.session.SessionManager;
import pcloud.signin.SignInManager;
import pcloud.transfer.log.TransferSessionLog;

/**
 * /api/pCloud/sessions: the transfer sessions of the group (list, count of running ones, delete)
 * and the transfer history (list, delete).
 */
@Path("/sessions")
public class SessionsResource {

	@GET
	public Response list(@Context HttpServletRequest request, @QueryParam("status") String status,
			@QueryParam("controllerId") String controllerId, @QueryParam("order") String order) {
		String groupId = SignInManager.extractGroupId(request);
		// Without an order parameter the unsorted list is used; status and controllerId pass
		// through as filters and are null when absent.
		JSONObject sessions = order == null ? SessionManager.listSessions(status, controllerId, groupId)
				: SessionManager.listSortedSessions(status, controllerId, groupId, order);
		return ResponseBuilder.ok(sessions, MediaType.APPLICATION_JSON).build();
	}

	@GET
	@Path("/totalSessions")
	public Response totalSessions(@Context HttpServletRequest request) {
		int total = SessionManager.countTransmitSessions(SignInManager.extractGroupId(request));
		return ResponseBuilder.ok(new JSONObject().put("totalSessions", total), MediaType.APPLICATION_JSON).build();
	}

	@DELETE
	@Path("/{id}")
	public Response delete(@Context HttpServletRequest request, @PathParam("id") String sessionId) {
		String groupId = SignInManager.extractGroupId(request);
		// The id is first looked up as an upload session and deleted as one if found, otherwise as
		// a download session. An unknown id still gets 200.
		boolean isUpload = SessionManager.getSession(sessionId, true, groupId) != null;
		SessionManager.deleteSessionFile(sessionId, isUpload, groupId);
		return Response.ok().build();
	}

	@GET
	@Path("/history")
	public Response history(@QueryParam("sort") @DefaultValue("") String sort, @QueryParam("direction") String direction,
			@QueryParam("count") @DefaultValue("20") int count) {
		// count defaults to 20, while an empty sort and a null direction pass through unchanged.
		return ResponseBuilder.ok(TransferSessionLog.listSessions(sort, direction, count), MediaType.APPLICATION_JSON).build();
	}

	@DELETE
	@Path("/history")
	public Response deleteHistory(@QueryParam("status") @DefaultValue("") String status, @QueryParam("ids") String ids) {
		// Without ids, deletion goes by status, which defaults to empty; with ids, status is
		// ignored and the text must parse as a JSON array such as ["a","b"], or the call fails.
		int count = ids == null ? TransferSessionLog.deleteSessions(status) : TransferSessionLog.deleteSessionIds(new JSONArray(ids));
		return ResponseBuilder.ok(new JSONObject().put("deleted", count), MediaType.APPLICATION_JSON).build();
	}
}
