/*
 * Forwards transfer requests from this node to the source device's REST API over HTTP on port
 * 8080, records the resulting sessions in SessionManager and hands the outcome back as JAX-RS
 * Responses. On failure the methods return a JSON body with an empty sessionId and a result code
 * string. Static maps keyed by session id hold save, sender and resume thread objects between the
 * calls that add and remove them. Validation helpers return "OK" or an error code whose value
 * depends on the current tab. Other helpers fetch a save session, copy or move files to a local
 * target folder and list protected system paths.
 */
package pcloud.session.check;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import app.upnp.DeviceXmlParser;
import link.util.rest.ResponseBuilder;
import link.util.system.NetworkUtil;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.device.ListRequestValidator;
import pcloud.net.http.client.ApiClient;
import pcloud.session.SessionManager;
import pcloud.signin.SignInManager;
import pcloud.core.save.thread.SaveThread;

import sconnect.system.OS;

public class TransferForwarder {
	private static Logger log = LoggerFactory.getLogger(TransferForwarder.class);
	/**
	 * Shared by every caller for the whole process; a second put for the same sessionId replaces
	 * the earlier thread.
	 */
	private static HashMap saveThreadMap = new HashMap();
	public static void addSaveThread(String sessionId, SaveThread saveThread) {
		log.debug("add saveThread : " + sessionId);
		saveThreadMap.put(sessionId, saveThread);
	}

	public static SaveThread removeSaveThread(String sessionId) {
		log.debug("remove saveThread : " + sessionId);
		// Returns null when no thread was registered under this sessionId, so callers must handle
		// a missing entry.
		return (SaveThread) saveThreadMap.remove(sessionId);
	}
	
	/**
	 * Same add/remove pattern as saveThreadMap, but for UploadThread instances.
	 */
	private static HashMap senderThreadMap = new HashMap();
	public static void addSenderThread(String sessionId, UploadThread uploadThread) {
		log.debug("add senderThread : " + sessionId);
		senderThreadMap.put(sessionId, uploadThread);
	}

	public static UploadThread removeSenderThread(String sessionId) {
		log.debug("remove senderThread : " + sessionId);
		return (UploadThread) senderThreadMap.remove(sessionId);
	}
	
	/**
	 * Holds ResumeUploadThread instances keyed by sessionId; removeResumeThread returns null for
	 * an unknown id.
	 */
	private static HashMap resumeThreadMap = new HashMap();
	private static HashMap fileSessionMap = new HashMap();
	public static void addResumeThread(String sessionId, ResumeUploadThread resumeThread) {
		log.debug("add resumeThreadMap : " + sessionId);
		resumeThreadMap.put(sessionId, resumeThread);
	}

	public static ResumeUploadThread removeResumeThread(String sessionId) {
		log.debug("remove resumeThreadMap : " + sessionId);
		return (ResumeUploadThread) resumeThreadMap.remove(sessionId);
	}

