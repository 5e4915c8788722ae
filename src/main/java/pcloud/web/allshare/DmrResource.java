/*
 * REST handlers that list the UPnP renderers DlnaManager knows and drive their playback. Each
 * handler reads path parameters or a JSON body and makes one DlnaManager call. It answers JSON
 * whose result key holds either "OK" or the call's return value. Failures go through error, which
 * logs them and answers 500 with a UPnP error code when the exception carries one. The
 * package-level helpers devices, ok and error are shared with DmsResource, so both resources
 * answer in one shape.
 */
package pcloud.web.allshare;

import java.util.ArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import link.util.rest.ResponseBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.media.renderer.CapabilitiesResult;
import app.media.renderer.DidlImageFlags;
import app.upnp.Device;
import app.upnp.DeviceXmlParser;
import app.upnp.UpnpException;

import pcloud.device.DlnaManager;
import pcloud.device.RendererStatus;
import pcloud.media.DidlItem;
import pcloud.media.Playlist;
import pcloud.media.SourceType;
import pcloud.media2.PlayerApi;

/**
 * /api/pCloud/AllShare/DMR/…: the renderers (DMR) that DlnaManager has found and their control:
 * list, playUri, playQueue, playItem, playNext, playPrevious, pause, stop, seek, volume, mute and playbackInfo.
 */
@Path("/DMR")
public class DmrResource {
	private static Logger log = LoggerFactory.getLogger(DmrResource.class);
	/**
	 * Fetched once when the class loads and used by every request.
	 */
	private static DlnaManager dlna = DlnaManager.getInstance();

	@GET
	@Path("list")
	public Response listDmrs() {
		// No catch here, so a failure in listDmrs or devices reaches the container instead of
		// error.
		return ok(new JSONObject().put("result", "OK").put("devices", devices(dlna.listDmrs())));
	}

	@POST
	@Path("{deviceId}/playUri")
	public Response playUri(@PathParam("deviceId") String deviceId, String body) {
		try {
			// The body must be a JSON object with uri; metaData defaults to an empty string when
			// absent.
			JSONObject param = new JSONObject(body);
			return ok(new JSONObject().put("result", dlna.playUri(deviceId, param.getString("uri"), param.optString("metaData"))));
		} catch (Exception e) {
			return error(e, "play");
		}
	}

	@POST
	@Path("{deviceId}/playQueue")
	public Response playQueue(@PathParam("deviceId") String deviceId, String body) {
		try {
			JSONObject param = new JSONObject(body);
			String deviceType = param.getString("deviceType");
			// pcloud.media.MediaType is written in full because MediaType names the JAX-RS class
			// imported above; mediaType defaults to "Video".
			ArrayList<DidlItem> items = PlayerApi.resolvePlayList(pcloud.media.MediaType.valueOf(param.optString("mediaType", "Video")),
					param.optString("targetDeviceId"), param.getJSONArray("items"), deviceType, param.optString("userId"));
			// Case-sensitive: "DMS" gives SourceType.DMS, "LOCAL" gives LOCAL, and any other
			// value, such as "dms", gives REMOTE.
			SourceType source = deviceType.equals("DMS") ? SourceType.DMS : deviceType.equals("LOCAL") ? SourceType.LOCAL : SourceType.REMOTE;
			return ok(new JSONObject().put("result", dlna.playQueue(deviceId, new Playlist(source, items))));
		} catch (Exception e) {
			return error(e, "play");
		}
	}

	@POST
	@Path("{deviceId}/playItem/{itemId}")
	public Response playItem(@PathParam("deviceId") String deviceId, @PathParam("itemId") String itemId) {
		try {
			// Success answers a fixed "OK", not a value from DlnaManager.
			dlna.playItem(deviceId, itemId);
			return ok(new JSONObject().put("result", "OK"));
		} catch (Exception e) {
			return error(e, "play");
		}
	}

	@POST
	@Path("{deviceId}/playNext")
	public Response playNext(@PathParam("deviceId") String deviceId) {
		try {
			return ok(new JSONObject().put("result", dlna.playNext(deviceId)));
		} catch (Exception e) {
			return error(e, "next");
		}
	}

	@POST
	@Path("{deviceId}/playPrevious")
	public Response playPrevious(@PathParam("deviceId") String deviceId) {
		try {
			return ok(new JSONObject().put("result", dlna.playPrevious(deviceId)));
		} catch (Exception e) {
			return error(e, "previous");
		}
	}

