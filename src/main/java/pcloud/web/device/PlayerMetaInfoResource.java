package pcloud.web.device;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import link.util.rest.ResponseBuilder;

import org.json.JSONObject;

import pcloud.media2.PlayerApi;
import pcloud.signin.SignInManager;

/**
 * /api/pCloud/device/player/metaInfo: the play list of this device's library items that a peer's PlayerApi asks for
 * (body {"device", "type": a MediaType name, "items": [{"id"}]}), answered as {"items": [...]} for parseForwardItems;
 * for a peer's device the request goes on to that peer, and its items come back with the URLs this device plays them from.
 */
@Path("/player/metaInfo")
public class PlayerMetaInfoResource {

	@POST
	public Response metaInfo(String body, @Context HttpServletRequest request) {
		JSONObject requestVo = new JSONObject(body);
		String device = requestVo.getString("device");
		if (!device.equals(SignInManager.getCurrentDeviceId())) {
			return ResponseBuilder.ok(new JSONObject().put("items", PlayerApi.toPlayListJson(PlayerApi.parseForwardItems(
					PlayerApi.requestMetaInfo(device, requestVo, null), device))), MediaType.APPLICATION_JSON).build();
		}
		return ResponseBuilder.ok(new JSONObject().put("items", PlayerApi.toPlayListJson(PlayerApi.resolvePlayList(
				pcloud.media.MediaType.valueOf(requestVo.getString("type")), requestVo.getString("device"),
				requestVo.getJSONArray("items"), "LOCAL", SignInManager.extractGroupId(request)))), MediaType.APPLICATION_JSON).build();
	}
}