	@SneakyThrows
	public static Response forwardUpload(String currentTab, String controllerId, String sourceId, String targetId, String requestBody,String controllerName, String sourceName, String targetName, String deleteAfterUpload,String relay,HttpServletRequest request,HttpServletResponse response,String deviceProgress,int maxLimitCount,boolean isPersonal,int transferOption, long totalBytes, int portMode, String baseTargetPath, String postfix, String extraInfo) 
	{
		String result = "";
		// Without a signed-in group the source device's URL cannot be built, so the request ends
		// here with a 500 and code "-70A315".
		String groupId = SignInManager.extractGroupId(request);
		if(groupId == null || groupId.trim().length() == 0)
		{
			log.error("**ERROR** Log-off Status");
			JSONObject errorJson = new JSONObject();
			try {
				errorJson.put("sessionId", "");
				errorJson.put("result", "-70A315");
			} catch (JSONException e) {
				log.error(e.getMessage(), e);
			}
			applyConnectionClose(request, response, errorJson);
			return ResponseBuilder.status(Status.INTERNAL_SERVER_ERROR, errorJson,MediaType.APPLICATION_JSON).build();
		}
		// The source device is always contacted on this fixed port.
		String port = ":8080";
		log.error("@@@ forwardupload, groupid : " + groupId);
		// Only the three names are URL-encoded; the ids, tab, deleteAfterUpload and relay values
		// are appended exactly as received.
		final String uploadapi = ApiClient.buildUrl(sourceId, groupId, port, "/api/pCloud/transfer/upload?currentTab=" + currentTab +
						"&" + "controllerId=" + controllerId + 
						"&" + "sourceId=" + sourceId +
						"&" + "targetId=" + targetId + 
						"&" + "cName=" + URLEncoder.encode(controllerName, "UTF-8") + 
						"&" + "sName=" + URLEncoder.encode(sourceName, "UTF-8") +  
						"&" + "tName=" + URLEncoder.encode(targetName, "UTF-8") +
						"&" + "deleteAfterUpload=" + deleteAfterUpload +
						"&" + "relay=" + relay);
		String urlString = uploadapi;
		// Optional parameters are appended only when set. For example, deviceProgress "VISIBLE"
		// with maxLimitCount 10 adds "&deviceProgress=VISIBLE&maxLimitCount=10", and an empty
		// baseTargetPath or postfix adds nothing.
		if(deviceProgress.equals("VISIBLE"))
			urlString = urlString + "&deviceProgress=VISIBLE"+
								   "&"+"maxLimitCount="+maxLimitCount;
		if(isPersonal){
			urlString = urlString +"&isPersonal="+isPersonal;
		}
		if(!baseTargetPath.isEmpty()){
			urlString = urlString +"&baseTargetPath=" + URLEncoder.encode(baseTargetPath,"UTF-8");
		}
		if(!postfix.isEmpty()){
			urlString = urlString +"&postfix=" + URLEncoder.encode(postfix,"UTF-8");
		}			
		HttpClient httpClient = null;
		HttpResponse httpResponse = null;
		HttpPost httppost = null;
		try 
		{
			httpClient = new ApiClient();
			httppost = new HttpPost(urlString);
			
			// connection keep-alive
			httppost.setHeader("Connection","keep-alive");
			
			// The client's body is forwarded unchanged as the JSON entity of the POST.
			httppost.setEntity(new StringEntity(requestBody, "application/json", "UTF-8"));
			httpResponse = httpClient.execute(httppost);

			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) 
			{
				String responseString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
				
				JSONObject responseJson = new JSONObject(responseString);
				// A 200 answer without a sessionId still counts as a failure. The code built here,
				// e.g. "-70A313:200", is thrown and then kept by the generic catch below because
				// result is no longer empty.
				if (responseJson.isNull("sessionId")) 
				{
					log.error("***ERROR*** Sender session Id is null");
					result = appendPort("-70A313", httpResponse.getStatusLine().getStatusCode());
					throw new Exception(result);
				}
				
				String sessionId = responseJson.getString("sessionId");
				JSONObject requestJson = new JSONObject(requestBody);
				if(requestJson.has("noOfTotalFiles"))
					 responseJson.put("noOfTotalFiles", requestJson.getInt("noOfTotalFiles"));
				// Registers the session locally under the id chosen by the source device before
				// the reply is returned, with 0 as the numeric argument.
				SessionManager.createSession(sessionId, controllerId, sourceId, targetId, controllerName, sourceName, targetName, 0, currentTab, deleteAfterUpload, groupId, transferOption,totalBytes,portMode,baseTargetPath,postfix,extraInfo);
				
				//Create Thread For ABA Save
				if (controllerId.equalsIgnoreCase(targetId)) 
				{
					try {
						// A second session is created only when this lookup, made with the false
						// flag, finds none. The createSession call above passes 0 and this one
						// passes 2, so the two calls are told apart by that value.
						JSONObject session = SessionManager.getSession(sessionId, false, groupId);
						if (session == null) 
						{
							SessionManager.createSession(sessionId, controllerId, sourceId, targetId, controllerName, sourceName, targetName, 2, currentTab, deleteAfterUpload, groupId, transferOption,totalBytes,portMode,baseTargetPath,postfix,extraInfo);
							JSONObject fileSession = SessionManager.getSession(sessionId, false, groupId);
							if (fileSession != null) 
							{
								// The file count and pending file name are written straight into
								// the returned session object and then saved with refreshSession;
								// a refresh failure is only logged.
								if (requestJson.has("noOfTotalFiles"))
									fileSession.put("noOfTotalFiles", requestJson.getInt("noOfTotalFiles"));
								if (requestJson.has("pendingTransferFile"))
									fileSession.put("pendingTransferFile", requestJson.getString("pendingTransferFile"));
								try {
									SessionManager.refreshSession(sessionId, false, groupId);
								} catch (Exception e) {
									log.error(e.getMessage(), e);
								}
							}
							// A low-priority daemon thread runs SessionChecker for this session
							// and does not keep the JVM alive on shutdown.
							Thread sessionChecker = new Thread(new SessionChecker(sessionId, groupId));
							sessionChecker.setName("UploadCheckThread");
							sessionChecker.setDaemon(true);
							sessionChecker.setPriority(Thread.MIN_PRIORITY);
							sessionChecker.start();
						}
					} catch (Exception e) {
						log.error("Fail to create ABA Save sessionId"+sessionId);
					}
				}
				
				// Must run before the Response is built, because it sets Content-Length on the
				// servlet response when the client asked for Connection: close.
				applyConnectionClose(request, response, responseJson);
				return ResponseBuilder.ok(responseJson, MediaType.APPLICATION_JSON).build();
			} 
			else 
			{
				if (httpResponse != null) 
				{
					// For a non-200 answer the remote status code is passed through, together with
					// its body as JSON when the body is non-empty.
					int status = httpResponse.getStatusLine().getStatusCode();
					log.error("Status:" + status);
					try 
					{
						String content = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						if (content != null && !content.isEmpty()) 
						{
							Response.ResponseBuilder builder = Response.status(status);
							builder.entity(content);
							builder.type("application/json");
							return builder.build();
						} 
						else 
						{
							return Response.status(status).build();
						}
					} 
					catch (Exception e) {
						return Response.status(status).build();
					}
				} 
				else 
				{
					log.error("Response is null");
					Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
				}
			}
		} 
		
