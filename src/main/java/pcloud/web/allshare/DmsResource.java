/*
 * REST handlers for the media servers DlnaManager has found: list and remove them, browse a
 * server's contents, write and read video bookmarks, and start downloads. They reuse DmrResource's
 * ok, error and devices helpers, so answers have the same JSON shape. A download creates a DMS
 * session, starts a registered DownloadThread on it and returns the session id at once.
 */
package pcloud.web.allshare;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.browse.BrowseFlag;
import app.didl.MediaObject;
import app.didl.Resource;
import app.media.bookmark.BookmarkActions;

import dlna.content.QueryResult;
import dlna.content.directory.search.QueryExecutor;

import pcloud.device.DlnaManager;
import pcloud.download2.DownloadThread;
import pcloud.media.DidlItem;
import pcloud.media2.PlayerApi;
import pcloud.session.DmsSessions;
import pcloud.signin.SignInManager;

/**
 * /api/pCloud/AllShare/DMS/…: the media servers (DMS) that DlnaManager has found: list, remove, a server's contents,
 * the bookmark path that PlayerApi writes into play lists (media/video/clips/bookmark/&lt;server&gt;/&lt;object&gt;),
 * and the download of a server's items into the save folder of their tab (download: {"udn", "type", "items"}).
 */
@Path("/DMS")
public class DmsResource {
	private static DlnaManager dlna = DlnaManager.getInstance();

	@GET
	@Path("list")
	public Response listDmsDevices() {
		// Like the DMR list, no catch here.
		return DmrResource.ok(new JSONObject().put("result", "OK").put("devices", DmrResource.devices(dlna.listDmsDevices())));
	}

	@DELETE
	@Path("{deviceId}")
	public Response removeDevice(@PathParam("deviceId") String deviceId) {
		try {
			dlna.removeDevice(deviceId);
			return DmrResource.ok(new JSONObject().put("result", "OK"));
		} catch (Exception e) {
			return DmrResource.error(e, "remove");
		}
	}

	@GET
	@Path("{deviceId}/contents")
	public Response contents(@PathParam("deviceId") String deviceId, @QueryParam("objectId") @DefaultValue("0") String objectId,
			@QueryParam("startIndex") @DefaultValue("0") int startIndex, @QueryParam("count") @DefaultValue("0") int count) {
		try {
			// Only the direct children of objectId, with filter "*". In UPnP ContentDirectory
			// Browse, object id "0" is the root and a count of 0 asks for every entry from
			// startIndex.
			QueryResult result = QueryExecutor.execute(dlna.findDms(deviceId), objectId, BrowseFlag.BrowseDirectChildren, "*", startIndex, count, "");
			JSONArray items = new JSONArray();
			for (MediaObject row : result.getRows()) {
				JSONObject item = new JSONObject().put("id", row.getId()).put("title", row.getDisplayName()).put("creator", row.getCreator())
						.put("bookmark", row.getBookmark());
				// Only the first resource supplies uri and mimeType; an item with none is listed
				// without them.
				ArrayList resources = row.getResources();
				if (resources != null && !resources.isEmpty())
					item.put("uri", ((Resource) resources.get(0)).getUri()).put("mimeType", ((Resource) resources.get(0)).getMimeType());
				items.put(item);
			}
			return DmrResource.ok(new JSONObject().put("result", "OK").put("totalMatches", result.getTotalMatches()).put("items", items));
		} catch (Exception e) {
			return DmrResource.error(e, "contents");
		}
	}

	@POST
	@Path("media/video/clips/bookmark/{deviceId}/{objectId}")
	public Response setBookmark(@PathParam("deviceId") String deviceId, @PathParam("objectId") String objectId, String body) {
		try {
			// The body is {"bookmark": n}; a false return from setBookmark answers "FAIL" with a
			// normal response, not the error path.
			boolean sent = BookmarkActions.setBookmark(dlna.findDms(deviceId), 0, 0, objectId, new JSONObject(body).getInt("bookmark"));
			return DmrResource.ok(new JSONObject().put("result", sent ? "OK" : "FAIL"));
		} catch (Exception e) {
			return DmrResource.error(e, "bookmark");
		}
	}

	@GET
	@Path("media/video/clips/bookmark/{deviceId}/{objectId}")
	public Response syncBookmarks(@PathParam("deviceId") String deviceId, @PathParam("objectId") String objectId) {
		try {
			// A one-item play list whose location is the object id is handed to
			// PlayerApi.syncBookmarks with the server id, and the item's bookmark is read back
			// afterwards.
			DidlItem item = new DidlItem();
			item.setLocation(objectId);
			ArrayList<DidlItem> playList = new ArrayList<DidlItem>();
			playList.add(item);
			PlayerApi.syncBookmarks(playList, deviceId);
			return DmrResource.ok(new JSONObject().put("result", "OK").put("bookmark", item.getBookmark()));
		} catch (Exception e) {
			return DmrResource.error(e, "bookmark");
		}
	}

	@POST
	@Path("download")
	public Response download(@Context HttpServletRequest request, String body) {
		try {
			JSONObject podInfo = new JSONObject(body);
			// The group comes from the request, and this PC's current device id fills two
			// arguments of the session. udn and type must be in the body or the request fails.
			String groupId = SignInManager.extractGroupId(request);
			String deviceId = SignInManager.getCurrentDeviceId();
			String sessionId = DmsSessions.createDmsSession(groupId, deviceId, podInfo.getString("udn"), deviceId, "", "", "", 1,
					podInfo.getString("type"));
			DownloadThread thread = new DownloadThread(podInfo, sessionId, false, groupId);
			// Registered before start(), so the registration exists before the thread's work
			// begins; the caller gets the session id without waiting for the download.
			DownloadThread.register(sessionId, thread);
			thread.start();
			return DmrResource.ok(new JSONObject().put("result", "OK").put("sessionId", sessionId));
		} catch (Exception e) {
			return DmrResource.error(e, "download");
		}
	}
}
