/*
 * Exposes the local media server's state, start and stop, friendly name, UDN and device ID over
 * REST. Each handler calls AsfService.dms() on every request, so a missing connection becomes 503
 * before any LocalProvider call is made. Reads come back as a one-key JSON object, and commands
 * answer {"result":"OK"}.
 */
package pcloud.web.asfsetting;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * /setting/asf/dms/…: the local media server's state, start, stop, friendlyName (PUT {"friendlyName"}), deviceUDN
 * and deviceID (LocalProvider getDMSState, start, stop, get/setFriendlyName, getDeviceUDN, getDeviceID).
 */
@Path("/dms")
public class ServerResource {

	@GET
	@Path("state")
	public Response state() {
		return AsfService.ok("DMSState", AsfService.dms().getDMSState());
	}

	@POST
	@Path("start")
	public Response start() {
		AsfService.dms().start();
		return AsfService.ok("result", "OK");
	}

	@POST
	@Path("stop")
	public Response stop() {
		AsfService.dms().stop();
		return AsfService.ok("result", "OK");
	}

	@GET
	@Path("friendlyName")
	public Response friendlyName() {
		return AsfService.ok("friendlyName", AsfService.dms().getFriendlyName());
	}

	@PUT
	@Path("friendlyName")
	public Response setFriendlyName(String body) {
		// A body without a "friendlyName" string makes JSONObject throw before setFriendlyName is
		// called, so the name stays unchanged.
		AsfService.dms().setFriendlyName(new JSONObject(body).getString("friendlyName"));
		return AsfService.ok("result", "OK");
	}

	@GET
	@Path("deviceUDN")
	public Response deviceUDN() {
		return AsfService.ok("deviceUDN", AsfService.dms().getDeviceUDN());
	}

	@GET
	@Path("deviceID")
	public Response deviceID() {
		return AsfService.ok("deviceID", AsfService.dms().getDeviceID());
	}
}
