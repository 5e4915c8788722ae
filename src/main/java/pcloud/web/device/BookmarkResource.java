/*
 * Reads video play positions from the request group's library, for items on the current device.
 * POST takes {"items":[{"id":...},...]} and answers {"bookmarks":[{"id","bookmark"},...]} in the
 * same order. GET /<id> answers one {"id","bookmark"}. Any exception, such as unparsable JSON,
 * becomes 400.
 */
package pcloud.web.device;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import link.util.rest.ResponseBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.media.DidlItem;
import pcloud.signin.SignInManager;
import pcloud.sync2.SharePlayLibraryManager;

/**
 * /api/pCloud/device/media/video/clips/bookmark[/&lt;id&gt;]: the bookmarks (play positions) of this device's videos,
 * for the items of a play request (PlayerApi.postBookmarks) or for one item (the play list's bookmark URL).
 */
@Path("/media/video/clips/bookmark")
public class BookmarkResource {

	@POST
	public Response bookmarks(@Context HttpServletRequest request, String body) {
		try {
			SharePlayLibraryManager manager = SharePlayLibraryManager.getInstance(SignInManager.extractGroupId(request));
			JSONArray items = new JSONObject(body).getJSONArray("items");
			JSONArray bookmarks = new JSONArray();
			for (int i = 0; i < items.length(); i++) {
				String id = items.getJSONObject(i).getString("id");
				// Lookups always use the current device. An unknown id gets bookmark 0 instead of
				// failing the whole batch: known a and unknown b give [{a, its bookmark}, {b, 0}].
				DidlItem item = (DidlItem) manager.getItemByHash(SignInManager.getCurrentDeviceId(), id);
				bookmarks.put(new JSONObject().put("id", id).put("bookmark", item == null ? 0 : item.getBookmark()));
			}
			return ResponseBuilder.ok(new JSONObject().put("bookmarks", bookmarks), MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			return Response.status(Status.BAD_REQUEST).build();
		}
	}

	@GET
	@Path("/{id}")
	public Response bookmark(@Context HttpServletRequest request, @PathParam("id") String id) {
		try {
			SharePlayLibraryManager manager = SharePlayLibraryManager.getInstance(SignInManager.extractGroupId(request));
			DidlItem item = (DidlItem) manager.getItemByHash(SignInManager.getCurrentDeviceId(), id);
			// Unlike the batch, a single unknown id answers 404.
			if (item == null) {
				return Response.status(Status.NOT_FOUND).build();
			}
			return ResponseBuilder.ok(new JSONObject().put("id", id).put("bookmark", item.getBookmark()), MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			return Response.status(Status.BAD_REQUEST).build();
		}
	}
}
