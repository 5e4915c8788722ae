package pcloud.web.asfsetting;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

import com.sec.allshare.MediaType;

/**
 * /setting/asf/dms/uploadFolder/&lt;MediaType&gt; (ITEM_IMAGE, ITEM_AUDIO, ITEM_VIDEO): the upload folder of that media
 * type, PUT {"filePath"} sets it (LocalProvider getUploadFolder, setUploadFolder).
 */
@Path("/dms/uploadFolder/{type}")
public class UploadFolderResource {

	@GET
	public Response uploadFolder(@PathParam("type") MediaType type) {
		return AsfService.ok("uploadFolder", AsfService.dms().getUploadFolder(type));
	}

	@PUT
	public Response setUploadFolder(@PathParam("type") MediaType type, String body) {
		AsfService.dms().setUploadFolder(type, new JSONObject(body).getString("filePath"));
		return AsfService.ok("result", "OK");
	}
}
