package pcloud.web.contents;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.endpoint.HlsStreamer;
import pcloud.signin.SignInManager;

// /contents/video: HLS playlists and segments of a library video, and the transcoding sessions behind them
@Path("/video")
public class VideoResource {
	@Context
	private HttpServletRequest request;

	@Context
	private HttpServletResponse response;

	// <fileId>.m3u8: a live playlist, or with serviceType=vod one that covers the whole duration
	@GET
	@Path("{file: [^/]+\\.m3u8}")
	public void playlist(@PathParam("file") String file, @QueryParam("serviceType") String serviceType,
			@QueryParam("resolution") String resolution, @QueryParam("bookmark") String bookmark,
			@QueryParam("peerId") String peerId, @QueryParam("bitrate") String bitrate,
			@QueryParam("isSameAp") boolean isSameAp) {
		if ("vod".equals(serviceType)) {
			HlsStreamer.handleVodRequest(file, serviceType, resolution, bookmark, peerId, bitrate, isSameAp,
					SignInManager.extractGroupId(request), response);
		} else {
			HlsStreamer.handleHlsRequest(file, serviceType, resolution, bookmark, peerId,
					SignInManager.extractGroupId(request), response);
		}
	}

	// starts the transcode of <fileId>.m3u8 ahead of its playlist
	@PUT
	@Path("{file: [^/]+\\.m3u8}")
	public Response transcode(@PathParam("file") String file, @QueryParam("resolution") String resolution,
			@QueryParam("bookmark") String bookmark) {
		if (HlsStreamer.startHlsTranscode(file, resolution, bookmark, SignInManager.extractGroupId(request), response)) {
			return Response.ok().build();
		}
		return null;
	}

	// <start>_<NNNNNNNN>.ts of a live playlist
	@GET
	@Path("{fileId}/{segment: \\d+_\\d+\\.ts}")
	public void liveSegment(@PathParam("fileId") String fileId, @PathParam("segment") String segment,
			@QueryParam("profile") String profile, @QueryParam("peerId") String peerId) {
		HlsStreamer.handleTsRequest(fileId, peerId, profile, segment, response);
	}

	// <NNNNNNNN>.ts of a VOD playlist, from the cache or transcoded from its position
	@GET
	@Path("{fileId}/{segment: \\d+\\.ts}")
	public void cachedSegment(@PathParam("fileId") String fileId, @PathParam("segment") String segment,
			@QueryParam("profile") String profile, @QueryParam("peerId") String peerId) {
		HlsStreamer.handleCachedTsRequest(fileId, peerId, profile, segment, response);
	}

	@GET
	@Path("{fileId}/session")
	@Produces(MediaType.APPLICATION_JSON)
	public Response sessionStatus(@PathParam("fileId") String fileId, @QueryParam("resolution") String resolution,
			@QueryParam("peerId") String peerId) {
		return json(HlsStreamer.getSessionStatus(fileId, resolution, peerId, SignInManager.extractGroupId(request)));
	}

	// body: the file ids as a JSON array
	@POST
	@Path("sessions/reset")
	@Produces(MediaType.APPLICATION_JSON)
	public Response resetSessions(String fileIds, @QueryParam("resolution") String resolution,
			@QueryParam("peerId") String peerId) {
		return json(HlsStreamer.resetSessions(new JSONArray(fileIds), resolution, peerId,
				SignInManager.extractGroupId(request)));
	}

	// body: the file ids as a JSON array
	@POST
	@Path("sessions/prepare")
	@Produces(MediaType.APPLICATION_JSON)
	public Response prepareSessions(String fileIds, @QueryParam("resolution") String resolution,
			@QueryParam("peerId") String peerId) {
		return json(HlsStreamer.prepareSessions(new JSONArray(fileIds), resolution, peerId,
				SignInManager.extractGroupId(request)));
	}

	@GET
	@Path("sessions/{peerId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response peerStatus(@PathParam("peerId") String peerId) {
		return json(HlsStreamer.getPeerStatus(peerId));
	}

	// no answer (unknown file, bad resolution) is a bad request
	private static Response json(JSONObject result) {
		if (result == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		return Response.ok(result.toString()).build();
	}
}
