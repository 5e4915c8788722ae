/*
 * Streams the file of one library item, found by id among the current device's items in the
 * request's group, with the item's own MIME type.
 */
package pcloud.web.contents;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import pcloud.media.DidlItem;
import pcloud.signin.SignInManager;
import pcloud.sync2.SharePlayLibraryManager;

// /contents/AllShare/local/<id>: the file of an item of this PC's library, the URL DlnaManager.buildPlayUrl hands a renderer
@Path("AllShare")
public class AllShareContentsResource {

	@GET
	@Path("local/{id}")
	public Response local(@PathParam("id") String id, @Context HttpServletRequest request) throws Exception {
		DidlItem item = (DidlItem) SharePlayLibraryManager.getInstance(SignInManager.extractGroupId(request)).findItem(SignInManager.getCurrentDeviceId(),
				id);
		// An id with no item in the library answers 404 with an empty body.
		if (item == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.ok(new File(item.getFilePath()), item.getMimeType()).build();
	}
}
