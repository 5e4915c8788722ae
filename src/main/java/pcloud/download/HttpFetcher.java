/*
 * Static helpers that fetch a URL into a file and report success as a boolean, logging failures
 * instead of throwing. download does a plain GET with redirects off. downloadWithToken first
 * obtains a bearer token through requestAccessToken, sends it with the GET, and on 202 Accepted
 * repeats the GET once with a new token through downloadWithAuth. requestAccessToken POSTs an XML
 * body naming the user, signed with an OAuth 1.0-style HMAC-SHA1 header whose base string comes
 * from buildSignatureBaseString, and reads the AccessToken element from the XML reply. URLs
 * starting with "ntcl" use an ApiClient and others a client from HttpClientFactory; each call
 * shuts its own client down.
 */
package pcloud.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import link.util.system.HttpClientFactory;
import pcloud.net.http.client.ApiClient;
import pcloud.signin.SignInManager;

public class HttpFetcher {
	private static final Logger log = LoggerFactory.getLogger(HttpFetcher.class);
	
	/**
	 * Shared by all calls; only requestAccessToken writes it, and that method holds the class lock
	 * while it does.
	 */
	private static HttpPost httpost = null;
	

	private static void logError(String ss) {
		log.error(ss);
	}
	private static void logError(String ss, Throwable te) {
		log.error(ss, te);
	}
	/**
	 * Returns true only for a 200 whose body is fully written; any other status or any exception
	 * returns false.
	 */
	public static boolean download(String urlStr, File file)
	{
		DefaultHttpClient client = null;
		HttpEntity entity = null;
		HttpGet request = null;
		HttpResponse response = null;
		InputStream input = null;
		OutputStream output = null;
		
		try{
			if(urlStr.startsWith("ntcl")){
				client = new ApiClient();
			}else{
				client = HttpClientFactory.getInstance().createHttpClient();	
			}	
			
			//Retry a failed request once
			((DefaultHttpClient)client).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
			request = new HttpGet(urlStr);
			request.setHeader("Connection", "keep-alive");
			
			//disable redirection.
			HttpParams params = new BasicHttpParams();
			// With redirects off, a 301 or 302 is logged and returns false instead of being
			// followed.
			HttpClientParams.setRedirecting(params, false);
			client.setParams(params);
			
			//Get HTTP response
			response = client.execute(request);
			
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return saveResponse(response, file);
	
			logError("Fail to get contents: " + response.getStatusLine().getStatusCode());
			return false;
		
		}
		catch(Exception e){
			logError(e.getLocalizedMessage(), e);
			return false;
		}
		finally{
			// Runs after saveResponse has returned, so the body is fully copied before the
			// connection manager closes.
			shutdownClient(client);
		}
	}
	
	/**
	 * Copies the body into file, truncating it, and returns false on a null entity or any
	 * exception; the caller still owns and shuts down the client.
	 */
	private static boolean saveResponse(HttpResponse response, File file){	
		InputStream input = null;
		OutputStream output = null;
		
		try {
			HttpEntity entity = response.getEntity();
			if(entity == null)
				return false;

			//Open I/O streams
			input = entity.getContent();
			output = new FileOutputStream(file);

			int N;
			int size = 0;
			byte[] data = new byte[32768];

			while((N = input.read(data)) != -1) {
				output.write(data, 0, N);
			}

			// Makes sure the entity content is fully consumed and its stream closed before the
			// connection is released.
			EntityUtils.consume(entity);
		}
		catch(Exception e) {
			logError(e.getLocalizedMessage(), e);
			return false;
		}
		finally {
			// Close failures are only logged, so a copy that finished still returns true.
			if(input != null) try { input.close(); } catch(IOException e) {logError(e.getMessage(), e);};
			if(output != null) try { output.close(); } catch(IOException e) {logError(e.getMessage(), e);};
		}

		return true;
	}
	
	/**
	 * Synchronized on the class, so token downloads run one at a time and never overlap with
	 * another thread's requestAccessToken.
	 */
	public static synchronized boolean downloadWithToken(String urlStr, File file, long mtime, String authGetTokenUrl, String userId){
		HttpEntity entity = null;
		HttpGet request = null;
		HttpResponse response = null;
		DefaultHttpClient client = null; 
		
		String accessToken = requestAccessToken(authGetTokenUrl, userId);
		
		try
		{
			//Use the API client for ntcl URLs
			if(urlStr.startsWith("ntcl")){
				client = new ApiClient();
			}else{
				client = HttpClientFactory.getInstance().createHttpClient();
			}

			((DefaultHttpClient)client).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
			request = new HttpGet(urlStr);
			request.setHeader("Connection", "keep-alive");
			request.setHeader("Authorization", "Bearer " + accessToken);
			
			//Get HTTP response
			response = client.execute(request);
			
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return saveResponse(response, file);
			
			// 202 Accepted triggers one retry with a freshly requested token, and that result is
			// returned as is; any other status returns false.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_ACCEPTED)
				return downloadWithAuth(urlStr, file, authGetTokenUrl, userId);
			
			logError("Fail to get contents: " + response.getStatusLine().getStatusCode());
			return false;
		}
		catch(Exception e){
			logError(e.getLocalizedMessage(), e);
			return false;
		}
		finally{
			// Shuts down only this method's client; downloadWithAuth creates and closes its own.
			shutdownClient(client);
		}
	}
	
