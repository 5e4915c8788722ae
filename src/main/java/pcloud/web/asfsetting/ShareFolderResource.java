/*
 * Lists, adds and removes the media server's share folders and starts rescans, each through the
 * LocalProvider from AsfService.dms(). That call answers 503 while the service is not connected.
 * Commands answer {"result":"OK"} after their call returns.
 */
package pcloud.web.asfsetting;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

import com.sec.allshare.local.LocalProvider;

/**
 * /setting/asf/dms/shareFolder: the share folder list, add and remove ({"filePath"}), rescan (all, or {"folderPath"})
 * and scanningState (LocalProvider getShareFolderList, addShareFolder, removeShareFolder, rescan, getScanningState).
 */
@Path("/dms/shareFolder")
public class ShareFolderResource {

	@GET
	public Response shareFolderList() {
		return AsfService.ok("shareFolderList", AsfService.dms().getShareFolderList());
	}

	@POST
	@Path("add")
	public Response addShareFolder(String body) {
		AsfService.dms().addShareFolder(new JSONObject(body).getString("filePath"));
		return AsfService.ok("result", "OK");
	}

	@POST
	@Path("remove")
	public Response removeShareFolder(String body) {
		AsfService.dms().removeShareFolder(new JSONObject(body).getString("filePath"));
		return AsfService.ok("result", "OK");
	}

	@POST
	@Path("rescan")
	public Response rescan(String body) {
		LocalProvider dms = AsfService.dms();
		// An empty body rescans all share folders; any other body must be JSON with a "folderPath"
		// string. A body of {} is not empty, so it fails on the missing key instead of rescanning
		// everything.
		if (body.isEmpty()) {
			dms.rescan();
		} else {
			dms.rescan(new JSONObject(body).getString("folderPath"));
		}
		return AsfService.ok("result", "OK");
	}

	@GET
	@Path("scanningState")
	public Response scanningState() {
		return AsfService.ok("scanningState", AsfService.dms().getScanningState());
	}
}
