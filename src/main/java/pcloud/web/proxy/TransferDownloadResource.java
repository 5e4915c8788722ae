/*
 * Starts a background download and returns its session id at once while the work goes on. The
 * download session is recorded first so that it exists before any work begins. A DownloadThread is
 * then made, registered under the session id before it starts, and started.
 */
package pcloud.web.proxy;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import link.util.rest.ResponseBuilder;

import org.json.JSONObject;

import pcloud.download3.DownloadThread;
import pcloud.session.NtsSessions;
import pcloud.signin.SignInManager;

/**
 * /api/pCloud/transfer/download: this device downloads a source peer's items ({"items": [{"uri", "size", "fileName"}],
 * "count"}) into the target folder, or the save folder of the tab (download sessions).
 */
@Path("/transfer/download")
public class TransferDownloadResource {

	@POST
	public Response download(@Context HttpServletRequest request, @QueryParam("currentTab") String currentTab,
			@QueryParam("controllerId") String controllerId, @QueryParam("sourceId") String sourceId, @QueryParam("targetId") String targetId,
			@QueryParam("cName") @DefaultValue("") String cName, @QueryParam("sName") @DefaultValue("") String sName,
			@QueryParam("tName") @DefaultValue("") String tName, @QueryParam("baseTargetPath") @DefaultValue("") String baseTargetPath,
			String body) {
		String groupId = SignInManager.extractGroupId(request);
		JSONObject items = new JSONObject(body);
		// The body must hold "count"; without it getInt throws before any session is created.
		String sessionId = NtsSessions.createDownloadSession(groupId, controllerId, sourceId, targetId, cName, sName, tName, 1, currentTab,
				0, 0L, items.getInt("count"), baseTargetPath);
		// The whole parsed body, items and count together, is handed to the thread.
		DownloadThread thread = new DownloadThread(items, sessionId, false, currentTab, sourceId, "", groupId, baseTargetPath);
		DownloadThread.register(sessionId, thread);
		thread.start();
		return ResponseBuilder.ok(new JSONObject().put("sessionId", sessionId), MediaType.APPLICATION_JSON).build();
	}
}
