/*
 * Exposes the sending side of a transfer: POST either relays the request to the source device or,
 * on the source, turns the JSON selection into file paths, records a session and starts an
 * UploadThread in the background. Session records sit in SessionManager, looked up by session ID
 * and the caller's group ID, and running threads are registered in TransferForwarder under the
 * same ID. That shared registry is how DELETE stops a thread that a POST started, and how a resume
 * POST restarts sending from saved state.
 */
package pcloud.web.proxy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import link.util.rest.ResponseBuilder;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.files.FileLister;
import pcloud.media.DidlItem;
import pcloud.session.SessionManager;
import pcloud.session.check.ResumeUploadThread;
import pcloud.session.check.TransferForwarder;
import pcloud.session.check.UploadThread;
import pcloud.signin.SignInManager;
import pcloud.sync2.SharePlayLibraryManager;

/**
 * /api/pCloud/transfer/upload: the source of a device-to-device transfer sends the requested files to the target
 * (UploadThread); a controller that is not the source hands the request on to the source (TransferForwarder).
 * /api/pCloud/transfer/upload/sessions/&lt;id&gt;: the send session (GET), its resume (POST) and its pause (DELETE).
 */
@Path("/transfer/upload")
public class TransferUploadResource {
	private static Logger log = LoggerFactory.getLogger(TransferUploadResource.class);

