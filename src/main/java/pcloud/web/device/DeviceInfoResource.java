/*
 * Gathers account, device and group queries for this PC, each a thin call into SignInManager,
 * DeviceInfo, PeerResource, VersionInfo or ASPAgentClient. Most answers are plain text or JSON
 * built by ResponseBuilder. Group-scoped calls take the group id from the request, while the
 * others use no request input. The control commands answer an empty 200 after their call returns.
 */
package pcloud.web.device;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import link.util.agent.ASPAgentClient;
import link.util.rest.ResponseBuilder;
import link.util.system.VersionInfo;

import org.json.JSONObject;

import pcloud.device.DeviceInfo;
import pcloud.device.PeerResource;
import pcloud.signin.SignInManager;

/**
 * /api/pCloud/device paths about the signed-in account, this PC and its group's devices: signOut, loginStatus,
 * loginAccount, connectionInfo, info, type, versioninfo, deviceId, deviceList, deviceinfolist, updatePopupVisible, stop,
 * setAgentPort, codecEnable.
 */
@Path("/")
public class DeviceInfoResource {

	@POST
	@Path("signOut")
	public Response signOut(@Context HttpServletRequest request) {
		return ResponseBuilder.ok(SignInManager.signOut2(SignInManager.extractGroupId(request)), MediaType.TEXT_PLAIN).build();
	}

	@GET
	@Path("loginStatus")
	public Response loginStatus() {
		return ResponseBuilder.ok(SignInManager.getLoginStatus(), MediaType.TEXT_PLAIN).build();
	}

	@GET
	@Path("loginAccount")
	public Response loginAccount() {
		return ResponseBuilder.ok(SignInManager.getCurrentUserId(), MediaType.TEXT_PLAIN).build();
	}

	@GET
	@Path("connectionInfo")
	public Response connectionInfo() {
		return ResponseBuilder.ok(SignInManager.getCurrentConnectionInfo(), MediaType.APPLICATION_JSON).build();
	}

	@GET
	@Path("info")
	public Response info(@Context HttpServletRequest request) {
		return ResponseBuilder.ok(DeviceInfo.getDeviceInfo(SignInManager.extractGroupId(request)), MediaType.APPLICATION_JSON).build();
	}

	// the settings that info reports, changed: powerSaveMode, remoteWakeupMode (its answer is the wake-up agent's code)
	// and the user's folders ({"folders": {"savefolders": ..., "sharedfolders": ...}})
	@PUT
	@Path("info")
	public Response setInfo(@Context HttpServletRequest request, String body) {
		// Each key is applied only if present, in the order powerSaveMode, remoteWakeupMode,
		// folders. A missing key leaves that setting alone, so {} changes nothing and answers {}.
		JSONObject settings = new JSONObject(body);
		JSONObject result = new JSONObject();
		if (settings.has("powerSaveMode")) {
			SignInManager.setPowerSaveMode(settings.getString("powerSaveMode"));
		}
		if (settings.has("remoteWakeupMode")) {
			// Only remoteWakeupMode adds to the answer: a body with powerSaveMode and
			// remoteWakeupMode answers {"remoteWakeupMode": <code>}.
			result.put("remoteWakeupMode", SignInManager.setRemoteWakeup(settings.getString("remoteWakeupMode")));
		}
		if (settings.has("folders")) {
			// folders is rewrapped alone in a new object, so no other key of the body reaches
			// setUserInfo.
			SignInManager.setUserInfo(new JSONObject().put("folders", settings.get("folders")), SignInManager.extractGroupId(request));
		}
		return ResponseBuilder.ok(result, MediaType.APPLICATION_JSON).build();
	}

	@GET
	@Path("type")
	public Response type() {
		return ResponseBuilder.ok(SignInManager.getDeviceType(), MediaType.TEXT_PLAIN).build();
	}

	@GET
	@Path("versioninfo")
	public Response versionInfo() {
		return ResponseBuilder.ok(VersionInfo.getVersion(), MediaType.TEXT_PLAIN).build();
	}

	@GET
	@Path("deviceId")
	public Response deviceId() {
		return ResponseBuilder.ok(SignInManager.getCurrentDeviceId(), MediaType.TEXT_PLAIN).build();
	}

	@GET
	@Path("deviceList")
	public Response deviceList(@Context HttpServletRequest request) {
		// PeerResource builds the whole Response here, so its status and content type are set
		// outside this class.
		return PeerResource.getGroupPeerList(SignInManager.extractGroupId(request));
	}

	@GET
	@Path("deviceinfolist")
	public Response deviceInfoList(@Context HttpServletRequest request) {
		return ResponseBuilder.ok(new JSONObject(SignInManager.getPeerNames(SignInManager.extractGroupId(request))), MediaType.APPLICATION_JSON).build();
	}

	@POST
	@Path("updatePopupVisible")
	public Response updatePopupVisible(@QueryParam("visible") boolean visible) {
		// A missing visible query, or any value other than true, arrives as false.
		SignInManager.setUaPopupVisible(visible);
		return Response.ok().build();
	}

	@POST
	@Path("stop")
	public Response stop(@QueryParam("seconds") int seconds) {
		// A missing seconds query arrives as 0, since JAX-RS uses the primitive default. A
		// non-numeric value fails conversion, and JAX-RS answers 404 without calling this method.
		SignInManager.scheduleShutdown(seconds);
		return Response.ok().build();
	}

	@POST
	@Path("setAgentPort")
	public Response setAgentPort(@QueryParam("port") String port) {
		try {
			// Parsing here lets a missing or non-numeric port answer 400, since parseInt throws
			// NumberFormatException on null as well. The port's range is not checked before
			// setPort.
			ASPAgentClient.setPort(Integer.parseInt(port));
		} catch (NumberFormatException e) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		return Response.ok().build();
	}

	@GET
	@Path("codecEnable")
	public Response codecEnable() {
		return ResponseBuilder.ok(SignInManager.getCodecPackUrl(), MediaType.TEXT_PLAIN).build();
	}
}
