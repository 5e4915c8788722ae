/*
 * Sends XML POST requests, signed in OAuth 1.0 HmacSHA1 style, to the sign-in server and the
 * storage gateway, and turns the replies into error codes, JSON objects or maps. Every request
 * goes through post, which needs a token, registers the request so abortAll can abort it, and
 * returns the status code and body, or null when nothing came back. postFwk fills in the user,
 * group and peer ids of device requests, and parse reads the XML replies. getAuthKey can also let
 * a provider's own client build the reply XML without any request.
 */
package pcloud.transfer;

import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import link.util.system.HttpClientFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pcloud.media.UserInfo;
import pcloud.signin.SignInManager;
import pcloud.sync.CloudProvider;

/**
 * Client of the sign-in server (Nimbus Share FWK, /sup/device/*) and of the storage gateway
 * (&lt;sp&gt;/files/upload|download, multisp/files/*): signed XML POSTs as WebStorageGateway sends them.
 */
public class StorageGateway {
	private static final Logger logger = LoggerFactory.getLogger(StorageGateway.class);

	/**
	 * Requests in flight, shared by every caller and guarded by its own lock, so abortAll can
	 * reach requests running on other threads.
	 */
	private static final HashSet<HttpPost> activeRequests = new HashSet<HttpPost>();

