/*
 * Serves the media server's client list as JSON and allows, denies or removes one client picked by
 * address. Every handler first gets the LocalProvider from AsfService.dms(), which throws
 * NotConnected (answered 503) while the service is down. The POST handlers then turn the body's
 * address into a ClientInfo through client() before acting on it.
 */
package pcloud.web.asfsetting;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sec.allshare.ERROR;
import com.sec.allshare.local.ClientInfo;
import com.sec.allshare.local.LocalProvider;

/**
 * /setting/asf/dms/client: the client list (address, MAC, userAgent, allowed) and allow, deny, remove of the client
 * with {"address"} (LocalProvider getClientList, allowClient, denyClient, removeClient).
 */
@Path("/dms/client")
public class ClientResource {

	@GET
	public Response clientList() {
		JSONArray clients = new JSONArray();
		for (ClientInfo c : AsfService.dms().getClientList()) {
			clients.put(new JSONObject().put("address", c.getAddress()).put("MAC", c.getMAC()).put("userAgent", c.getUserAgent())
					.put("allowed", c.isAllowed()));
		}
		return AsfService.ok("clientList", clients);
	}

	@POST
	@Path("allow")
	public Response allowClient(String body) {
		LocalProvider dms = AsfService.dms();
		// allow answers with whatever allowClient returns, while deny and remove always answer
		// "OK" once their call returns.
		return AsfService.ok("result", dms.allowClient(client(dms, body)));
	}

	@POST
	@Path("deny")
	public Response denyClient(String body) {
		LocalProvider dms = AsfService.dms();
		dms.denyClient(client(dms, body));
		return AsfService.ok("result", "OK");
	}

	@POST
	@Path("remove")
	public Response removeClient(String body) {
		LocalProvider dms = AsfService.dms();
		dms.removeClient(client(dms, body));
		return AsfService.ok("result", "OK");
	}

	/**
	 * Takes the first client whose address equals the body's "address" exactly. A body without
	 * that string makes JSONObject throw, and an address with no match ends the request with 404
	 * and ITEM_NOT_EXIST.
	 */
	private static ClientInfo client(LocalProvider dms, String body) {
		String address = new JSONObject(body).getString("address");
		for (ClientInfo c : dms.getClientList()) {
			if (c.getAddress().equals(address)) {
				return c;
			}
		}
		throw new WebApplicationException(AsfService.error(Status.NOT_FOUND, ERROR.ITEM_NOT_EXIST, "no client " + address));
	}
}