	/**
	 * Returns 200 with the new sessionId as soon as the thread is started, not when the transfer
	 * ends; every local failure is a 500 with an empty sessionId and a result string.
	 */
	@POST
	public Response upload(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@QueryParam("currentTab") String currentTab, @QueryParam("controllerId") String controllerId,
			@QueryParam("sourceId") String sourceId, @QueryParam("targetId") String targetId,
			@QueryParam("cName") @DefaultValue("") String cName, @QueryParam("sName") @DefaultValue("") String sName,
			@QueryParam("tName") @DefaultValue("") String tName, @QueryParam("deleteAfterUpload") String deleteAfterUpload,
			@QueryParam("relay") @DefaultValue("") String relay, @QueryParam("deviceProgress") @DefaultValue("") String deviceProgress,
			@QueryParam("maxLimitCount") @DefaultValue("0") int maxLimitCount, @QueryParam("isPersonal") @DefaultValue("false") boolean isPersonal,
			@QueryParam("baseTargetPath") @DefaultValue("") String baseTargetPath, @QueryParam("postfix") @DefaultValue("") String postfix,
			String body) {
		String groupId = SignInManager.extractGroupId(request);
		String deviceId = SignInManager.getCurrentDeviceId();
		// org.json rejects an empty string, so a missing or empty body is parsed as an empty
		// object and the optInt and isNull lookups below fall back to their defaults.
		JSONObject json = new JSONObject(body == null || body.isEmpty() ? "{}" : body);
		// A null sourceId means this device is the source; any other ID is compared
		// case-insensitively, and a request naming a different device is relayed there, with
		// noOfTotalFiles read from the body (0 when absent).
		if (sourceId != null && !sourceId.equalsIgnoreCase(deviceId)) {
			return TransferForwarder.forwardUpload(currentTab, controllerId, sourceId, targetId, json.toString(), cName, sName, tName,
					deleteAfterUpload, relay, request, response, deviceProgress, maxLimitCount, isPersonal, 0, 0L,
					json.optInt("noOfTotalFiles", 0), baseTargetPath, postfix, "NULL");
		}
		// Validation runs only on the source; an empty current device ID is passed as null, and
		// any result other than exactly "OK" ends the request here with no session made.
		String result = TransferForwarder.validateTransferParams("UPLOAD", currentTab, controllerId, sourceId, targetId, groupId,
				deviceId.isEmpty() ? null : deviceId, deleteAfterUpload, json, tName);
		if (!"OK".equals(result)) {
			return ResponseBuilder.status(Status.INTERNAL_SERVER_ERROR, new JSONObject().put("sessionId", "").put("result", result),
					MediaType.APPLICATION_JSON).build();
		}
		try {
			List files = new ArrayList();
			// The FILE tab with no view key (absent or JSON null) lists filesystem entries; other
			// tabs, or FILE with a view, resolve items through the group's media library for this
			// device. Either way only path strings are kept, and their count becomes the total
			// given to the session and the thread.
			if ("FILE".equalsIgnoreCase(currentTab) && json.isNull("view")) {
				for (Object file : FileLister.buildRequestList(json)) {
					files.add(((File) file).getPath());
				}
			} else {
				for (Object item : SharePlayLibraryManager.getInstance(groupId).getContentList(deviceId, json)) {
					files.add(((DidlItem) item).getFilePath());
				}
			}
			String sessionId = SessionManager.createSessionId();
			SessionManager.createSession(sessionId, controllerId, sourceId, targetId, cName, sName, tName, 0, currentTab,
					deleteAfterUpload, groupId, 0, 0L, files.size(), baseTargetPath, postfix, "NULL");
			SessionManager.storeFileList(sessionId, files, 0, groupId);
			UploadThread thread = new UploadThread(targetId, files, sessionId, currentTab, deleteAfterUpload, cName, sName, tName,
					relay, deviceProgress, maxLimitCount, groupId, isPersonal, 0, 0L, files.size(), baseTargetPath);
			// Registering under the session ID before start is what lets pause() find and stop
			// this thread.
			TransferForwarder.addSenderThread(sessionId, thread);
			thread.start();
			return ResponseBuilder.ok(new JSONObject().put("sessionId", sessionId), MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any exception while listing, recording or starting gives this fixed result code in
			// place of the validation string.
			return ResponseBuilder.status(Status.INTERNAL_SERVER_ERROR, new JSONObject().put("sessionId", "").put("result", "-60A320"),
					MediaType.APPLICATION_JSON).build();
		}
	}

	@GET
	@Path("/sessions/{id}")
	public Response getSession(@Context HttpServletRequest request, @PathParam("id") String sessionId) {
		// An unknown ID in the caller's group gives a 404 with no body.
		JSONObject session = SessionManager.getSession(sessionId, true, SignInManager.extractGroupId(request));
		if (session == null) {
			return Response.status(Status.NOT_FOUND).build();
		}
		return ResponseBuilder.ok(session, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Restarts a paused send. A request naming another source is relayed there; locally, both the
	 * session and its saved resume state must exist, else 404. The thread's target comes from the
	 * session's targetId, and a missing deleteAfterUpload is read as "NO". The reply is the
	 * session as read before the thread starts.
	 */
	@POST
	@Path("/sessions/{id}")
	public Response resume(@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("id") String sessionId,
			@QueryParam("sourceId") String sourceId, @QueryParam("relay") @DefaultValue("") String relay,
			@QueryParam("deviceProgress") @DefaultValue("") String deviceProgress, @QueryParam("maxLimitCount") @DefaultValue("0") int maxLimitCount) {
		String groupId = SignInManager.extractGroupId(request);
		if (sourceId != null && !sourceId.equalsIgnoreCase(SignInManager.getCurrentDeviceId())) {
			return TransferForwarder.forwardResume(sessionId, sourceId, relay, request, response, deviceProgress, maxLimitCount);
		}
		JSONObject session = SessionManager.getSession(sessionId, true, groupId);
		JSONObject resumeInfo = TransferForwarder.getSaveSession(sessionId, relay, groupId);
		if (session == null || resumeInfo == null) {
			return Response.status(Status.NOT_FOUND).build();
		}
		ResumeUploadThread thread = new ResumeUploadThread(sessionId, relay, session.getString("targetId"),
				session.optString("deleteAfterUpload", "NO"), resumeInfo, deviceProgress, maxLimitCount, groupId);
		TransferForwarder.addResumeThread(sessionId, thread);
		thread.start();
		return ResponseBuilder.ok(session, MediaType.APPLICATION_JSON).build();
	}

	@DELETE
	@Path("/sessions/{id}")
	public Response pause(@Context HttpServletRequest request, @PathParam("id") String sessionId) {
		String groupId = SignInManager.extractGroupId(request);
		// Both registries are checked because the session may be sending through its first thread,
		// a resumed one, or both. Each thread found is unregistered and stopped even if
		// pauseUpload then reports no such session and the reply is a 404.
		UploadThread sender = TransferForwarder.removeSenderThread(sessionId);
		if (sender != null) {
			sender.stopTransfer();
		}
		ResumeUploadThread resumer = TransferForwarder.removeResumeThread(sessionId);
		if (resumer != null) {
			resumer.stopTransfer();
		}
		if (!TransferForwarder.pauseUpload(sessionId, true, groupId)) {
			return Response.status(Status.NOT_FOUND).build();
		}
		// The reply is the session as read after pausing.
		return ResponseBuilder.ok(SessionManager.getSession(sessionId, true, groupId), MediaType.APPLICATION_JSON).build();
	}
}
