/*
 * Answers GET and HEAD for a Document item looked up by hash on peerId, or on the current device
 * when peerId is absent. A local document is sent as a file. For a peer that
 * CloudProvider.isProvider accepts, GET builds a Download TransferRequest and lets ProxyHandler
 * write the storage's bytes straight into the servlet response. HEAD only sets the type and length
 * through ProxyHandler.
 */
package pcloud.web.contents;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import pcloud.media.DidlItem;
import pcloud.media.MediaType;
import pcloud.signin.SignInManager;
import pcloud.sync.CloudProvider;
import pcloud.sync2.SharePlayLibraryManager;
import pcloud.transfer.ProxyHandler;
import pcloud.transfer.TransferRequest;

/**
 * /contents/doc/&lt;hash&gt;: the file of a library document; a document of a cloud storage (peerId &lt;sp&gt;_&lt;account&gt;)
 * is streamed from the storage through ProxyHandler, and a HEAD request gets its type and length.
 */
@Path("/doc/{hash}")
public class DocumentResource {

	@GET
	public Response document(@PathParam("hash") String hash, @QueryParam("peerId") String peerId, @QueryParam("token") @DefaultValue("") String token,
			@QueryParam("authType") @DefaultValue("") String authType, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws Exception {
		String groupId = SignInManager.extractGroupId(request);
		String peer = peerId != null ? peerId : SignInManager.getCurrentDeviceId();
		DidlItem item = (DidlItem) SharePlayLibraryManager.getInstance(groupId).getItemByType(MediaType.Document, peer, hash);
		if (item == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		// Peers that are not cloud providers keep the file on this machine, so the item's path is
		// served directly.
		if (!CloudProvider.isProvider(peer)) {
			return Response.ok(new File(item.getFilePath()), item.getMimeType()).build();
		}
		// The storage name is taken from the peer id and the hash serves as the file name. The
		// token and authType query values ride in title and subtitle, and both are empty strings
		// when absent.
		TransferRequest transferRequest = new TransferRequest(groupId);
		transferRequest.setAction("Download");
		transferRequest.setProvider(CloudProvider.extractSpName(peer));
		transferRequest.setUserId(SignInManager.getUserIdByGroup(groupId));
		transferRequest.setFileName(hash);
		transferRequest.setTitle(token);
		transferRequest.setSubtitle(authType);
		String result = ProxyHandler.serve(request, response, item.getMimeType(), transferRequest, false);
		// ProxyHandler writes the raw response itself, so an error entity is returned only if
		// nothing is committed yet. Otherwise null is returned and the response stays as
		// ProxyHandler left it.
		if (!result.equals("OK") && !response.isCommitted()) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(result).build();
		}
		return null;
	}

	@HEAD
	public Response head(@PathParam("hash") String hash, @QueryParam("peerId") String peerId, @Context HttpServletRequest request,
			@Context HttpServletResponse response) throws Exception {
		String peer = peerId != null ? peerId : SignInManager.getCurrentDeviceId();
		DidlItem item = (DidlItem) SharePlayLibraryManager.getInstance(SignInManager.extractGroupId(request)).getItemByType(MediaType.Document, peer,
				hash);
		if (item == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		// The item's size goes to performHeadResponse2 as a decimal string, and a false result
		// becomes 500.
		boolean done = ProxyHandler.performHeadResponse2(request, response, item.getMimeType(), Long.toString(item.getSize2()));
		return Response.status(done ? Response.Status.OK : Response.Status.INTERNAL_SERVER_ERROR).build();
	}
}
