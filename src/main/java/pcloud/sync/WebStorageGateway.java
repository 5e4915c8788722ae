package pcloud.sync;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import link.util.system.HttpClientFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pcloud.media.UserInfo;
import pcloud.signin.SignInManager;

/**
 * Multi-Storage interface class allows to retrieve available storage list and
 * user account information
 */

public class WebStorageGateway {
	private static final Logger logger = LoggerFactory.getLogger(WebStorageGateway.class);

	private WebStorageGateway()
	{
		// NOP
	}

	/**
	 * Obtain the support storage list
	 */
	public static ArrayList getWebStorageList(String userId)
	{
		logger.info("+ CloudStorageSyncManager.getWebStorageList()");
		// Setup the HttpClient
		HttpClientFactory factory = HttpClientFactory.getInstance();
		DefaultHttpClient httpClient = factory.createHttpClient();
		ArrayList list = null;

		try
		{
			// Post - POST
			String url = SignInManager.getServerName() + "multisp/account/getSPList";
			HttpPost httpRequest = new HttpPost(url);
			logger.info("--URL is " + url);

			// Request XML management
			String req = buildStorageList(userId);
			logger.debug(req.replaceAll("\n", ""));

			// Set the RESTful XML request
			HttpEntity entity = new StringEntity(req, "UTF-8");

			// Set the POST data
			httpRequest.setEntity(entity);

			// ### Authentication header
			if (!addAuthHeaders(httpRequest, url, userId, req))
			{
				logger.error("Couldn't make GW header");
				return null;
			}

			logRequestHeaders(httpRequest);

			// Execute the request
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			int responseStatusCode = httpResponse.getStatusLine().getStatusCode();

			logResponseHeaders(httpResponse);

			// Obtain the response results
			HttpEntity responseEntity = httpResponse.getEntity();
			String resXml = EntityUtils.toString(responseEntity, "UTF-8");

			if (resXml == null || resXml.trim().isEmpty())
			{
				logger.error("requestWebStorageList() - returned content is null...");
				return null;
			}

			// For debug
			logger.debug(resXml.replaceAll("\n", " "));

			// Parse response(xml) to getStorageInfoList
			if (responseStatusCode == 200)
			{
				list = ResponseParser.parseStorageList(resXml);
				return list;
			}

			logger.error("error - " + responseStatusCode);
			logger.error("entity - " + resXml);

		} catch (Exception e) {
			logger.error(e.getMessage());

		} finally {
			try {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			} catch (Exception ignore) {
			}
		}

		return null;
	}

	private static String buildStorageList(String userId) throws ParserConfigurationException, TransformerException
	{
		DocumentBuilderFactory dbFactory;
		DocumentBuilder dBuilder;
		Document doc;
		dbFactory = DocumentBuilderFactory.newInstance();
		dBuilder = dbFactory.newDocumentBuilder();

		// Add the Request tag and userId element
		doc = dBuilder.newDocument();
		Element reqElement = doc.createElement("Request");
		doc.appendChild(reqElement);
		Element idNode = doc.createElement("UserID");
		idNode.appendChild(doc.createTextNode(userId));
		reqElement.appendChild(idNode);
		Element typeNode = doc.createElement("Type");
		typeNode.appendChild(doc.createTextNode("Storage"));
		reqElement.appendChild(typeNode);
		Element includeNode = doc.createElement("IncludeLoginSP");
		includeNode.appendChild(doc.createTextNode("true"));
		reqElement.appendChild(includeNode);

		TransformerFactory transFactory = TransformerFactory.newInstance();
		Transformer transFormer;
		DOMSource domSource;
		StreamResult xmlOutput;
		StringWriter stringWriter;
		Properties props;
		String xmlString;
		stringWriter = new StringWriter();
		props = new Properties();
		props.setProperty("indent", "yes");
		props.setProperty("encoding", "UTF-8");
		transFormer = transFactory.newTransformer();
		transFormer.setOutputProperties(props);
		domSource = new DOMSource(doc);
		xmlOutput = new StreamResult(stringWriter);
		transFormer.transform(domSource, xmlOutput);
		xmlString = stringWriter.getBuffer().toString();
		return xmlString;
	}

