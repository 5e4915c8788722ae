/*
 * Serves a library song's file, looked up as an Audio item by hash on peerId or, without it, on
 * the current device, with the item's MIME type.
 */
package pcloud.web.contents;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import pcloud.media.DidlItem;
import pcloud.media.MediaType;
import pcloud.signin.SignInManager;
import pcloud.sync2.SharePlayLibraryManager;

// /contents/music/<hash>: the file of a library song
@Path("/music")
public class MusicResource {

	@GET
	@Path("{hash}")
	public Response music(@PathParam("hash") String hash, @QueryParam("peerId") String peerId, @Context HttpServletRequest request)
			throws Exception {
		DidlItem item = (DidlItem) SharePlayLibraryManager.getInstance(SignInManager.extractGroupId(request)).getItemByType(MediaType.Audio,
				peerId != null ? peerId : SignInManager.getCurrentDeviceId(), hash);
		if (item == null) {
			// A hash with no Audio item on that peer answers 404 with an empty body.
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.ok(new File(item.getFilePath()), item.getMimeType()).build();
	}
}