	@POST
	@Path("{deviceId}/pause")
	public Response pauseTransport(@PathParam("deviceId") String deviceId) {
		try {
			dlna.pauseTransport(deviceId);
			return ok(new JSONObject().put("result", "OK"));
		} catch (Exception e) {
			return error(e, "pause");
		}
	}

	@POST
	@Path("{deviceId}/stop")
	public Response stopTransport(@PathParam("deviceId") String deviceId) {
		try {
			dlna.stopTransport(deviceId);
			return ok(new JSONObject().put("result", "OK"));
		} catch (Exception e) {
			return error(e, "stop");
		}
	}

	@POST
	@Path("{deviceId}/seek/{seconds}")
	public Response seek(@PathParam("deviceId") String deviceId, @PathParam("seconds") String seconds) {
		try {
			// seconds goes on as the raw path text; no parsing happens here.
			dlna.seek(deviceId, seconds);
			return ok(new JSONObject().put("result", "OK"));
		} catch (Exception e) {
			return error(e, "seek");
		}
	}

	@POST
	@Path("{deviceId}/volume/{volume}")
	public Response setVolume(@PathParam("deviceId") String deviceId, @PathParam("volume") int volume) {
		// A volume segment that is not an integer fails JAX-RS conversion and gets a 404 before
		// this method runs.
		try {
			dlna.setVolume(deviceId, volume);
			return ok(new JSONObject().put("result", "OK"));
		} catch (Exception e) {
			return error(e, "volume");
		}
	}

	@POST
	@Path("{deviceId}/mute/{mute}")
	public Response setMute(@PathParam("deviceId") String deviceId, @PathParam("mute") boolean mute) {
		try {
			dlna.setMute(deviceId, mute);
			return ok(new JSONObject().put("result", "OK"));
		} catch (Exception e) {
			return error(e, "mute");
		}
	}

	@GET
	@Path("{deviceId}/playbackInfo")
	public Response getPlaybackInfo(@PathParam("deviceId") String deviceId) {
		try {
			// Each status field is copied into the JSON by name; a null status ends in the error
			// answer.
			RendererStatus status = dlna.getPlaybackInfo(deviceId);
			return ok(new JSONObject().put("result", "OK").put("state", status.state).put("duration", status.duration).put("relTime", status.relTime)
					.put("trackNumber", status.trackNumber).put("mute", status.mute).put("volume", status.volume).put("stoppedReason", status.stoppedReason));
		} catch (Exception e) {
			return error(e, "playbackInfo");
		}
	}

	/**
	 * Turns a raw list of Device objects into JSON, one object per device. didlsImage appears only
	 * for DidlImageFlags devices, and searchCaps and sortCaps only for CapabilitiesResult ones. An
	 * element that is not a Device throws ClassCastException.
	 */
	static JSONArray devices(ArrayList list) {
		JSONArray devices = new JSONArray();
		for (Object o : list) {
			Device device = (Device) o;
			JSONObject json = new JSONObject().put("id", device.getUdn()).put("name", device.getName()).put("deviceType", device.getDeviceType())
					.put("manufacturer", device.getManufacturer()).put("modelName", device.getModelName()).put("location", device.getUrl());
			if (device instanceof DidlImageFlags)
				json.put("didlsImage", ((DidlImageFlags) device).isSupported());
			if (device instanceof CapabilitiesResult)
				json.put("searchCaps", new JSONArray(((CapabilitiesResult) device).getCapabilities()))
						.put("sortCaps", new JSONArray(((CapabilitiesResult) device).getSortCapabilities()));
			devices.put(json);
		}
		return devices;
	}

	static Response ok(JSONObject json) {
		// Every success answer of both resources is built here as application/json.
		return ResponseBuilder.ok(json, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * For a UpnpException, result is the code DeviceXmlParser.commandErrorCode derives from the
	 * UPnP error code and the command name, such as "seek". The raw code and description are added
	 * beside it.
	 */
	static Response error(Exception e, String command) {
		log.error(e.getMessage(), e);
		JSONObject json = new JSONObject();
		if (e instanceof UpnpException) {
			UpnpException upnp = (UpnpException) e;
			json.put("result", DeviceXmlParser.commandErrorCode(upnp.getErrorCode(), command)).put("errorCode", upnp.getErrorCode())
					.put("errorDescription", upnp.getErrorDescription());
		} else {
			// String.valueOf turns a missing message into the text "null".
			json.put("result", String.valueOf(e.getMessage()));
		}
		// Both cases answer 500, whatever the UPnP error.
		return ResponseBuilder.status(Status.INTERNAL_SERVER_ERROR, json, MediaType.APPLICATION_JSON).build();
	}
}
