/*
 * Lets peers list and delete the library items of one media category, chosen by the media path
 * segment. Both endpoints parse the body as JSON and check it with validate first, and a failed
 * check ends the call with validate's 400 response. Listing is handed to PlayerApi for the
 * caller's group. Delete branches three ways: this PC, a cloud provider, or another peer.
 */
package pcloud.web.device;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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

import pcloud.media.DidlItem;
import pcloud.media2.PlayerApi;
import pcloud.media2.RequestValidator;
import pcloud.signin.SignInManager;
import pcloud.sync.CloudProvider;
import pcloud.sync2.SharePlayLibraryManager;

/**
 * /api/pCloud/device/media/{photo/images,video/clips,music/songs}/itemList: the library items a peer's PlayerApi asks for
 * (body {"device", "items": {"view", "sort", "depth1", ...}}); a request that fails RequestValidator gets its error code.
 * .../delete with the same body: the selected items of this PC go to the trash (deleteFiles), those of a cloud storage
 * are deleted there (deleteStorageSyncFiles), a peer gets this request (deleteDeviceSyncFiles).
 */
@Path("/media/{media: photo/images|video/clips|music/songs}")
public class MediaItemListResource {

	@POST
	@Path("itemList")
	public Response itemList(@PathParam("media") String media, String body, @Context HttpServletRequest request) {
		JSONObject requestVo = new JSONObject(body);
		// validate returns null for a request that passes; any other value is the finished error
		// response.
		Response invalid = validate(media, requestVo);
		if (invalid != null) {
			return invalid;
		}
		JSONObject itemList = PlayerApi.buildItemListJson(SignInManager.extractGroupId(request), requestVo.getString("device"), requestVo);
		// When PlayerApi returns a null item list, the answer is an empty JSON object rather than
		// a null body.
		return ResponseBuilder.ok(itemList != null ? itemList : new JSONObject(), MediaType.APPLICATION_JSON).build();
	}

	@POST
	@Path("delete")
	public Response delete(@PathParam("media") String media, String body, @Context HttpServletRequest request) throws Exception {
		JSONObject requestVo = new JSONObject(body);
		Response invalid = validate(media, requestVo);
		if (invalid != null) {
			return invalid;
		}
		String device = requestVo.getString("device");
		// Maps the path to the library's view name: music/songs gives SONG, video/clips gives
		// CLIP, and photo/images falls through to IMAGE.
		String view = media.startsWith("music") ? "SONG" : media.startsWith("video") ? "CLIP" : "IMAGE";
		SharePlayLibraryManager library = SharePlayLibraryManager.getInstance(SignInManager.extractGroupId(request));
		JSONObject result;
		// Only this PC's own files are deleted here directly, and the items are resolved from the
		// same request body through getContentList.
		if (device.equals(SignInManager.getCurrentDeviceId())) {
			List<File> files = new ArrayList<File>();
			for (Object item : library.getContentList(device, requestVo)) {
				files.add(new File(((DidlItem) item).getFilePath()));
			}
			// deleteFiles returns the files it could not delete, so an empty list means each file
			// was deleted.
			List undeleted = library.deleteFiles(files, true);
			// If files remain, the result carries the error code, the name of the first one and
			// their count; for example, two failures out of five give numOfUndeleted 2.
			result = new JSONObject().put("result", undeleted.isEmpty() ? "OK" : "-705321")
					.put("fileName", undeleted.isEmpty() ? "" : ((File) undeleted.get(0)).getName()).put("numOfUndeleted", undeleted.size());
		} else if (CloudProvider.isProvider(device)) {
			result = library.deleteStorageSyncFiles(device, requestVo, view);
		} else {
			result = library.deleteDeviceSyncFiles(device, requestVo, request.getRequestURI(), view);
		}
		return ResponseBuilder.ok(result, MediaType.APPLICATION_JSON).build();
	}

	private static Response validate(String media, JSONObject requestVo) {
		// The category for RequestValidator is not the view name: photo/images is checked as
		// "all".
		String category = media.startsWith("music") ? "music" : media.startsWith("video") ? "video" : "all";
		String result = RequestValidator.validateRequest(requestVo, category);
		// Any result other than "OK" is returned as {"result": ...} with status 400.
		return "OK".equals(result) ? null : ResponseBuilder.status(Status.BAD_REQUEST, new JSONObject().put("result", result), MediaType.APPLICATION_JSON).build();
	}
}
