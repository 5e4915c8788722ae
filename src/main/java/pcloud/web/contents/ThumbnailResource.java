/*
 * Returns a library item's thumbnail stream as image/jpeg from the request group's library, for
 * peerId or the current device. The optional resize value is passed through unchanged.
 */
package pcloud.web.contents;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import pcloud.signin.SignInManager;
import pcloud.sync2.SharePlayLibraryManager;

// /contents/thumbnail/<hash>: the thumbnail of a library item (peerId: the device it is on, else this one)
@Path("/thumbnail")
public class ThumbnailResource {

	@GET
	@Path("{hash}")
	public Response thumbnail(@PathParam("hash") String hash, @QueryParam("peerId") String peerId, @QueryParam("resize") String resize,
			@Context HttpServletRequest request) throws Exception {
		SharePlayLibraryManager library = SharePlayLibraryManager.getInstance(SignInManager.extractGroupId(request));
		// The stream is wrapped without a null check, so what an unknown hash produces depends on
		// getThumbnailStream.
		return Response.ok(library.getThumbnailStream(peerId != null ? peerId : SignInManager.getCurrentDeviceId(), hash, resize), "image/jpeg").build();
	}
}