	/**
	 * Gets the upload/download location of one file (the gateway's Response XML) into the request.
	 * With localAuth the provider's own client builds that Response XML instead of the gateway.
	 * @return "OK" or an error code
	 */
	public final String getAuthKey(TransferRequest request, boolean localAuth, boolean touch) {
		String result;
		try {
			String responseXml;
			// The local path is used only when the lower-cased provider name is a known
			// CloudProvider; otherwise the gateway is asked.
			if (localAuth && CloudProvider.isProvider(request.getProvider().toLowerCase())) {
				CloudProvider provider = CloudProvider.createProvider(request.getProvider().toLowerCase());
				responseXml = request.getAction().equals("Upload")
						? provider.getUploadXml(request.getUserName(), request)
						: provider.getDownloadXml(request.getUserName(), request);
				// With no request sent, an empty or null XML is the only failure that can be
				// detected here.
				result = (responseXml == null || responseXml.isEmpty()) ? "-80B35A" : "OK";
			} else {
				UserInfo user = UserInfo.getExisting(request.getUserName());
				if (user == null) {
					return "-80B351";
				}
				// A null reply means the server gave no answer or there was no token, which is
				// kept apart from an error the server reports.
				String[] reply = post(request.buildUrl(), user.getUserId(), user.getToken(), RequestXmlBuilder.buildRequest(request));
				if (reply == null) {
					return "-80B35D";
				}
				responseXml = reply[1];
				// Any status other than 200 takes its error code from the body instead.
				result = reply[0].equals("200") ? "OK" : ResponseParser.parseErrorCode(responseXml);
			}
			if (result.equals("OK")) {
				// Both paths share this step: the reply XML fills the request, and touch runs only
				// after that succeeds.
				if (!ResponseParser.parseResponse(responseXml, request)) {
					return "-80B356";
				}
				if (touch) {
					request.touch();
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = "-80B35D";
		}
		logger.info("getAuthKey(" + request.getAction() + ") : " + result);
		return result;
	}

	/** File list that a client selected for the session, read from the gateway for this user. */
	public final JSONObject getSelectedStorageFilesList(String sessionId, String userId, String authType, String groupId) {
		return requestFileList(SignInManager.getServerName() + "multisp/files/getSelectedFileList",
				"<Request><SessionID>" + sessionId + "</SessionID><UserID>" + userId + "</UserID><AuthType>" + authType
						+ "</AuthType></Request>", groupId);
	}

	public static JSONObject getUserFileList(String sessionId, String groupId) {
		return requestFileList(SignInManager.getServerName() + "multisp/files/getUserFileList",
				"<Request><SessionID>" + sessionId + "</SessionID></Request>", groupId);
	}

	private static JSONObject requestFileList(String url, String xml, String groupId) {
		JSONObject result = new JSONObject();
		// The user is looked up by group id here, whereas getAuthKey looks it up by the request's
		// user name.
		UserInfo user = UserInfo.getExisting(groupId);
		if (user == null) {
			result.put("ResErrorCode", "-80B351");
			return result;
		}
		String[] reply = post(url, user.getUserId(), user.getToken(), xml);
		if (reply == null) {
			result.put("ResErrorCode", "-80001E");
		} else if (reply[0].equals("200")) {
			result.put("ResErrorCode", "OK");
			// Only a 200 reply adds Response, and its body is parsed as JSON; every result carries
			// ResErrorCode.
			result.put("Response", new JSONObject(reply[1]));
		} else {
			result.put("ResErrorCode", ResponseParser.parseErrorCode(reply[1]));
		}
		return result;
	}

	/** Checks with the sign-in server that this PC is still registered to the user's group. */
	public static String validateUserDevice(String groupId, String userId, JSONObject connection) {
		String[] reply = postFwk("sup/device/getuserdevice", groupId, userId, connection);
		if (reply == null) {
			return "-80B350";
		}
		if (!reply[0].equals("200")) {
			return ResponseParser.parseErrorCode(reply[1]);
		}
		try {
			HashMap devices = parseDevices(reply[1]);
			// OK only if this connection's peerId is among the group's devices; a missing peerId
			// throws into the catch below.
			return devices.containsKey(connection.getString("peerId")) ? "OK" : "-80B382";
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return "-80B355";
		}
	}

	/** Presence/STUN servers the sign-in server gives now: {result, resultDetail:{PresenceServer, STUNServer}}. */
	public static JSONObject getNtsServerInfo(JSONObject connection) {
		// groupId and userId come from the connection itself and are empty strings when absent.
		String[] reply = postFwk("sup/device/getntsserverinfo", connection.optString("groupId"),
				connection.optString("userId"), connection);
		if (reply == null) {
			return null;
		}
		JSONObject info = new JSONObject();
		JSONObject detail = new JSONObject();
		if (!reply[0].equals("200")) {
			info.put("result", ResponseParser.parseErrorCode(reply[1]));
		} else {
			try {
				Element root = parse(reply[1]).getDocumentElement();
				// Only the first element of each tag is read, and a missing tag is left out of
				// resultDetail instead of being set empty.
				for (String tag : new String[] { "PresenceServer", "STUNServer" }) {
					NodeList nl = root.getElementsByTagName(tag);
					if (nl.getLength() > 0) {
						detail.put(tag, nl.item(0).getTextContent());
					}
				}
				info.put("result", "OK");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				info.put("result", "-80B355");
			}
		}
		// resultDetail is present even when the result is an error, and is empty then.
		info.put("resultDetail", detail);
		return info;
	}

	/** Devices registered to the group: peerId to device name. */
	public static HashMap getUserDevices(String groupId) {
		JSONObject connection = SignInManager.getConnectionInfo(groupId);
		if (connection == null || !connection.has("userId")) {
			return null;
		}
		String[] reply = postFwk("sup/device/getuserdevice", groupId, connection.optString("userId"), connection);
		if (reply == null || !reply[0].equals("200")) {
			return null;
		}
		try {
			return parseDevices(reply[1]);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Each aborted request makes its execute call throw, so its post returns null; post's later
	 * removal from the cleared set does no harm.
	 */
	public static void abortAll() {
		synchronized (activeRequests) {
			for (Iterator<HttpPost> it = activeRequests.iterator(); it.hasNext();) {
				it.next().abort();
			}
			activeRequests.clear();
		}
	}

	private static String[] postFwk(String path, String groupId, String userId, JSONObject connection) {
		// The connection's own portal wins; the server URL is used only when UserPortal is missing
		// or empty.
		String portal = connection.optString("UserPortal", "");
		if (portal.isEmpty()) {
			portal = SignInManager.getServerUrl();
		}
		// The trailing slash lets the path be appended directly, as in
		// portal/sup/device/getuserdevice.
		if (!portal.endsWith("/")) {
			portal += "/";
		}
		String xml = "<Request><UserID>" + userId + "</UserID><GroupID>" + groupId + "</GroupID><PeerID>"
				+ connection.optString("peerId") + "</PeerID></Request>";
		// A connection without a token makes post return null, which callers report as
		// unreachable.
		return post(portal + path, userId, connection.optString("token", null), xml);
	}

	/**
	 * Maps each Device's PeerID to its DeviceName, or to "" when there is no name; devices without
	 * a PeerID are skipped, and a repeated PeerID keeps the later name.
	 */
	private static HashMap parseDevices(String xml) throws Exception {
		HashMap devices = new HashMap();
		NodeList nl = parse(xml).getDocumentElement().getElementsByTagName("Device");
		for (int i = 0; i < nl.getLength(); i++) {
			Element device = (Element) nl.item(i);
			NodeList id = device.getElementsByTagName("PeerID");
			NodeList name = device.getElementsByTagName("DeviceName");
			if (id.getLength() > 0) {
				devices.put(id.item(0).getTextContent(), name.getLength() > 0 ? name.item(0).getTextContent() : "");
			}
		}
		return devices;
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External DTDs, external entities, XInclude and entity expansion are turned off for
		// replies parsed from server text; an unsupported feature throws, and callers catch that.
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/** @return {status code, body} or null when the server could not be reached */
	private static String[] post(String url, String userId, String token, String xml) {
		// With no token the request cannot be signed, so nothing is sent.
		if (token == null) {
			logger.error("Couldn't make GW header");
			return null;
		}
		// Each call makes its own client and shuts down its connection manager in finally, so no
		// connection outlives the call.
		DefaultHttpClient httpClient = HttpClientFactory.getInstance().createHttpClient();
		HttpPost httpRequest = new HttpPost(url);
		// Registered before execute, so abortAll can cancel the request while it waits on the
		// network.
		synchronized (activeRequests) {
			activeRequests.add(httpRequest);
		}
		try {
			logger.info("--URL is " + url);
			httpRequest.setEntity(new StringEntity(xml, "UTF-8"));
			sign(httpRequest, url, userId, token, xml);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Non-200 replies keep their body too, because callers read error codes from it.
			String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			return new String[] { Integer.toString(httpResponse.getStatusLine().getStatusCode()), body };
		} catch (Exception e) {
			logger.error(url + " : " + e.getMessage());
			return null;
		} finally {
			synchronized (activeRequests) {
				activeRequests.remove(httpRequest);
			}
			httpClient.getConnectionManager().shutdown();
		}
	}

	private static void sign(HttpPost httpRequest, String url, String userId, String token, String xml) throws Exception {
		final String appId = "YOUR_APP_ID";
		String nonce = UUID.randomUUID().toString().replace("-", "");
		String timestamp = Long.toString(System.currentTimeMillis() / 1000);
		// The parameters are listed in alphabetical order, as an OAuth base string needs; the
		// token goes in URL-decoded here but raw in the header.
		String params = String.format("oauth_consumer_key=%s&oauth_nonce=%s&oauth_signature_method=HmacSHA1&oauth_timestamp=%s&oauth_token=%s&oauth_version=1.0",
				appId, nonce, timestamp, URLDecoder.decode(token, "UTF-8"));
		// URLEncoder output is adjusted to RFC 3986 style: + becomes %20, * becomes %2A and %7E
		// becomes ~. Turning %25 back into % keeps existing escapes single-encoded, so "a%20b"
		// stays "a%20b" instead of "a%2520b".
		String encodedUrl = URLEncoder.encode(url, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~").replace("%25", "%");
		// The raw XML body is appended as a fourth part, so the signature covers the body as well
		// as the URL and parameters.
		String baseStr = "POST&" + encodedUrl + '&' + URLEncoder.encode(params, "UTF-8") + '&' + xml;
		Mac mac = Mac.getInstance("HmacSHA1");
		// The HMAC key is the token followed by the user id, both as UTF-8.
		mac.init(new SecretKeySpec((token + userId).getBytes("UTF-8"), "HmacSHA1"));
		String signature = new String(Base64.encodeBase64(mac.doFinal(baseStr.getBytes("UTF-8"))));
		httpRequest.setHeader("Content-Type", "text/xml ; charset=utf-8");
		httpRequest.setHeader("x-pcw-appId", appId);
		httpRequest.setHeader("x-pcw-version", "v1");
		httpRequest.setHeader("x-pcw-userId", userId);
		httpRequest.setHeader("Authorization", String.format(
				"OAuth oauth_consumer_key=%s,oauth_token=%s,oauth_nonce=%s,oauth_signature=%s,oauth_signature_method=HmacSHA1,oauth_timestamp=%s,oauth_version=1.0",
				appId, token, nonce, signature, timestamp));
	}
}
