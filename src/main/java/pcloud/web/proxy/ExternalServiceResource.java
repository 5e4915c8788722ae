/*
 * Relays cloud storage transfers to ExternalGatewayService and ProxyHandler for the caller's
 * group. upload and download start a session and return its id, and resume restarts one by id.
 * play builds a download TransferRequest from the query and streams it through ProxyHandler.
 * Gateway outcomes are strings where "OK" means success; the result helper turns one into a
 * {"result"} body with 200 or 500.
 */
package pcloud.web.proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import link.util.rest.ResponseBuilder;
import link.util.system.MimeTypes;

import org.json.JSONObject;

import pcloud.signin.SignInManager;
import pcloud.transfer.ExternalGatewayService;
import pcloud.transfer.ProxyHandler;
import pcloud.transfer.TransferRequest;

/**
 * /api/pCloud/externalService: transfers with the cloud storages through the storage gateway (ExternalGatewayService):
 * upload and download (body: the request JSON with SPName, UserID, CurrentTab, token, Files|Contents), the resume of a
 * stopped one (sessions/&lt;id&gt;), and play: the file ID of the storage SPName streamed to the client through ProxyHandler
 * (HEAD: the type of its Name and its Size).
 * Clients that name themselves in X-Source (HomeSync, SamsungLink) get the locations from the storage's own client.
 */
@Path("/externalService")
public class ExternalServiceResource {

	@POST
	@Path("{command: upload|download}")
	public Response transfer(@Context HttpServletRequest request, @PathParam("command") String command,
			@QueryParam("deleteAfterUpload") @DefaultValue("NO") String deleteAfterUpload, String body) throws Exception {
		// The path value becomes the capitalised action name, and an empty or missing body is sent
		// as an empty JSON object.
		String[] result = ExternalGatewayService.startTransfer(SignInManager.extractGroupId(request), command.equals("upload") ? "Upload" : "Download",
				new JSONObject(body == null || body.isEmpty() ? "{}" : body), deleteAfterUpload, isStorageClient(request));
		// result[0] is the outcome; result[1], the session id, is read only on success.
		if (!result[0].equals("OK")) {
			return ResponseBuilder.status(Status.INTERNAL_SERVER_ERROR, new JSONObject().put("sessionId", "").put("result", result[0]),
					MediaType.APPLICATION_JSON).build();
		}
		return ResponseBuilder.ok(new JSONObject().put("sessionId", result[1]), MediaType.APPLICATION_JSON).build();
	}

	@POST
	@Path("sessions/{id}")
	public Response resume(@Context HttpServletRequest request, @PathParam("id") String sessionId) {
		return result(ExternalGatewayService.resumeTransfer(SignInManager.extractGroupId(request), sessionId, isStorageClient(request)));
	}

	@GET
	@Path("play")
	public Response play(@Context HttpServletRequest request, @Context HttpServletResponse response, @QueryParam("SPName") String provider,
			@QueryParam("ID") String fileId, @QueryParam("Name") @DefaultValue("") String name, @QueryParam("token") @DefaultValue("") String token,
			@QueryParam("authType") @DefaultValue("") String authType) {
		String groupId = SignInManager.extractGroupId(request);
		TransferRequest transferRequest = new TransferRequest(groupId);
		transferRequest.setAction("Download");
		transferRequest.setProvider(provider);
		transferRequest.setUserId(SignInManager.getUserIdByGroup(groupId));
		// The file ID goes in the file name field, and the token and auth type go in the title and
		// subtitle fields.
		transferRequest.setFileName(fileId);
		transferRequest.setTitle(token);
		transferRequest.setSubtitle(authType);
		// The content type is taken from the Name parameter's extension; an empty name is passed
		// to MimeTypes as it is.
		String result = ProxyHandler.serve(request, response, MimeTypes.fromPath(name), transferRequest, false);
		// Once streaming has begun, the response is committed and a JSON error can no longer
		// replace it, so null is returned and whatever was written stands.
		if (!result.equals("OK") && !response.isCommitted()) {
			return result(result);
		}
		return null;
	}

	@HEAD
	@Path("play")
	public Response playHead(@Context HttpServletRequest request, @Context HttpServletResponse response, @QueryParam("Name") @DefaultValue("") String name,
			@QueryParam("Size") @DefaultValue("0") String size) {
		// The headers are built from the Name and Size parameters, and the boolean result picks
		// 200 or 500.
		boolean done = ProxyHandler.performHeadResponse2(request, response, MimeTypes.fromPath(name), size);
		return Response.status(done ? Status.OK : Status.INTERNAL_SERVER_ERROR).build();
	}

	/**
	 * Even an "OK" string is sent as a body, {"result": "OK"}, with 200.
	 */
	private static Response result(String result) {
		return ResponseBuilder.status(result.equals("OK") ? Status.OK : Status.INTERNAL_SERVER_ERROR, new JSONObject().put("result", result),
				MediaType.APPLICATION_JSON).build();
	}

	private static boolean isStorageClient(HttpServletRequest request) {
		String xSource = request.getHeader("X-Source");
		// Only the two exact, case-sensitive values match; any other value or a missing header
		// gives false.
		return xSource != null && (xSource.equals("HomeSync") || xSource.equals("SamsungLink"));
	}
}
