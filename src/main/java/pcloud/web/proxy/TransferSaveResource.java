/*
 * Receives the files of a send session and records its progress in the save session kept by
 * SessionManager. On the first call save creates the session, then parses the multipart body and
 * writes each file part to the save folder. It counts each written file in indexOfFile, then marks
 * the session STOPPED or COMPLETED and queues it by id to be written. getSession reports a session
 * by id and deleteSession removes it.
 */
package pcloud.web.proxy;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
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

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.upnp.DeviceXmlParser;
import pcloud.session.SessionManager;
import pcloud.signin.SignInManager;
import pcloud.upload.ResumableFileItem;
import pcloud.upload.ServletUploadParser;

/**
 * /api/pCloud/transfer/save: the target of a device-to-device transfer receives the files of a send session
 * (a multipart body that continues a cut-off file when it is sent again) into the save folder;
 * /api/pCloud/transfer/save/sessions/&lt;id&gt;: the save session with the size really received (GET), its removal (DELETE).
 */
@Path("/transfer/save")
public class TransferSaveResource {
	private static Logger log = LoggerFactory.getLogger(TransferSaveResource.class);

	@POST
	public Response save(@Context HttpServletRequest request, @QueryParam("sessionId") String sessionId,
			@QueryParam("files") @DefaultValue("0") int files, @QueryParam("currentTab") String currentTab,
			@QueryParam("cName") @DefaultValue("") String cName, @QueryParam("sName") @DefaultValue("") String sName,
			@QueryParam("tName") @DefaultValue("") String tName, @QueryParam("noOfSkippedFiles") @DefaultValue("0") int noOfSkippedFiles,
			@QueryParam("skippedBytes") @DefaultValue("0") long skippedBytes, @QueryParam("baseTargetPath") @DefaultValue("") String baseTargetPath) {
		String groupId = SignInManager.extractGroupId(request);
		// The first request creates the session with this device as target and the counts from the
		// query; a resent request finds the existing one and keeps its indexOfFile.
		if (SessionManager.getSession(sessionId, false, groupId) == null) {
			SessionManager.createSession(sessionId, "", "", SignInManager.getCurrentDeviceId(), cName, sName, tName, 2, currentTab, "NO",
					groupId, noOfSkippedFiles, skippedBytes, files, baseTargetPath, "", "NULL");
		}
		JSONObject session = SessionManager.getSession(sessionId, false, groupId);
		// indexOfFile counts files received across requests, so a resent request continues from
		// the last stored count.
		int indexOfFile = session.optInt("indexOfFile", 0);
		// An empty baseTargetPath falls back to the save folder of the tab.
		String folder = baseTargetPath.isEmpty() ? SignInManager.getSaveFolder(currentTab, groupId) : baseTargetPath;
		List items = new ServletUploadParser(new DiskFileItemFactory()).parseRequest(request, sessionId, groupId);
		try {
			for (Object item : items) {
				// Only file parts are written, and any other multipart field is skipped.
				if (item instanceof ResumableFileItem) {
					ResumableFileItem file = (ResumableFileItem) item;
					// Only the last name part of the sent file name is kept, so a name with
					// folders still lands directly in the save folder; makeSafeFile then picks the
					// final file.
					file.write(DeviceXmlParser.makeSafeFile(folder + File.separator + new File(file.getName()).getName()));
					indexOfFile++;
				}
			}
			session.put("indexOfFile", indexOfFile);
			session.put("currentBytesSent", 0);
			// Fewer files than noOfTotalFiles means the sender was cut off. For example, 3 of 5
			// received gives indexOfFile 3, STOPPED and a 400 carrying the session, so the sender
			// knows where to resume.
			if (indexOfFile < session.getInt("noOfTotalFiles")) {
				session.put("status", "STOPPED").put("stopReason", "NETWORK");
				SessionManager.queueSaveSessionWrite(sessionId, groupId);
				return ResponseBuilder.status(Status.BAD_REQUEST, session, MediaType.APPLICATION_JSON).build();
			}
			// On completion the sent total is set to the full size and the remaining time to zero.
			session.put("totalBytesSent", session.get("totalBytes")).put("status", "COMPLETED").put("remainingTime", 0);
			SessionManager.queueSaveSessionWrite(sessionId, groupId);
			return ResponseBuilder.ok(session, MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// A failure while parsing or writing stops the session with FILEOPERATION and answers
			// 500 with an error code instead of the session.
			session.put("status", "STOPPED").put("stopReason", "FILEOPERATION");
			SessionManager.queueSaveSessionWrite(sessionId, groupId);
			return ResponseBuilder.status(Status.INTERNAL_SERVER_ERROR, new JSONObject().put("result", "-70A3105"), MediaType.APPLICATION_JSON).build();
		}
	}

	@GET
	@Path("/sessions/{id}")
	public Response getSession(@Context HttpServletRequest request, @PathParam("id") String sessionId,
			@QueryParam("realSize") @DefaultValue("FALSE") String realSize, @QueryParam("forceStop") @DefaultValue("FALSE") String forceStop) {
		try {
			// realSize and forceStop are passed as their strings, and a null session gives 404.
			JSONObject session = SessionManager.getResumableSession(sessionId, realSize, forceStop, SignInManager.extractGroupId(request));
			if (session == null) {
				return Response.status(Status.NOT_FOUND).build();
			}
			return ResponseBuilder.ok(session, MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	@DELETE
	@Path("/sessions/{id}")
	public Response deleteSession(@Context HttpServletRequest request, @PathParam("id") String sessionId) {
		String groupId = SignInManager.extractGroupId(request);
		// An unknown id gives 404; a known one is removed as a non-upload session, the same flag
		// used to look it up.
		if (SessionManager.getSession(sessionId, false, groupId) == null) {
			return Response.status(Status.NOT_FOUND).build();
		}
		SessionManager.deleteSessionFile(sessionId, false, groupId);
		return Response.ok().build();
	}
}
