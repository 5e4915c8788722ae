/*
 * Serves a library image, looked up as an Image item by hash on peerId or the current device.
 * Without resize the file goes out unchanged. With resize, ImageResizer writes the scaled,
 * optionally rotated image straight into the servlet response, and the method returns null.
 */
package pcloud.web.contents;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import link.util.system.SystemPaths;

import app.upnp.DeviceXmlParser;

import pcloud.media.DidlItem;
import pcloud.media.MediaType;
import pcloud.media2.ImageResizer;
import pcloud.signin.SignInManager;
import pcloud.sync2.ImageOrientation;
import pcloud.sync2.SharePlayLibraryManager;

/**
 * /contents/photo/<hash>: the file of a library image; with resize=<width>x<height> scaled to fit, and with rotation=ON
 * turned upright by its EXIF orientation.
 */
@Path("/photo")
public class PhotoResource {

	@GET
	@Path("{hash}")
	public Response photo(@PathParam("hash") String hash, @QueryParam("peerId") String peerId, @QueryParam("resize") String resize,
			@QueryParam("rotation") String rotation, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws Exception {
		DidlItem item = (DidlItem) SharePlayLibraryManager.getInstance(SignInManager.extractGroupId(request)).getItemByType(MediaType.Image,
				peerId != null ? peerId : SignInManager.getCurrentDeviceId(), hash);
		if (item == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		File file = new File(item.getFilePath());
		if (resize == null) {
			return Response.ok(file, item.getMimeType()).build();
		}
		// resize has the form <width>x<height>, so "640x480" gives 640 and 480. A value without an
		// x, or with non-numeric parts, throws.
		String[] size = resize.split("x");
		// The angle is the negated EXIF rotation, so the picture is turned back upright. Any
		// rotation value other than ON, in any case, leaves the angle at 0.
		double angle = "ON".equalsIgnoreCase(rotation) ? -ImageOrientation.getRotation(file) : 0;
		// The content type is set on the raw response here, because no Response entity carries it
		// on this path.
		response.setContentType(item.getMimeType());
		ImageResizer.writeResizedImage(file.toURI().toURL(), Integer.parseInt(size[0]), Integer.parseInt(size[1]),
				DeviceXmlParser.imageTypeOfFile(file.getName()), SystemPaths.dataDir, file.getName(), angle, response);
		return null;
	}
}
