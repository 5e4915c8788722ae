/*
 * Runs an m4a transcode of a library song in two steps. PUT submits a job for the file id in the
 * request's group. GET then returns the finished file from the path the work queue reports for
 * that id.
 */
package pcloud.web.contents;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import pcloud.signin.SignInManager;
import pcloud.transcode.job.JobSubmitter;
import pcloud.transcodequeue.WorkQueue;

// /contents/music/<fileId>.m4a: a library song transcoded through the music queue
@Path("/music/{fileId}.m4a")
public class MusicTranscodeResource {

	@PUT
	public void submit(@PathParam("fileId") String fileId, @Context HttpServletRequest request) {
		JobSubmitter.submitJob(fileId, SignInManager.extractGroupId(request));
	}

	@GET
	public Response transcoded(@PathParam("fileId") String fileId) {
		String path = WorkQueue.getInstance().getTargetFilePath(fileId);
		// While the queue has no target path for this id, GET answers 404, so it only succeeds for
		// ids the queue knows.
		if (path == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.ok(new File(path), "audio/mp4").build();
	}
}
