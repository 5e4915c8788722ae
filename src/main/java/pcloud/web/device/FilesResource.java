/*
 * Serves the local file system to a client as JSON: the drive list, the listing of one folder, and
 * the creation of a folder. Paths travel as URL-safe Base64 of their UTF-8 bytes. The uri that
 * mkdir returns can therefore be passed straight back to folderlist or to mkdir.
 */
package pcloud.web.device;

import java.io.File;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import link.util.rest.ResponseBuilder;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.files.LocalFileManager;
import sconnect.io.Directory;

/**
 * /api/pCloud/device/files (the DMS file paths): mycomputer (the drives), folderlist (the folders in a folder, uri = the
 * URL-safe Base64 of its path as the drive list gives it) and mkdir (a new folder in one).
 */
@Path("/files")
public class FilesResource {

	@GET
	@Path("mycomputer")
	public Response myComputer() {
		// Wraps LocalFileManager's drive list in {"files": [...]}; the meaning of the two boolean
		// flags is decided there.
		return ResponseBuilder.ok(new JSONObject().put("files", new JSONArray(LocalFileManager.getDriveList(false, true))),
				MediaType.APPLICATION_JSON).build();
	}

	@GET
	@Path("folderlist")
	public Response folderList(@QueryParam("uri") @DefaultValue("") String uri, @QueryParam("start") @DefaultValue("") String start,
			@QueryParam("limit") @DefaultValue("0") int limit, @QueryParam("search") @DefaultValue("") String search,
			@QueryParam("sort") @DefaultValue("ATOZ") String sort) throws Exception {
		// An empty or missing uri decodes to an empty string, and readDirectory receives that as
		// the folder.
		String folder = new String(Base64.decodeBase64(uri), "UTF-8");
		return ResponseBuilder.ok(Directory.readDirectory(folder, start, limit, search, sort, true, true), MediaType.APPLICATION_JSON).build();
	}

	@POST
	@Path("mkdir")
	public Response mkdir(@QueryParam("uri") @DefaultValue("") String uri, @QueryParam("name") String name) throws Exception {
		File folder = new File(new String(Base64.decodeBase64(uri), "UTF-8"), name);
		// mkdir returns false when the folder already exists or its parent is missing, and either
		// case is answered with 409 and no body.
		if (!folder.mkdir()) {
			return Response.status(Status.CONFLICT).build();
		}
		// The new path is encoded the same way as the incoming uri, so the client can list it with
		// folderlist next.
		return ResponseBuilder.ok(new JSONObject().put("uri", Base64.encodeBase64URLSafeString(folder.getPath().getBytes("UTF-8"))),
				MediaType.APPLICATION_JSON).build();
	}
}