	/**
	 * Null-safe, so finally blocks can call it even when client creation threw.
	 */
	private static void shutdownClient(DefaultHttpClient client) {
		if(client != null){
			client.getConnectionManager().shutdown();
		}
	}
	/**
	 * Same GET as downloadWithToken with its own new token but without 202 handling: only 200
	 * returns true, after copying the body inline the way saveResponse does.
	 */
	private static boolean downloadWithAuth(String urlStr, File file, String authGetTokenUrl, String userId){
		DefaultHttpClient client = null;
		HttpEntity entity = null;
		HttpGet request = null;
		HttpResponse response = null;	
		InputStream input = null;
		OutputStream output = null;
		
		String accessToken = requestAccessToken(authGetTokenUrl, userId);
		
		try
		{
			//Use the API client for ntcl URLs
			if(urlStr.startsWith("ntcl")){
				client = new ApiClient();
			}else{
				client = HttpClientFactory.getInstance().createHttpClient();
			}
			
			((DefaultHttpClient)client).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
			request = new HttpGet(urlStr);
			request.setHeader("Connection", "keep-alive");
			request.setHeader("Authorization", "Bearer " + accessToken);
			
			//Get HTTP response
			response = client.execute(request);
			
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = response.getEntity();
				if(entity == null)
					return false;

				//Open I/O streams
				input = entity.getContent();
				output = new FileOutputStream(file);

				int N;
				int size = 0;
				byte[] data = new byte[32768];

				while((N = input.read(data)) != -1) {
					output.write(data, 0, N);
				}
				
				EntityUtils.consume(entity);
				
				return true;	
			}
			
			logError("Fail to get contents: " + response.getStatusLine().getStatusCode());
			return false;
			
		}
		catch(Exception e) {
			logError(e.getLocalizedMessage(), e);
			return false;
		}
		finally {
			// Streams are closed before the client's connection manager is shut down.
			if(input != null) try { input.close(); } catch(IOException e) {logError(e.getMessage(), e);};
			if(output != null) try { output.close(); } catch(IOException e) {logError(e.getMessage(), e);};
			shutdownClient(client);
		}
	}
	
	/**
	 * Returns the AccessToken text from a 200 reply; any other status, or any exception after the
	 * client is created, yields the empty string, and a decoding or signing failure yields a fixed
	 * error-code string.
	 */
	private synchronized static String requestAccessToken(String authGetTokenUrl, String userId) {
		DocumentBuilder builder = null;
		DocumentBuilderFactory factory = null;
		Document document = null;
		
		String accessToken = "";
		String sessionToken = "";
		// Seconds rather than milliseconds, e.g. 1234567 ms becomes "1234".
		String currentUnixTime = Long.toString(System.currentTimeMillis() / 1000);
		
		try{
			// The decoded value goes into the signed oauth_token, while the raw argument is used
			// in the Authorization header and the HMAC key.
			sessionToken = URLDecoder.decode(authGetTokenUrl, "UTF-8");
		}
		catch(Exception e) {
			logError(e.getMessage(), e);
			return "-80B351";
		}
		
		UUID uuid = UUID.randomUUID();
		// A UUID string without its four dashes: 32 hex characters, new on every call.
		String nonce = uuid.toString().replace("-", "");
		
		//OAuth parameters used in the signature base string
		String baseParams = String.format(
				"oauth_consumer_key=%s," +
						"oauth_nonce=%s," +
						"oauth_signature_method=HmacSHA1," +
						"oauth_timestamp=%s," +
						"oauth_token=%s," +
						"oauth_version=1.0",
						"YOUR_APP_ID", nonce, currentUnixTime, sessionToken );
		
		// Created before the try so the finally below shuts it down on every path.
		DefaultHttpClient client = HttpClientFactory.getInstance().createHttpClient();
		
		try {					
			//make XML format
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			
			document = builder.newDocument();
			// The body is Request containing UserID; the same serialized string feeds the
			// signature base string and the POST entity, so both must stay identical.
			Element Request = document.createElement("Request");
			document.appendChild(Request);
			
			Element uID = document.createElement("UserID");
			uID.appendChild(document.createTextNode(userId));
			Request.appendChild(uID);
			
			//XML to String
			TransformerFactory tranFactory = TransformerFactory.newInstance();
			Transformer transformer;
			
			StringWriter writer = new StringWriter();
			Properties properties = new Properties();
			properties.setProperty(OutputKeys.INDENT, "yes");
			properties.setProperty(OutputKeys.ENCODING,"UTF-8");
			
			transformer = tranFactory.newTransformer();
			transformer.setOutputProperties(properties);
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			
			String entityString = writer.getBuffer().toString();
			
			//POST의 경우 Signature를 위한 base string을 만들 때 Request Body를 포함 시켜야함.
			String baseString = buildSignatureBaseString("POST", SignInManager.getServerUrl()+"box/auth/getToken", null, baseParams, entityString);
			
			// buildSignatureBaseString gives null on a null input or an encoding failure.
			if(baseString == null) {
				logError("BASESTRING of ValidUser is null...");
				return "-80B384";
			}
				
			//Signatur 생성
			String signature = null;
			try {
 				// HMAC key is the raw authGetTokenUrl followed by userId, as UTF-8 bytes.
 				byte[] keyBytes  = (authGetTokenUrl + userId).getBytes("UTF-8");
				SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
				byte[] bytes = null;
				String signatureBase64 = null;
				
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(signingKey);
				bytes = mac.doFinal(baseString.getBytes());
				// HMAC-SHA1 yields 20 bytes, which Base64 turns into 28 characters ending in one
				// "=".
				signatureBase64 = new String(Base64.encodeBase64(bytes));
				
				signature = signatureBase64;
			} catch (Exception e) {
				logError("Signature of ValidUser is null...");
				return "-80B384";
			}
			
			//정해진 Signature Header 생성
			String signatureHeader = String.format(
					"OAuth oauth_consumer_key=%s," +
					"oauth_token=%s," +
					"oauth_nonce=%s," +
					"oauth_signature=%s," +
					"oauth_signature_method=HmacSHA1," +
					"oauth_timestamp=%s," +
					"oauth_version=1.0",
					"YOUR_APP_ID", authGetTokenUrl, nonce , signature, currentUnixTime);
			
			// Safe against concurrent overwrites only because this method holds the class lock
			// until the request finishes.
			httpost = new HttpPost(SignInManager.getServerUrl()+"box/auth/getToken");
			
			//Header 셋팅.
			httpost.setHeader("Content-Type", "text/xml; charset=utf-8");
			httpost.setHeader("x-pcw-appId", "YOUR_APP_ID");
			httpost.setHeader("x-pcw-version", "v1");
			httpost.setHeader("x-pcw-authType", "idm");
			httpost.setHeader("x-pcw-userId", userId);
			httpost.setHeader("Authorization", signatureHeader);
			
			//Request Body Entity 설정.
			StringEntity Entity = new StringEntity(entityString, "UTF-8");
			httpost.setEntity(Entity);
						
			HttpResponse response = client.execute(httpost);
			int errCode = response.getStatusLine().getStatusCode();
			// The body is read before the status check so it is consumed either way; only a 200
			// body is parsed.
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			
			if(errCode == 200) {
				log.info("####### AccessToken Get START #######");
				
				factory = DocumentBuilderFactory.newInstance();
				builder = factory.newDocumentBuilder();
				//Do not resolve external entities
				builder.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				document = builder.parse(new InputSource(new StringReader(result)));
				NodeList accesstoken = document.getElementsByTagName("AccessToken");
				// For a reply holding AccessToken with text abc this yields "abc"; without that
				// element item(0) is null, and the resulting exception is dropped by the catch
				// below, leaving the empty string.
				Node currentNode = accesstoken.item(0).getChildNodes().item(0);
				accessToken = currentNode.getNodeValue();						
			
				log.info("####### AccessToken Get END #######");
			}
		}
		catch(Exception e) {
		}
		finally {
			shutdownClient(client);
		}
		
		return accessToken;
	}
	
	/**
	 * Make Base String to use for getting Signature
	 * BaseString Format		: Method & Encode(ServerUrl) & 
	 * Encode(BaseParams) & RequestBody
	 */
	private static String buildSignatureBaseString(String mode, String serverUrl, 
			String wsUrl, String baseParams, String entity) {
		// A null mode, serverUrl, baseParams or entity gives null.
		if(mode == null || serverUrl == null || baseParams == null || entity == null)
			return null;
		
		String encodeUrl = null;
		String encodeParams = null;
		String method = mode;
		try {
			encodeUrl = URLEncoder.encode(serverUrl, "UTF-8");
			
			//Adjust special characters after encoding
			encodeUrl = encodeUrl.replace("+", "%20");
			encodeUrl = encodeUrl.replace("*", "%2A");
			encodeUrl = encodeUrl.replace("%7E", "~");
			// Earlier lines turn "+" into "%20", "*" into "%2A" and "%7E" back into "~"; turning
			// "%25" back into "%" keeps an already escaped "%20" in serverUrl as "%20" rather than
			// "%2520".
			encodeUrl = encodeUrl.replace("%25", "%");
			
			// E.g. a=1,b="x" becomes a=1&b=x, which the encode below turns into a%3D1%26b%3Dx.
			baseParams = baseParams.replace(",", "&");
			baseParams = baseParams.replace("\"", "");
			baseParams = baseParams.replace("&quot;", "");
			encodeParams = URLEncoder.encode(baseParams, "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		
		// The entity is appended without encoding, e.g.
		// POST&https%3A%2F%2Fhost%2Fpath&a%3D1%26b%3Dx followed by & and the XML body.
		String baseString = method + "&" + encodeUrl + "&" + encodeParams + "&" + entity;
		
		return baseString;
	}
	
}