	/**
	 * Builds the signature base string: method, encoded URL, encoded OAuth
	 * parameters and request body, joined with '&'.
	 */
	
	private static String buildBaseString(String method, String url, String urlParam, String reqParam, String bodyXML) {
		if (method == null || url == null || reqParam == null || bodyXML == null) {
			logger.error("getBaseString: request parameter invalid");
			return null;
		}
		String str_url = null;
		try {
			str_url = URLEncoder.encode(url, "UTF-8");
			str_url = str_url.replace("+", "%20");
			str_url = str_url.replace("*", "%2A");
			str_url = str_url.replace("%7E", "~");
			str_url = str_url.replace("%25", "%");
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
			return null;
		}

		String str_pamam = null;
		try {
			reqParam = reqParam.replace(",", "&");
			reqParam = reqParam.replace("\"", "");
			reqParam = reqParam.replace("&quot;", "");
			str_pamam = URLEncoder.encode(reqParam, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
			return null;
		}

		return method + '&' + str_url + '&' + str_pamam + '&' + bodyXML;
	}



	/**
	 * Adds the gateway OAuth headers to the request.
	 * Returns false when the user has no token.
	 */
	private static boolean addAuthHeaders(HttpPost httpRequest, String url, String userId, String reqParam) throws Exception
	{
		UserInfo user = UserInfo.getExisting(userId);
		String oauth_token = user.getToken();
		if (oauth_token == null) {
			return false;
		}
		String oauth_token_secret = URLDecoder.decode(oauth_token, "UTF-8");

		final String app_id = "YOUR_APP_ID";
		final String app_service = "v1";

		UUID uuid = UUID.randomUUID();
		String nonce = uuid.toString().replace("-", "");
		String timestamp = Long.toString(System.currentTimeMillis() / 1000);

      // Set Oauth
      final String authValue = "oauth_consumer_key=%s,oauth_nonce=%s,oauth_signature_method=HmacSHA1,oauth_timestamp=%s,oauth_token=%s,oauth_version=1.0";
      String oauthString = String.format(authValue, app_id, nonce, timestamp, oauth_token_secret);

		httpRequest.setHeader("Content-Type","text/xml ; charset=utf-8");
		String baseStr = buildBaseString("POST", url, null, oauthString, reqParam);
		if (baseStr == null) {
			logger.error("returned BASESTRING is null...");
			throw new Exception("-80B352");
		}
		logger.debug("base string:" + baseStr);

		String signature = null;
		try {
			String signKey = oauth_token + userId;

			SecretKeySpec key = new SecretKeySpec(signKey.getBytes("UTF-8"), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			byte[] digest = mac.doFinal(baseStr.getBytes("UTF-8"));
			signature = new String(Base64.encodeBase64(digest));
		} catch (Exception e) {
			signature = null;
		}
		if (signature == null) {
			logger.error("returned Signature is null...");
			throw new Exception("-80B353");
		}

      // Set Oauth
      final String oauth = "OAuth oauth_consumer_key=%s,oauth_token=%s,oauth_nonce=%s,oauth_signature=%s,oauth_signature_method=HmacSHA1,oauth_timestamp=%s,oauth_version=1.0";
      oauthString = String.format(
      		     oauth, app_id, oauth_token, nonce, signature, timestamp);

		// Header setup
		httpRequest.setHeader("x-pcw-appId", app_id);
		httpRequest.setHeader("x-pcw-version", app_service);
		httpRequest.setHeader("Authorization", oauthString);
		httpRequest.setHeader("x-pcw-userId", userId);

		String authType = "idm";

		if (user.getConnInfo().has("authType")) {
			switch (user.getAuthType()) {
			case '\0':
				authType = "osp1";
				break;
			case '\u0001':
				authType = "osp2";
				httpRequest.setHeader("x-pcw-loginId", UserInfo.getExisting(userId).getUserId());
				break;
			default:
				break;
			}
		}
		httpRequest.setHeader("x-pcw-authType", authType);
		return true;
	}


	protected static AuthToken requestToken(String userId, String spId) throws Exception
	{
		logger.info("+ GatewayRequest.requestToken() - " + userId + '/' + spId);
		// Setup the HttpClient
		HttpClientFactory factory = HttpClientFactory.getInstance();
		DefaultHttpClient httpClient = factory.createHttpClient();

		try
		{
			// Post - POST

			String url = String.format(SignInManager.getServerName() + "%s/auth/getToken", spId);
			HttpPost httpRequest = new HttpPost(url);
			logger.debug("--URL is " + url);

			// xml management
			String req = buildToken(userId);
			logger.debug(req.replaceAll("\n", ""));

			// Set the POST data
			httpRequest.setEntity(new StringEntity(req, "UTF-8"));

			// ### Oauth header
			if (!addAuthHeaders(httpRequest, url, userId, req))
			{
				logger.error("Couldn't make GW header");
				return null;
			}

			logRequestHeaders(httpRequest);

			// Execute the request
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			int responseStatusCode = httpResponse.getStatusLine().getStatusCode();

			logResponseHeaders(httpResponse);

			// Obtain the response results
			HttpEntity responseEntity = httpResponse.getEntity();
			String resXml = EntityUtils.toString(responseEntity, "UTF-8");

			if (resXml == null || resXml.trim().isEmpty()) {
				logger.error("returned content is null...");
				return null;
			}

			logger.debug(resXml.replaceAll("\n", " "));

			// Parse response
			if (responseStatusCode == 200) {
				return ResponseParser.parseAuthToken(resXml);
			}

			logger.error("error - " + responseStatusCode);
			logger.error("entity - " + resXml);

			if (responseStatusCode == 401)
			{
				String errCode = "";
				String errMsg = "";
				ErrorResponse response = ResponseParser.parseErrorResponse(resXml);
				if (response != null) {
					errCode = response.getCode();
					errMsg = response.getMessage();
				}
				throw GatewayException.create(errCode, errMsg);
			}

		} finally {
			try {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			} catch (Exception ignore) {
			}
		}

		return null;
	}

	private static String buildToken(String userId) throws ParserConfigurationException, TransformerException {
		DocumentBuilderFactory dbFactory;
		DocumentBuilder dBuilder;
		Document doc;
		dbFactory = DocumentBuilderFactory.newInstance();
		dBuilder = dbFactory.newDocumentBuilder();

		// userId element
		doc = dBuilder.newDocument();
		Element reqElement = doc.createElement("Request");
		doc.appendChild(reqElement);
		Element idNode = doc.createElement("UserID");
		idNode.appendChild(doc.createTextNode(userId));
		reqElement.appendChild(idNode);

		// Convert DOM Document to XML
		TransformerFactory transFactory = TransformerFactory.newInstance();
		Transformer transFormer;
		DOMSource domSource;
		StreamResult xmlOutput;
		StringWriter stringWriter;
		Properties props;
		String xmlString;

		stringWriter = new StringWriter();
		props = new Properties();
		props.setProperty("indent", "yes");
		props.setProperty("encoding", "UTF-8");
		transFormer = transFactory.newTransformer();
		transFormer.setOutputProperties(props);
		domSource = new DOMSource(doc);
		xmlOutput = new StreamResult(stringWriter);
		transFormer.transform(domSource, xmlOutput);
		xmlString = stringWriter.getBuffer().toString();
		return xmlString;
	}

	/**
	 * HTTP 通信 Log 출력
	 *
	 * @param response
	 */
	private static void logResponseHeaders(HttpResponse response)
	{
		for (Header header : response.getAllHeaders()) {
			logger.debug("RESP<<" + header.getName() + ":" + header.getValue());
		}
	}

	/**
	 * HTTP 통신 Log 출력
	 *
	 * @param method
	 */
	private static void logRequestHeaders(HttpPost method)
	{
		logger.debug("URL:" + method.getURI());
		for (Header header : method.getAllHeaders()) {
			logger.debug("REQ>>" + header.getName() + ":" + header.getValue());
		}
	}
}
