/*
 * Starts a download-and-action session for the request's group through ExternalGatewayService and
 * reports its result string as {"result": ...}. The status is 200 only when that string is "OK",
 * and 500 otherwise.
 */
package pcloud.web.device;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import link.util.rest.ResponseBuilder;

import org.json.JSONObject;

import pcloud.signin.SignInManager;
import pcloud.transfer.ExternalGatewayService;

/**
 * /api/pCloud/device/downloadAndAction: the request's cloud Files are downloaded into the download folder and handed
 * to the tray agent for their action (download-and-action sessions).
 */
@Path("/downloadAndAction")
public class DownloadAndActionResource {

	@POST
	public Response downloadAndAction(@Context HttpServletRequest request, String body) {
		String xSource = request.getHeader("X-Source");
		// A null or empty body is read as {}. The flag is true only when the X-Source header
		// exactly matches one of the two values tested here, compared case-sensitively.
		String result = ExternalGatewayService.startDownloadAndPlay(SignInManager.extractGroupId(request),
				new JSONObject(body == null || body.isEmpty() ? "{}" : body),
				xSource != null && (xSource.equals("HomeSync") || xSource.equals("SamsungLink")));
		return ResponseBuilder.status(result.equals("OK") ? Status.OK : Status.INTERNAL_SERVER_ERROR, new JSONObject().put("result", result),
				MediaType.APPLICATION_JSON).build();
	}
}