		catch (MalformedURLException e) 
		{
			log.error("***ERROR*** URL error" + urlString);
			result = DeviceXmlParser.errorMessage("-70A318",e.getMessage(), e.getCause());
		} 
		catch (JSONException e) 
		{
			log.error("***ERROR*** JSONObject error");
			result = DeviceXmlParser.errorMessage("-70A314", e.getMessage(), e.getCause());
		} 
		catch (IOException e) 
		{
			log.error("***ERROR*** IO error" + urlString);
			result = DeviceXmlParser.errorMessage("-70A319", e.getMessage(), e.getCause());
		} 
		catch (Exception e) 
		{
			log.error("***ERROR*** Exception error");
			if (result.isEmpty())
			{
				result = DeviceXmlParser.errorMessage("-70A31A",e.getMessage(),e.getCause());
			}
		} 
		finally 
		{
			// The client is built inside the try, so it can still be null here if construction
			// failed; shutting down its connection manager releases the connection kept alive by
			// the header above.
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
		}

		// Reached only from the catch blocks or the null-response branch; result carries the code
		// chosen there.
		JSONObject errorJson = new JSONObject();
		try 
		{
			errorJson.put("sessionId", "");
			errorJson.put("result", result);
			applyConnectionClose(request, response, errorJson);
		} 
		catch (JSONException e) 
		{
			log.error(e.getMessage(), e);
		}
		return ResponseBuilder.status(Status.INTERNAL_SERVER_ERROR, errorJson,MediaType.APPLICATION_JSON).build();
	}
	
	/**
	 * Returns true once the session is found and marked STOPPED with reason PAUSE, even if the
	 * refresh afterwards fails. Returns false when the lookup with the true flag finds no session
	 * or any step throws.
	 */
	public static boolean pauseUpload(String sessionId, boolean sessionExist, String groupId) 
	{
		try 
		{
			JSONObject resumeSession = SessionManager.getSession(sessionId, true, groupId);
			if (resumeSession != null) 
			{
				resumeSession.put("status", "STOPPED");
				resumeSession.put("stopReason", "PAUSE");
				resumeSession.put("stopReasonCode", "ResErrorCode.E_D2D_PAUSE");

				try 
				{
					SessionManager.refreshSession(sessionId, true, groupId);
				} 
				catch (Exception e) 
				{
					log.error(e.getMessage(), e);
				}
				
				return true;
			} 
			else 
			{
				log.error("Fail to change status of resume upload sessionId :" + sessionId);
			}
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Asks the source device to resume an existing upload session. It updates the local session
	 * only after the device answers 200.
	 */
	public static Response forwardResume(String sessionId,String sourceId,String relay,HttpServletRequest request,HttpServletResponse response,String deviceProgress,int maxLimitCount) 
	{
		String result = "";
		String groupId = SignInManager.extractGroupId(request);
		// Unlike forwardUpload, this check uses isEmpty without trim, so a whitespace-only group
		// id gets past it; the log-off code here is "-70A311".
		if (groupId == null || groupId.isEmpty()) 
		{
			log.error("Log-off Status");
			JSONObject errorJson = new JSONObject();
			try {
				errorJson.put("sessionId", "");
				errorJson.put("result", "-70A311");
				applyConnectionClose(request, response, errorJson);
			} catch (JSONException e) {
				log.error(e.getMessage(), e);
			}
			return ResponseBuilder.status(Status.INTERNAL_SERVER_ERROR,errorJson, MediaType.APPLICATION_JSON).build();
		}

		String port = ":8080";
		// Created before the try, so the finally block can always shut it down.
		HttpClient httpClient = new ApiClient();
		// sessionId, sourceId and relay are inserted into the path and query without encoding.
		final String resumeapi = ApiClient.buildUrl(sourceId, groupId, port, "/api/pCloud/transfer/upload/sessions/" + sessionId + "?sourceId=" + sourceId + "&relay=" + relay);
		String urlString = resumeapi;
		if(deviceProgress.equals("VISIBLE"))
			urlString = urlString +"&deviceProgress=VISIBLE"+
								"&"+"maxLimitCount="+maxLimitCount;
		HttpPost objPost = new HttpPost(urlString);
		objPost.setHeader("Connection","keep-alive");
		// Copies the client's headers onto the outgoing POST. Content-Length is skipped because
		// the POST has no entity, so a copied length would not match its empty body.
		Enumeration<String> headerNames = request.getHeaderNames();
		while(headerNames.hasMoreElements()) {
			String name = headerNames.nextElement();
			if(name.equalsIgnoreCase("Content-Length"))
				continue;
			
			// Connection was already set to keep-alive above, so this check keeps that value
			// instead of the client's.
			if(!objPost.containsHeader(name)) {
				objPost.setHeader(name, request.getHeader(name));
			}
		}
		
		try 
		{
			HttpResponse httpResponse = httpClient.execute(objPost);
			// Any non-200 answer becomes a thrown code such as "-70A343:503", which the generic
			// catch keeps because result is already set.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				log.error("Resume Response is Error.RespCode:" + httpResponse.getStatusLine().getStatusCode());
				result = appendPort("-70A343", httpResponse.getStatusLine().getStatusCode());
				throw new Exception(result);
			}

			try {
				// This lookup uses the false flag, while pauseUpload uses true.
				JSONObject resumeSession = SessionManager.getSession(sessionId, false, groupId);
				if (resumeSession != null) {
					// Clears the pause state written by pauseUpload by setting the status back to
					// SENDING and both reason fields to the string "NULL".
					resumeSession.put("status", "SENDING");
					resumeSession.put("stopReason", "NULL");
					resumeSession.put("stopReasonCode", "NULL");

					try {
						SessionManager.refreshSession(sessionId, false, groupId);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
					applyConnectionClose(request, response, resumeSession);
				}
			} catch (JSONException e) {
				log.error(e.getMessage(), e);
			}

			// The client gets an empty 200 whether or not a local session was found to update.
			return Response.ok().build();
		} 
		catch (ClientProtocolException e) 
		{
			log.error("Fail to forwardResume connection.");
			result = DeviceXmlParser.errorMessage("-70A345",e.getMessage(), e.getCause());
		} 
		catch (IOException e) 
		{
			log.error("***ERROR*** IO error" + e.getMessage());
			result = DeviceXmlParser.errorMessage("-70A347",e.getMessage(), e.getCause());
		} 
		catch (Exception e) 
		{
			log.error("***ERROR*** error" + e.getMessage());
			if (result.isEmpty()) 
			{
				result = DeviceXmlParser.errorMessage("-70A348",e.getMessage(), e.getCause());
			}
		}
		finally 
		{
			httpClient.getConnectionManager().shutdown();
		}

		JSONObject errorJson = new JSONObject();
		try 
		{
			errorJson.put("sessionId", "");
			errorJson.put("result", result);
			applyConnectionClose(request, response, errorJson);
		} 
		catch (JSONException e) 
		{
			log.error(e.getMessage(), e);
		}
		return ResponseBuilder.status(Status.INTERNAL_SERVER_ERROR,errorJson, MediaType.APPLICATION_JSON).build();
	}
	
	/**
	 * Counts sending sessions in the group whose targetId matches case-insensitively and reports
	 * true when the count is above 4. For example, 5 matching sessions give true and 4 give false.
	 * If the lookup or parsing throws, only the sessions counted so far are used, and a null
	 * targetId never matches.
	 */
	private static boolean hasExcessTransfers(String targetId, String groupId) {
		int count = 0;
		boolean excess = false;
		try {
			// If target device conenct 5 over devices.
			JSONArray arr = SessionManager.getSendingSessions(groupId);
			for (int j = 0; j < arr.length(); j++) {
				JSONObject obj = arr.getJSONObject(j);
				String tid = obj.getString("targetId");
				if (targetId != null && targetId.equalsIgnoreCase(tid)) {
					count++;
				}
			}
		} catch (Exception e) {
			log.error("status Exception : "+e.getMessage());
		}

		if(count > 4) {
			log.error("Same target transfer is " + count + ":" + targetId);
			excess = true;
		}
		return excess;
	}

	/**
	 * Sizes the response body only for clients that sent "Connection: close". The length is taken
	 * from the JSON printed with an indent of 2, so the entity written later has to use the same
	 * form to match. Errors are logged and never stop the caller.
	 */
	private static void applyConnectionClose(HttpServletRequest request, HttpServletResponse response, JSONObject json)
	{
		try
		{
			String conn = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(conn))
			{
				// in case of connection: close, set Content-Length on the response
				int contentLength = json.toString(2).length();
				response.setContentLength(contentLength);
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Looks up the session's targetId with the true flag and GETs that device's save-session
	 * record, requesting realSize and forceStop. It returns the parsed JSON on a 200 answer and
	 * null on any other status or error.
	 */
	public static JSONObject getSaveSession(String sessionId, String isDefaultPort, String groupId)
	{
		String deviceId = SessionManager.getSessionField(sessionId, "targetId",true, groupId);
		// A null or empty flag counts as "ON" and selects port 8080. Any other value, such as
		// "OFF", leaves the port out of the URL.
		if (isDefaultPort == null || isDefaultPort.isEmpty())
		{
			isDefaultPort = "ON";
		}

		String uri = ApiClient.buildUrl(deviceId, groupId, (isDefaultPort.equals("ON") ? ":8080" : ""), String.format("/api/pCloud/transfer/save/sessions/%s?realSize=TRUE&forceStop=TRUE", sessionId));
		
		HttpClient httpClient = new ApiClient();
		HttpGet httpGet = new HttpGet(uri);
		httpGet.setHeader("Connection","keep-alive");
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200)
			{
				String responseString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
				JSONObject responseJson = new JSONObject(responseString);
				
				return responseJson;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Joins a code and an HTTP status with a colon, e.g. ("-70A343", 404) gives "-70A343:404".
	 */
	private static String appendPort(String message, int statusCode)
	{
		return message+":"+Integer.toString(statusCode);
	}
	
	/**
	 * Applies each replaceAll in the order listed, so every entity is replaced by exactly the
	 * string on its right. None of the patterns contains regex metacharacters, so each is matched
	 * literally.
	 */
	public static String unescapeHtml(String htmlStr) {
		 String replaceStr = htmlStr;

		 replaceStr = replaceStr.replaceAll("&#40;",       "(");
		 replaceStr = replaceStr.replaceAll("&lt;",       "<");
		 replaceStr = replaceStr.replaceAll("&gt;",       ">");
		 replaceStr = replaceStr.replaceAll("&#39;",       "‘");
		 replaceStr = replaceStr.replaceAll("&#35;",       "#");
		 replaceStr = replaceStr.replaceAll("&amp;",       "&&");
		 replaceStr = replaceStr.replaceAll("&#41;",       ")");
		 return replaceStr;
	 }
	
	/**
	 * Checks run in a fixed order, and the first failure decides the code: nulls, then the
	 * sessionId category, then empty ids, then deleteAfterUpload, then the videoDetails content.
	 * After those come whitespace-only ids, the per-target transfer limit and peerId. Most checks
	 * return a "-60A3.." code on the UPLOAD tab and a "-70A3.." code on any other tab.
	 */
	public static String validateTransferParams(String currentTab, String sessionId, String controllerId, String sourceId, String targetId, String groupId, String peerId,
			String deleteAfterUpload, JSONObject videoDetails, String targetName) 
	{
		String result = "OK";
		if (sessionId == null || controllerId == null || sourceId == null || targetId == null || deleteAfterUpload == null) 
		{
			if (currentTab.equalsIgnoreCase("UPLOAD"))
				result = "-60A310";
			else
				result = "-70A3C9";
				
		} 
		else if(!sessionId.equalsIgnoreCase("DOC") && !sessionId.equalsIgnoreCase("MUSIC") && !sessionId.equalsIgnoreCase("VIDEO") && !sessionId.equalsIgnoreCase("PHOTO") && !sessionId.equalsIgnoreCase("FILE"))
		{
			if (currentTab.equalsIgnoreCase("UPLOAD"))
				result = "-60A311";
			else
				result = "-70A3D1";
		}
		else if(controllerId.isEmpty() ) 
		{
			if (currentTab.equalsIgnoreCase("UPLOAD"))
				result = "-60A312";
			else
				result = "-70A3D2";
		}
		else if(sourceId.isEmpty()) 
		{
			if (currentTab.equalsIgnoreCase("UPLOAD"))
				result = "-60A313";
			else
				result = "-70A3D3";
		}
		else if(targetId.isEmpty()) 
		{
			if (currentTab.equalsIgnoreCase("UPLOAD"))
				result = "-60A314";
			else
				result = "-70A3D4";
		}
		else if (!deleteAfterUpload.equalsIgnoreCase("YES") && !deleteAfterUpload.equalsIgnoreCase("NO")) 
		{
			if (currentTab.equalsIgnoreCase("UPLOAD"))
				result = "-60A315";
			else
				result = "-70A3D5";
		}
		
		if (!result.equals("OK")) 
			return result;


		try {
			// A FILE request without a "view" key is checked as a path selection needing status,
			// items and path. Every other request goes through the view and depth1 checks.
			if("FILE".equalsIgnoreCase(sessionId) && videoDetails.isNull("view"))
			{		
				if (videoDetails.isNull("status") || videoDetails.isNull("items") || videoDetails.isNull("path")) 
				{
					if (currentTab.equalsIgnoreCase("UPLOAD"))
						result = "-60A31F";
					else
						result = "-70A3D6";
				}
				else if(!videoDetails.getString("status").equalsIgnoreCase("INCLUDE") && !videoDetails.getString("status").equalsIgnoreCase("EXCLUDE"))
				{
					if (currentTab.equalsIgnoreCase("UPLOAD"))
						result = "-60A318";
					else
						result = "-70A3D7";
				}
				else if(videoDetails.getString("path").isEmpty())
				{
					if (currentTab.equalsIgnoreCase("UPLOAD"))
						result = "-60A319";
					else
						result = "-70A3D8";
				}
			}
			else
			{
				// Both the missing-key branch and the missing depth1.status branch return the same
				// code pair.
				if(videoDetails.isNull("view") || videoDetails.isNull("depth1"))
				{
					if (currentTab.equalsIgnoreCase("UPLOAD"))
						result = "-60A31A";
					else
						result = "-70A3C8";
				}
				else if(videoDetails.getJSONObject("depth1").isNull("status"))
				{
					if (currentTab.equalsIgnoreCase("UPLOAD"))
						result = "-60A31A";
					else
						result = "-70A3C8";
				}
				else if(!videoDetails.getString("view").equalsIgnoreCase("SONG") && !videoDetails.getString("view").equalsIgnoreCase("ALBUM") && !videoDetails.getString("view").equalsIgnoreCase("ARTIST") && !videoDetails.getString("view").equalsIgnoreCase("GENRE") && !videoDetails.getString("view").equalsIgnoreCase("IMAGE") && !videoDetails.getString("view").equalsIgnoreCase("CLIP")  && !videoDetails.getString("view").equalsIgnoreCase("DOC")  && !videoDetails.getString("view").equalsIgnoreCase("LOCATION")  )
				{
					if (currentTab.equalsIgnoreCase("UPLOAD"))
						result = "-60A31B";
					else
						result = "-70A3D9";
				}
				else if(!videoDetails.getJSONObject("depth1").getString("status").equalsIgnoreCase("INCLUDE") && !videoDetails.getJSONObject("depth1").getString("status").equalsIgnoreCase("EXCLUDE"))
				{
					if (currentTab.equalsIgnoreCase("UPLOAD"))
						result = "-60A31C";
					else
						result = "-70A3E1";
				}
				// LOCATION requests get their own parameter validation
				if(videoDetails.getString("view").equalsIgnoreCase("LOCATION"))
				{
					String validationResult = ListRequestValidator.getInstance().validateRequest(videoDetails);
					if(!validationResult.equals("OK")) 
						return validationResult;
				}
			}
			
			if(!result.equals("OK")) 
				return result;
		} catch (JSONException e) {
			if (currentTab.equalsIgnoreCase("UPLOAD"))
				result = "-60A316";
			else
				result = "-70A3C7";
			return result;
		}
		
		
		// The earlier checks used isEmpty without trim, so this catches whitespace-only values.
		// For example, a controllerId of " " passes the first chain but returns "-60A321" here on
		// the UPLOAD tab.
		if(sessionId == null || sessionId.trim().isEmpty() || controllerId == null || controllerId.trim().isEmpty() || sourceId == null || sourceId.trim().isEmpty() || targetId == null || targetId.trim().isEmpty() || deleteAfterUpload == null || deleteAfterUpload.isEmpty()) 
		{
			log.error("controllerId,sourceId and targetId are mandatory parameters.");
			if (currentTab.equalsIgnoreCase("UPLOAD"))
				return "-60A321";
			else
				return "-70A3C6";
		}
		
		// If target device conenct 5 over devices.
		if(hasExcessTransfers(targetId,groupId))
		{
			if (currentTab.equalsIgnoreCase("UPLOAD"))
			{
				log.error("/upload - Transfer Max Count Excess : target - " + targetName + " " + "-70A31E");
				return "-70A31E";
			}
			else
			{
				log.error("/download - Transfer Max Count Excess : target - " + targetName + " " + "-70A3F6");
				return "-70A3F6";
			}
		}

		// The group id is not checked here; only a null peerId is treated as signed out.
		if(peerId == null){
			log.error("currentPeerID is null.SignOut Status");
			if (currentTab.equalsIgnoreCase("UPLOAD"))
				return "-70A311";
			else
				return "-70A3C2";
		}
		
		return "OK";
	}
	
	/* Check baseTargetPath */
	public static String checkBaseTargetPath(String currentTab, String baseTargetPath){
		log.info("getBaseTargetPath ==== start");
		File baseTargetFd = null;;
		try {
			baseTargetFd = new File(baseTargetPath);	
			if(baseTargetFd.exists()==false){
				log.info("Not Exist baseTargetPath" + baseTargetPath );
				if(currentTab.equalsIgnoreCase("UPLOAD"))
					return "-70A3102";
				else if(currentTab.equalsIgnoreCase("DOWNLOAD"))
					return "-70A3F8";
				else if(currentTab.equalsIgnoreCase("SAVE"))
					return "-70A376";
				else if(currentTab.equalsIgnoreCase("AUTOUPLOAD"))
					return "-70A3B7";
				return "OK";
			}
		
		} catch (Exception e) {
			log.info("Invalid path " + baseTargetPath);
			log.error(e.getMessage(), e);
			if(currentTab.equalsIgnoreCase("UPLOAD"))
				return "-70A3102";
			else if(currentTab.equalsIgnoreCase("DOWNLOAD"))
				return "-70A3F8";
			else if(currentTab.equalsIgnoreCase("SAVE"))
				return "-70A376";
			else if(currentTab.equalsIgnoreCase("AUTOUPLOAD"))
				return "-70A3B7";
			return "OK";
		}
		log.info("getBaseTargetPath ==== end");
		return "OK";

	}

	/**
	 * Copies each listed file into targetPath, or moves it when ismove is exactly "YES"
	 * (case-sensitive). Processing stops at the first failure, and files already handled stay in
	 * place.
	 */
	public static String transferToLocalTargetPath2(List result, String targetPath, String ismove)
	{
		String transferResult = "OK";
		
		log.info("transferToLocalTargetPath() ======= Start");
		for (int i=0; i<result.size(); i++)
		{
			String fileName;
			String srcfile = (String) result.get(i);
			int tempStart = srcfile.length();
			// Keeps the text after the last platform separator as the name, e.g. "/a/b/c.txt"
			// gives "c.txt" on Unix; a path with no separator is used whole.
			fileName = srcfile.substring(srcfile.lastIndexOf(File.separator)+1, tempStart);
			File srcFile = new File(srcfile);

			try 
			{
				// The file is built through makeSafeFile rather than by joining the strings
				// directly; an IOException it raises gives "-70A3105" from the outer catch.
				File targetFile = DeviceXmlParser.makeSafeFile(targetPath +  File.separator + fileName);

				try 
				{
					if (ismove.equals("YES")) {
						FileUtils.moveFile(srcFile, targetFile);
					} else {
						FileUtils.copyFile(srcFile, targetFile);
					}
				} 
				catch (IOException e) 
				{
					log.error(e.getMessage(), e);
					// After a failed copy or move, the source file is deleted if it still exists,
					// and "-70A3105" is returned.
					if (srcFile.exists()) {
						srcFile.delete();
					}
					log.info("ResErrorCode.E_tf_ul_UnableToCopyFile");
					return "-70A3105";
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				log.info("ResErrorCode.E_tf_ul_UnableToCopyFile");
				return "-70A3105";
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				log.info("ResErrorCode.E_tf_ul_EmptyBaseTargetPath");
				return "-70A3101";
			}
			
		}
		
		
		log.info("transferToLocalTargetPath() ======= End");
		return transferResult;
	}
	
	/**
	 * On Windows, each directory reported by NetworkUtil is added upper-cased and skipped when
	 * null or empty, giving at most four entries. Every other OS gets the fixed list below in its
	 * original letter case.
	 */
	public static ArrayList getProtectedPaths()
	{
		ArrayList pathList = new ArrayList();

		if (OS.OSType.Windows == OS.getType()) {
			String winDir = NetworkUtil.getWindowsDir();
			if (winDir != null && !winDir.isEmpty())
				pathList.add(winDir.toUpperCase());

			String programFilesDir = NetworkUtil.getProgramFilesDir();
			if (programFilesDir != null && !programFilesDir.isEmpty())
				pathList.add(programFilesDir.toUpperCase());

			String systemDir = NetworkUtil.getSystemDir();
			if (systemDir != null && !systemDir.isEmpty())
				pathList.add(systemDir.toUpperCase());

			String tempDir = NetworkUtil.getTempDir();
			if (tempDir != null && !tempDir.isEmpty())
				pathList.add(tempDir.toUpperCase());
		} else {
			// Fifteen fixed root paths, used as given, for non-Windows systems.
			pathList.add("/opt");
			pathList.add("/tmp");
			pathList.add("/var");
			pathList.add("/etc");
			pathList.add("/Applications");
			pathList.add("/cores");
			pathList.add("/Network");
			pathList.add("/System");
			pathList.add("/sbin");
			pathList.add("/Library");
			pathList.add("/private");
			pathList.add("/bin");
			pathList.add("/usr");
			pathList.add("/dev");
			pathList.add("/net");
		}

		return pathList;
	}

}
