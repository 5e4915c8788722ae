/*
 * Serves two peer queries for the signed-in group. getPeerStatus probes each requested peer by
 * sending the request body as a PUT to that peer's keepAlive endpoint, and reports OK or FAIL per
 * peer. getGroupPeerList asks SecLibManager for the group's peers and reports each one's network
 * type and whether its address resolves. Both return JAX-RS Responses built with ResponseBuilder,
 * with a "result" error code in the body on failure. getPeerStatus passes each body it returns to
 * setResponseLength, which sets Content-Length when the client asked to close the connection.
 */
package pcloud.device;

import com.solvalor.seclib.PeerInfo;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import link.util.rest.ResponseBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.net.http.client.ApiClient;
import pcloud.net.error.ApiException;
import pcloud.conn.SecLibManager;
import pcloud.signin.SignInManager;
import pcloud.sync2.SharePlayLibraryManager;

public class PeerResource {
	private static Logger logger = LoggerFactory.getLogger(PeerResource.class);
	private static SecLibManager peerManager = SecLibManager.getInstance();
	private static PeerResource instance = new PeerResource();
	
	public PeerResource() {
	}
	
	public static PeerResource getInstance() {
		return instance;
	}
	
	/**
	 * Expects jsonObj to hold a "peers" array of device ids. The call fails as a whole with
	 * 500/-702320 when no group is signed in and with 400/-602320 for an empty list. It fails with
	 * 400/-602321 for a blank id, 404/-602322 on ApiException, and 500/-702321 for other failures
	 * outside a single probe, such as a missing peers key. Otherwise it returns 200 with items
	 * giving id and status in the order of peers.
	 */
	public static Response getPeerStatus(JSONObject jsonObj, String pushNotificationPref, 
			HttpServletResponse response, HttpServletRequest request) {
		HttpClient client;
		HttpResponse apiResponse;
		JSONObject resultObj;
		JSONArray resultList, peerList;
		JSONObject itemsObj;
		
		String myDeviceId = SignInManager.getCurrentDeviceId();
		String userGroup = SignInManager.getCurrentGroupId();	
		
		if(userGroup.isEmpty()) {
			JSONObject errJsonObj = new JSONObject();
			try {				
				logger.error("**ERROR** Log-off Status");
				errJsonObj.put("result", "-702320");
				setResponseLength(request, response, errJsonObj);
			} catch (JSONException e) {
				logger.error(e.getMessage(), e);
			}
			return ResponseBuilder.status(Status.INTERNAL_SERVER_ERROR, errJsonObj, 
					MediaType.APPLICATION_JSON).build();
		}

		try {		
			peerList = jsonObj.getJSONArray("peers");
			resultList = new JSONArray();
			
			if(peerList.length()==0) {
				JSONObject errJsonObj = new JSONObject();
				try {
					errJsonObj.put("result", "-602320");
					setResponseLength(request, response, errJsonObj);
				} catch (JSONException e) {
					logger.error(e.getMessage(), e);
				}
				return ResponseBuilder.status(Status.BAD_REQUEST, errJsonObj, MediaType.APPLICATION_JSON).build();
			}

			for(int i=0; i < peerList.length(); i++) {  //peer list size and loop count
				String peerId = peerList.getString(i).trim();
				
				// The local device is reported OK without a network call.
				if(myDeviceId.trim().equals(peerId)) {
					resultObj = new JSONObject();
					resultObj.put("id", peerList.getString(i));
					resultObj.put("status", "OK");
					resultList.put(i , resultObj);
					continue;
				}
				if(peerId == null || peerId.equals("")) {
					JSONObject errJsonObj = new JSONObject();
					try {
						errJsonObj.put("result", "-602321");
						setResponseLength(request, response, errJsonObj);
					} catch (JSONException e) {
						logger.error(e.getMessage(), e);
					}
					return ResponseBuilder.status(Status.BAD_REQUEST, errJsonObj, MediaType.APPLICATION_JSON).build();
				}
				
				// A missing preference counts as ON, which puts port 8080 in the URL; any other
				// value leaves the port out.
				if(pushNotificationPref == null || pushNotificationPref.isEmpty()) {
					pushNotificationPref = "ON";
				}
				String port = pushNotificationPref.equals("ON") ? ":8080" : "";
				
				// The group id in the URL comes from the request through extractGroupId, while the
				// GUID header uses the signed-in group.
				String url = ApiClient.buildUrl(peerId, SignInManager.extractGroupId(request), port, 
						"/api/pCloud/device/connection/keepAlive");	

				logger.debug("URL is=>"+url);
				
				if(myDeviceId.equals(peerList.getString(i))) {
					logger.debug("Same PeerID...");
					break;
				}

				try {
					client = new ApiClient();
					
					HttpPut request2 = new HttpPut(url);
					
					request2.setHeader("Connection","keep-alive");
					request2.setHeader("Content-Type","application/json");
					request2.setHeader("GUID", userGroup);
					// The peer receives the whole incoming request body, peers list included.
					request2.setEntity(new StringEntity(jsonObj.toString(),"UTF-8"));
					
					apiResponse = client.execute(request2);
					int statusCode = apiResponse.getStatusLine().getStatusCode();
									
					resultObj = new JSONObject();
					resultObj.put("id", peerList.getString(i));

					// Any status other than 200, including other 2xx codes, is recorded as FAIL.
					if(statusCode != 200) {
						logger.error("Remote connection error:" + statusCode);
						resultObj.put("status", "FAIL");
					} else {
						resultObj.put("status", "OK");
					}
					// Results are placed at the peer's index, so items keep the request order.
					resultList.put(i, resultObj);
												
				} catch (ApiException e) {
					JSONObject errJsonObj = new JSONObject();
					try {
						errJsonObj.put("result", "-602322");
						setResponseLength(request, response, errJsonObj);
					} catch (JSONException e1) {
						logger.error(e.getMessage(), e);
					}
					return ResponseBuilder.status(Status.NOT_FOUND, errJsonObj, MediaType.APPLICATION_JSON).build();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					resultObj = new JSONObject();
					resultObj.put("id", peerList.getString(i));
					resultObj.put("status", "FAIL");
					resultList.put(i, resultObj);
				}
			} //for

			itemsObj = new JSONObject();
			itemsObj.put("items", resultList);
			setResponseLength(request, response, itemsObj);
			return ResponseBuilder.ok(itemsObj, MediaType.APPLICATION_JSON).build();
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			JSONObject errJsonObj = new JSONObject();
			try {
				errJsonObj.put("result", "-702321");
				setResponseLength(request, response, errJsonObj);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return ResponseBuilder.status(Status.INTERNAL_SERVER_ERROR, errJsonObj, MediaType.APPLICATION_JSON).build();
		} 
	}

	/**
	 * Lists the peers of userGroup with id, network status and sameAP. Returns 200 on success, or
	 * 503 when the peer lookup or building the reply throws.
	 */
	public static Response getGroupPeerList(String userGroup) {
		try {
			JSONObject jsonObj;
			JSONObject returnJsonObj = new JSONObject();
			JSONArray jsonArr = new JSONArray();
			Vector<PeerInfo> peerList = new Vector<>();
			
			peerManager.getGroupPeerList(userGroup, peerList);
			
			for (PeerInfo peerInfo : peerList) {
				jsonObj = new JSONObject();
				jsonObj.put("id", peerInfo.getPeer_id());
				
				// Network type 0 is WiFi, 1 is 3G and 2 is LTE; any other value is reported as 2G.
				if (peerInfo.getNetwork_type() == 0) {
					jsonObj.put("status", "WiFi");
				} else if (peerInfo.getNetwork_type() == 1) {
					jsonObj.put("status", "3G");
				} else if (peerInfo.getNetwork_type() == 2) {
					jsonObj.put("status", "LTE");
				} else {
					jsonObj.put("status", "2G");
				}
				
				String ssid = peerManager.resolveAddress(peerInfo.getPeer_id());
				
				// sameAP is true only when resolveAddress returns a non-empty string.
				if(ssid != null && !ssid.isEmpty()) {
					jsonObj.put("sameAP", true);
				} else {
					jsonObj.put("sameAP", false);
				}
				jsonArr.put(jsonObj);
			}
			
			returnJsonObj.put("peer", jsonArr);
			
			SharePlayLibraryManager spMgr = SharePlayLibraryManager.getInstance(userGroup);
			
			// A paused SharePlay manager adds a deviceListChanged notification. Clearing the flag
			// keeps that notification out of later replies until the manager is paused again.
			if(spMgr.getPaused()){
				JSONObject notiObj = new JSONObject();
				JSONArray notiArr = new JSONArray();
				notiObj.put("deviceListChanged",true);
				notiArr.put(notiObj);
				returnJsonObj.put("notification", notiArr);
				spMgr.setPaused(false);
			}
			return ResponseBuilder.ok(returnJsonObj, MediaType.APPLICATION_JSON).build();
		} catch (IOException e) {
			String userID = SignInManager.getUserIdByGroup(userGroup);
			logger.error("getGroupPeerList for "+userID);
			JSONObject errJsonObj = new JSONObject();	
			String errMsg = e.getMessage();
			
			// The error code is the integer before the first colon of the message. For example,
			// "-99: ..." gives -99 and result -703322, while a null message leaves 0, which maps
			// to -703323.
			int errCode = 0;
			if (errMsg != null) {
				errCode = Integer.valueOf(errMsg.split(":")[0].trim());
			}
			errJsonObj.put("errorCode", errCode);
			
			if(errCode == -2) {
				errJsonObj.put("result", "-703321");
			} else if(errCode == -99) {
				errJsonObj.put("result", "-703322");
			} else if (errCode == -112) {
				errJsonObj.put("result", "-703324");
			} else {
				errJsonObj.put("result", "-703323");
			}
			
			return ResponseBuilder.status(Status.SERVICE_UNAVAILABLE, errJsonObj, MediaType.APPLICATION_JSON).build();			
		} catch (Exception e) {			
			String userID = SignInManager.getUserIdByGroup(userGroup);
			logger.error("getGroupPeerList for " + userID);
			JSONObject errJsonObj = new JSONObject();			
			return ResponseBuilder.status(Status.SERVICE_UNAVAILABLE, errJsonObj, MediaType.APPLICATION_JSON).build();	
		}

	}

	/**
	 * Only when the request carries Connection: close, sets Content-Length to the length of
	 * jsonObj printed with a two-space indent. Failures are logged and otherwise ignored.
	 */
	private static void setResponseLength(HttpServletRequest request, HttpServletResponse response,
			JSONObject jsonObj) {
		
		try {
			String connStatus = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(connStatus))
				response.setContentLength(jsonObj.toString(2).length());

		} catch (Exception e1) {
			logger.error(e1.getMessage(), e1);
		}
	}
}
