package pcloud.web.proxy;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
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

import pcloud.signin.SignInManager;
import pcloud.transfer.ExternalGatewayService;

/**
 * /api/pCloud/externalService: transfers with the cloud storages through the storage gateway (ExternalGatewayService):
 * upload and download (body: the request JSON with SPName, UserID, CurrentTab, token, Files|Contents), the resume of a
 * stopped one (sessions/&lt;id&gt;), and play (download one file and hand it to the tray agent).
 * Clients that name themselves in X-Source (HomeSync, SamsungLink) get the locations from the storage's own client.
 */
@Path("/externalService")
public class ExternalServiceResource {

	@POST
	@Path("{command: upload|download}")
	public Response transfer(@Context HttpServletRequest request, @PathParam("command") String command,
			@QueryParam("deleteAfterUpload") @DefaultValue("NO") String deleteAfterUpload, String body) throws Exception {
		String[] result = ExternalGatewayService.startTransfer(SignInManager.extractGroupId(request), command.equals("upload") ? "Upload" : "Download",
				new JSONObject(body == null || body.isEmpty() ? "{}" : body), deleteAfterUpload, isStorageClient(request));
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

	@POST
	@Path("play")
	public Response play(@Context HttpServletRequest request, String body) {
		return result(ExternalGatewayService.startDownloadAndPlay(SignInManager.extractGroupId(request),
				new JSONObject(body == null || body.isEmpty() ? "{}" : body), isStorageClient(request)));
	}

	private static Response result(String result) {
		return ResponseBuilder.status(result.equals("OK") ? Status.OK : Status.INTERNAL_SERVER_ERROR, new JSONObject().put("result", result),
				MediaType.APPLICATION_JSON).build();
	}

	private static boolean isStorageClient(HttpServletRequest request) {
		String xSource = request.getHeader("X-Source");
		return xSource != null && (xSource.equals("HomeSync") || xSource.equals("SamsungLink"));
	}
}
