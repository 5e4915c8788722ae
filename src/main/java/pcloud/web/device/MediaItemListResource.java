package pcloud.web.device;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import link.util.rest.ResponseBuilder;

import org.json.JSONObject;

import pcloud.media2.PlayerApi;
import pcloud.media2.RequestValidator;
import pcloud.signin.SignInManager;

/**
 * /api/pCloud/device/media/{photo/images,video/clips,music/songs}/itemList: the library items a peer's PlayerApi asks for
 * (body {"device", "items": {"view", "sort", "depth1", ...}}); a request that fails RequestValidator gets its error code.
 */
@Path("/media/{media: photo/images|video/clips|music/songs}/itemList")
public class MediaItemListResource {

	@POST
	public Response itemList(@PathParam("media") String media, String body, @Context HttpServletRequest request) {
		JSONObject requestVo = new JSONObject(body);
		String category = media.startsWith("music") ? "music" : media.startsWith("video") ? "video" : "all";
		String result = RequestValidator.validateRequest(requestVo, category);
		if (!"OK".equals(result)) {
			return ResponseBuilder.status(Status.BAD_REQUEST, new JSONObject().put("result", result), MediaType.APPLICATION_JSON).build();
		}
		JSONObject itemList = PlayerApi.buildItemListJson(SignInManager.extractGroupId(request), requestVo.getString("device"), requestVo);
		return ResponseBuilder.ok(itemList != null ? itemList : new JSONObject(), MediaType.APPLICATION_JSON).build();
	}
}
