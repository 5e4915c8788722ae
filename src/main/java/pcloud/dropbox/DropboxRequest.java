/*
 * Wraps the Dropbox v1 HTTP API for the sync layer. It turns OAuth1 token pairs into bearer
 * tokens, reads account info, lists folders, fetches thumbnails, deletes files and creates
 * folders, using the inherited getTextWithHeaders, postText and getStream helpers. It also builds
 * XML transfer descriptors for uploads and downloads; each holds a target URL and an OAuth1-signed
 * Authorization header for another component to run. Both descriptor builders first make sure
 * DropboxStorage holds the root folder map: they fetch account info, then the root listing, and
 * store the result even when it is null. One shared static parser decodes every response, and
 * checkFile feeds listings into the inherited collectFiles.
 */
package pcloud.dropbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import link.util.system.HttpClientFactory;
import pcloud.sync2.SharePlayLibraryManager;
import pcloud.sync.BaseItem;
import pcloud.sync.AuthToken;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.CloudProvider;
import pcloud.sync.HttpFileClient;
import pcloud.sync.GatewayException;
import pcloud.sync.FileCheckListener;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync.FileListing;
import pcloud.media.DidlItem;
import pcloud.media.MediaType;
import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;
import pcloud.transfer.TransferRequest;

/**
 * Sends requests to the Dropbox server.
 */

public class DropboxRequest extends HttpFileClient implements FileCheckListener {

	private static final Logger logger = LoggerFactory.getLogger(DropboxRequest.class);

	/**
	 * Music uploads go under this folder plus one sanitized performer subfolder, which
	 * getUploadXml creates through makeFolder before building the upload URL.
	 */
	private static String musicFolderPath = "/Samsung Link/Music";
	/**
	 * Static and shared; each constructor call replaces it, and every parsing call in this class
	 * goes through it.
	 */
	private static DropboxResponseParser parser = null;

	/**
	 * Private, so code outside the class reaches it only through the byte-marker constructor used
	 * by the holder. Its effect that matters is installing a fresh parser in the static field.
	 */
	private DropboxRequest() {

		@SuppressWarnings("unchecked")
		HashMap hashmap = new HashMap();
		parser = new DropboxResponseParser();
	}

	/**
	 * Returns the instance held by InstanceHolder.
	 */
	public static DropboxRequest getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Works in two steps: it swaps the OAuth1 pair for a bearer token, then GETs account/info with
	 * that token. Returns null when the URL cannot be encoded, the token is null or the response
	 * is null. A GatewayException keeps its code and gets a message prefix.
	 */
	public final DropboxUserInfo requestUserName(String tokenKey, String tokenSecret) {

		logger.info(" + DropBoxRequest.requestUserName");

		// Locale.toString gives language and country joined by an underscore, for example "en_US",
		// so the query ends in "?locale=en_US".
		String locale = Locale.getDefault().toString();
		String url = CloudStorageSyncManager.encodeUrl((new StringBuilder()).append(
				"https://api.dropbox.com/1/account/info?locale=").append(locale)
				.toString());
		String accessToken = null;
		accessToken = requestOAuth2Token(tokenKey, tokenSecret);

		if (url == null || accessToken == null) {
			logger.error("url or getOAuth2Token is null ");
			return null;
		}

		logger.debug((new StringBuilder()).append("url:").append(url).toString());

		ArrayList list = new ArrayList();
		list.add(new BasicHeader("Authorization", (new StringBuilder())
				.append("Bearer ").append(accessToken).toString()));
		String result;
		try {
			result = getTextWithHeaders(url, list);
		} catch (GatewayException e) {
			e.printStackTrace();
			throw GatewayException.create(
					e.getCode(),
					(new StringBuilder()).append("While executing requestUserId ")
							.append(e.getMessage()).toString());
		}

		logger.debug(result);
		if (result != null) {
			// The bearer token goes into the parsed user info, and requestRootOneDepthFolderInfo
			// reads it back through getToken for its own Authorization header.
			return parser.parseUserInfo(result, accessToken);
		}
		return null;
	}

	/**
	 * Posts with no body to token_from_oauth1, sending an OAuth1 PLAINTEXT Authorization header,
	 * and returns the "access_token" field. The result is null when that field is missing or is
	 * JSON null. It stays the empty string when the response is null or is not valid JSON, and a
	 * JSON error is only printed.
	 */
	private String requestOAuth2Token(String tokenKey, String tokenSecret) {
		String result = null;
		String accessToken = "";
		String url = "https://api.dropbox.com/1/oauth2/token_from_oauth1";
		logger.debug((new StringBuilder()).append("token:").append(tokenKey).toString());
		logger.debug((new StringBuilder()).append("url:").append(url).toString());

		ArrayList list = new ArrayList();
		String header = "OAuth oauth_version=\"1.0\", oauth_signature_method=\"PLAINTEXT\"";
		header += ", oauth_consumer_key=\"" + "YOUR_DROPBOX_APP_KEY" + "\"";
		header += ", oauth_token=\"" + tokenKey + "\"";
		// PLAINTEXT signing sends the consumer secret and the token secret joined by '&' as the
		// signature, in place of a computed hash.
		header += ", oauth_signature=\"" + "YOUR_DROPBOX_APP_SECRET" + "&" + tokenSecret
				+ "\"";

		list.add(new BasicHeader("Authorization", header));
		list.add(new BasicHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=utf-8"));
		try {
			result = postText(url, list, null);
			if (result != null) {
				JSONObject object = new JSONObject(result);
				accessToken = getJsonString(object, "access_token");
			}
		} catch (GatewayException e) {
			e.printStackTrace();
			throw GatewayException.create(
					e.getCode(),
					(new StringBuilder()).append("While executing requestUserId ")
					.append(e.getMessage()).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return accessToken;
	}

	/**
	 * Lists the "/Samsung Link" folder and maps each child's last path segment to its full path.
	 * For example, "/Samsung Link/Photos" gives the key "Photos". The map goes into a
	 * DropboxFolderEntry named "RootOneDepthFolderInfo". Returns null when the URL cannot be
	 * encoded or the response is null.
	 */
	private BaseItem requestRootOneDepthFolderInfo(DropboxUserInfo param, String folderId) {
		logger.info(" + DropBoxRequest.requestRootOneDepthFolderInfo()");
		Map mEachNameToPathMap = new HashMap();

		DropboxFolderEntry mFolderInfoForUpload = new DropboxFolderEntry();
		ArrayList folderlist = new ArrayList();
		HashMap mapForUpload = new HashMap();
		String httpget_uri = CloudStorageSyncManager.encodeUrl("https://api.dropbox.com/1/metadata/dropbox/Samsung Link");
		if (httpget_uri == null) {
			logger.debug("url is null");
			return null;
		}
		logger.debug((new StringBuilder()).append("url:").append(httpget_uri)
				.toString());

		ArrayList list = new ArrayList();
		list.add(new BasicHeader("Connection", "keep-alive"));
		list.add(new BasicHeader("Authorization", (new StringBuilder())
				.append("Bearer ").append(param.getToken()).toString()));
		String result;
		try {
			result = getTextWithHeaders(httpget_uri, list);
		} catch (GatewayException e) {
			e.printStackTrace();
			throw GatewayException.create(
					e.getCode(),
					(new StringBuilder()).append("While executing reqCreateDirectory ")
							.append(e.getMessage()).toString());
		}

		logger.debug(result);
		if (result != null) {
			ArrayList objdic = parser.getRootFolderNames(result);
			mFolderInfoForUpload.setName("RootOneDepthFolderInfo");
			for (int j = 0; j < objdic.size(); j++) {
				String nodeName = ((String) objdic.get(j)).toString();
				// A path with no '/' gives lastIndexOf -1, so the whole string becomes the key.
				// Two children with the same last segment collide, and the later one overwrites
				// the earlier.
				nodeName = nodeName.substring(nodeName.lastIndexOf("/") + 1);
				mEachNameToPathMap.put(nodeName, ((String) objdic.get(j)).toString());
			}
			// findPropertyValue in getUploadXml later looks up upload target folders in this
			// name-to-path map.
			mFolderInfoForUpload.setProperties(mEachNameToPathMap);
			return mFolderInfoForUpload;
		}
		return null;
	}

	/**
	 * The dir is appended straight after "/metadata/dropbox", so it needs a leading '/'. For
	 * example, "/Photos" gives ".../metadata/dropbox/Photos?file_limit=25000". The bearer token
	 * comes from getExtraValue, not from getAccessToken.
	 */
	public final FileList listDirectory(AuthToken param, String dir) {
		logger.info("reqListDirectory ..... ");
		String url = null;
		String result = null;
		url = CloudStorageSyncManager.encodeUrl((new StringBuilder()).append(
				"https://api.dropbox.com/1/metadata/dropbox").append(dir)
				.append("?file_limit=25000").toString());

		if (url == null) {
			logger.info("reqListDirectory url is null");
		} else {
			logger.info((new StringBuilder()).append("reqListDirectory url : ")
					.append(url).toString());
		}

		try {
			ArrayList list = new ArrayList();
			list.add(new BasicHeader("Connection", "keep-alive"));
			list.add(new BasicHeader("Authorization", (new StringBuilder())
					.append("Bearer ").append(param.getExtraValue()).toString()));

			result = getTextWithHeaders(url, list);
		} catch (GatewayException e) {
			e.printStackTrace();
			throw GatewayException.create(
					e.getCode(),
					(new StringBuilder()).append("While executing reqUserInfo ")
							.append(e.getMessage()).toString());
		}

		// A null response gives null, and checkFile treats null as a failed listing.
		if (result != null) {
			return parser.parseFileList(result);
		}
		return null;
	}

	/**
	 * The caller passes the complete thumbnail URL and the bearer token. A GatewayException is
	 * rethrown with a new message. Any other exception is only printed, and whatever stream was
	 * obtained up to that point is returned, possibly null.
	 */
	public final InputStream requestThumbnail(String url, String auth) {

		logger.info("+ DropBoxRequest.requestThumbnail() ");
		logger.info("DropBox reqThumbnail()");
		InputStream result = null;

		logger.debug((new StringBuilder()).append("url:").append(url).toString());
		try {
			ArrayList list = new ArrayList();
			list.add(new BasicHeader("Connection", "keep-alive"));
			list.add(new BasicHeader("Authorization", (new StringBuilder())
					.append("Bearer ").append(auth).toString()));
			result = getStream(url, list);
			if (result == null) {
				return null;
			}
		} catch (GatewayException e) {
			e.printStackTrace();
			throw GatewayException.create(
					e.getCode(),
					(new StringBuilder()).append("While executing reqDeleteFile ")
					.append(e.getMessage()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * src is a base64url-encoded Dropbox path. It is decoded and split at its last '/', then
	 * joined back into the form "root=dropbox&path=..." for fileops/delete. Returns true when
	 * postText gives any non-null body. An IOException, which includes an encoding failure, gives
	 * false.
	 */
	public final boolean requestFileDelete(String auth, String src) {
		logger.info("+ DropBoxRequest.requestFileDelete() ");
		boolean result = false;
		String path = "";
		String dir = "";

		String pathName = CloudProvider.base64UrlDecode(src);
		if (pathName != null) {
			// The decoded path must contain a '/'. For "/Photos/a.jpg", dir is "/Photos" and path
			// is "a.jpg", and they rejoin as "/Photos/a.jpg".
			dir = pathName.substring(0, pathName.lastIndexOf("/"));
			path = pathName.substring(pathName.lastIndexOf("/") + 1);
		}

		String url = "https://api.dropbox.com/1/fileops/delete";
		logger.debug((new StringBuilder()).append("url:").append(url).toString());

		String nameValPairs[] = { "root", "dropbox", "path", dir + "/" + path };
		byte[] byteArray;
		try {
			byteArray = buildQuery(null, nameValPairs).getBytes("UTF-8");
			ByteArrayEntity postData = new ByteArrayEntity(byteArray);

			ArrayList list = new ArrayList();
			list.add(new BasicHeader("Connection", "keep-alive"));
			list.add(new BasicHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8"));
			list.add(new BasicHeader("Authorization", (new StringBuilder())
					.append("Bearer ").append(auth).toString()));
			String resultStr = postText(url, list, postData);
			if (resultStr != null) {
				result = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			return result;
		}

		return result;

	}

	/**
	 * URLEncoder does HTML form encoding, so a space becomes '+', for example "Samsung Link"
	 * becomes "Samsung+Link". The Java platform must support UTF-8, so the AssertionError branch
	 * does not run on a compliant JVM.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException wow) {
			throw new AssertionError(
					"UTF-8 not supported?  Should never happen, right?", wow);
		}
	}

	/**
	 * Turns a flat name/value array into a form-encoded string. An odd length throws
	 * IllegalArgumentException, and a null params array gives "". A pair whose value is null is
	 * dropped entirely. For example, {"root","dropbox","path","/a b"} gives
	 * "root=dropbox&path=%2Fa+b".
	 */
	private static String buildQuery(String appKey, String params[]) {
		StringBuilder nameValPairs = new StringBuilder();
		String comma = "";

		if (params != null) {

			if (params.length % 2 != 0) {
				throw new IllegalArgumentException(
						(new StringBuilder())
								.append("'params.length' is ")
								.append(params.length)
								.append("; expecting a multiple of two")
								.toString());
			}
			for (int i = 0; i < params.length;) {
				String name = params[i++];
				String value = params[i++];
				if (value != null) {
					nameValPairs.append(comma);
					// The separator starts empty and becomes '&' only after the first kept pair,
					// so the result never starts with '&', even when earlier pairs were dropped.
					comma = "&";
					nameValPairs.append(encode(name));
					nameValPairs.append("=");
					nameValPairs.append(encode(value));
				}
			}
		}

		return nameValPairs.toString();
	}

	/**
	 * Signs a throwaway request with signpost, using the app key and secret plus the account's
	 * token pair, then returns that request's Authorization header value. The request is never
	 * sent. A null account gives "". A signing error is only logged and leaves no Authorization
	 * header, so the result is "". url must not be null.
	 */
	private static String buildOAuth1Header(AuthToken param, String url) {
		if (param == null) {
			return "";
		}

		HttpUriRequest request = null;
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				"YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		consumer.setTokenWithSecret(param.getAccessToken(), param.getTokenSecret());

		// The HTTP method is part of the OAuth1 signature base string, so files_put URLs are
		// signed as PUT to match the upload, and every other URL is signed as GET.
		if (url.contains("https://api-content.dropbox.com/1/files_put")) {
			request = new HttpPut(url);
		} else {
			request = new HttpGet(url);
		}

		try {
			consumer.sign(request);
		} catch (OAuthMessageSignerException e) {
			logger.error(e.getMessage());
		} catch (OAuthExpectationFailedException e) {
			logger.error(e.getMessage());
		} catch (OAuthCommunicationException e) {
			logger.error(e.getMessage());
		}

		String oauthHeader = "";
		Header allHeaders[] = request.getAllHeaders();
		Header authoriazation = null;
		// Keeps the value of the last header named "Authorization"; signpost adds its header under
		// that name.
		for (int i = 0; i < allHeaders.length; i++) {
			authoriazation = allHeaders[i];
			if (authoriazation.getName().toString().equals("Authorization")) {
				oauthHeader = authoriazation.getValue().toString();
			}
		}

		return oauthHeader;
	}

	/**
	 * Picks the upload target folder and signs a PUT URL for it, then wraps URL and header in a
	 * Response/UploadFile XML descriptor. Returns "" when account is null, when the audio lookup
	 * fails or when building the XML throws.
	 */
	public final String getUploadXml(TransferRequest param, AuthToken account) {

		String param_xml = "";
		String url = "";

		if (account == null) {
			return param_xml;
		}

		// The root folder map is cached in DropboxStorage. When account info cannot be read, null
		// is stored, so the next call tries the fetch again.
		BaseItem mCurrFolderSet = DropboxStorage.getInstance().getRootFolder();
		if (mCurrFolderSet == null) {
			DropboxUserInfo oauthToken = requestUserName(account.getAccessToken(),
					account.getTokenSecret());
			if (oauthToken != null) {
				mCurrFolderSet = requestRootOneDepthFolderInfo(oauthToken, null);
			}
			DropboxStorage.getInstance().setRootFolder(mCurrFolderSet);
		}

		String dir = "";
		if (mCurrFolderSet != null) {
			dir = findPropertyValue(param,
					mCurrFolderSet);
		}

		String xmlData = null;

		// A "music" upload key, matched case-insensitively, routes the file to a per-performer
		// folder. Any other key uses the folder that findPropertyValue picked from the root map.
		if (param.getUploadKey().toLowerCase().equals("music")) {
			DidlItem audio = null;
			try {
				audio = (DidlItem) SharePlayLibraryManager.getInstance(
						param.getUserName()).getItemByType(MediaType.Audio, param.getLabel(),
						param.getAuthToken());
			} catch (Exception e1) {
				logger.error(e1.getMessage(), e1);
				return "";
			}

			String title_path = "";
			// With no audio item, title_path stays "", and the folder passed to makeFolder is
			// "/Samsung Link/Music/".
			if (audio != null) {
				CloudStorageSyncManager.getInstance();
				title_path = CloudStorageSyncManager.sanitizeFolderName("dropbox",
						audio.getPerformer());
			}

			// makeFolder returns the server's path on 200, the requested dir on 403 and ""
			// otherwise. So for performer "ABBA" the URL targets "files_put/dropbox/Samsung
			// Link/Music/ABBA/" followed by the cookie, before encodeUrl. When makeFolder returns
			// "", the file goes to the Dropbox root.
			String dropbox_path = makeFolder(musicFolderPath + "/" + title_path, account);

			try {
				url = CloudStorageSyncManager.encodeUrl((new StringBuilder(
						"https://api-content.dropbox.com/1/files_put/dropbox")).append(
								dropbox_path).append("/")
						.append(param.getCookie()).toString());
				// The OAuth1 signature covers the URL, so the header must be signed over exactly
				// the URL that is written into the URI element below.
				xmlData = buildOAuth1Header(account, url);
			} catch (Exception e) {
				logger.error((new StringBuilder()).append(
						"Upload buildOAuth1Param() Error").append(
								e.getMessage()).toString());
				e.printStackTrace();
			}
		} else {
			try {
				url = CloudStorageSyncManager.encodeUrl((new StringBuilder(
						"https://api-content.dropbox.com/1/files_put/dropbox")).append(dir)
						.append("/").append(param.getCookie()).toString());
				xmlData = buildOAuth1Header(account, url);
			} catch (Exception e) {
				logger.error((new StringBuilder()).append(
						"Upload buildOAuth1Param() Error").append(
								e.getMessage()).toString());
				e.printStackTrace();
			}
		}

		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			Document doc_tmp = null;
			doc_tmp = documentBuilder.newDocument();
			Element element = doc_tmp.createElement("Response");
			doc_tmp.appendChild(element);

			Element uploadFileNode = doc_tmp.createElement("UploadFile");
			Attr boolAttr = doc_tmp.createAttribute("isResumable");
			boolAttr.setValue("false");
			uploadFileNode.setAttributeNode(boolAttr);

			// UploadLocation describes the request to make: PUT to the content host on port 443,
			// at the full signed URL.
			Element uploadLocationNode = doc_tmp.createElement("UploadLocation");

			Element methodNode = doc_tmp.createElement("Method");
			methodNode.appendChild(doc_tmp.createTextNode("PUT"));
			uploadLocationNode.appendChild(methodNode);

			Element hostNode = doc_tmp.createElement("HostAddr");
			hostNode.appendChild(doc_tmp
					.createTextNode("https://api-content.dropbox.com"));
			uploadLocationNode.appendChild(hostNode);

			Element portNode = doc_tmp.createElement("Port");
			portNode.appendChild(doc_tmp.createTextNode("443"));
			uploadLocationNode.appendChild(portNode);

			Element uriNode = doc_tmp.createElement("URI");
			uriNode.appendChild(doc_tmp.createTextNode(url));
			uploadLocationNode.appendChild(uriNode);

			uploadFileNode.appendChild(uploadLocationNode);

			uploadFileNode.appendChild(createAuthorizationHeader(xmlData, doc_tmp));

			// toXmlElement adds the request's own details, built from the TransferRequest, after
			// the Authorization header.
			uploadFileNode.appendChild(toXmlElement(param,
					doc_tmp));

			// The expected result is HTTP 200 with type NONE; the download descriptor declares
			// JSON here instead.
			Element resultFlagNode = doc_tmp.createElement("ResultFlag");
			Element httpStatusNode = doc_tmp.createElement("HttpStatus");
			httpStatusNode.appendChild(doc_tmp.createTextNode("200"));
			resultFlagNode.appendChild(httpStatusNode);

			Element typeNode = doc_tmp.createElement("Type");
			typeNode.appendChild(doc_tmp.createTextNode("NONE"));
			resultFlagNode.appendChild(typeNode);

			uploadFileNode.appendChild(resultFlagNode);
			element.appendChild(uploadFileNode);
			param_xml = documentToString(doc_tmp);

			logger.info((new StringBuilder()).append("Upload XML:").append(
					param_xml).toString());

		} catch (ParserConfigurationException e) {
			logger.error((new StringBuilder(
					"getDropBoxUploadXML : ParserConfigurationException Error."))
					.append(e.getMessage()).toString());
			return param_xml;
		} catch (Exception e) {
			logger.error((new StringBuilder(
					"getDropBoxUploadXML : Exception Error."))
					.append(e.getMessage()).toString());
			return param_xml;
		}

		return param_xml;
	}

	private static Element createAuthorizationHeader(String auth, Document document) {

		Element header = document.createElement("Header");

		Element name = document.createElement("Name");
		name.appendChild(document.createTextNode("Authorization"));
		header.appendChild(name);

		Element value = document.createElement("Value");
		value.appendChild(document.createTextNode(auth));
		header.appendChild(value);

		return header;
	}

	/**
	 * Like getUploadXml, but it signs a GET for the media's stored "Uri" and emits a
	 * Response/DownloadFile descriptor with no Port element. It also fills the root folder cache
	 * in the same way. Returns "" for a null account or when building the XML throws.
	 */
	public final String getDownloadXml(TransferRequest param, AuthToken account) {
		String param_xml = "";

		if (account == null) {
			return param_xml;
		}

		BaseItem mCurrFolderSet = DropboxStorage.getInstance().getRootFolder();
		if (mCurrFolderSet == null) {
			DropboxUserInfo oauthToken = requestUserName(account.getAccessToken(),
					account.getTokenSecret());
			if (oauthToken != null) {
				mCurrFolderSet = requestRootOneDepthFolderInfo(oauthToken, null);
			}
			DropboxStorage.getInstance().setRootFolder(mCurrFolderSet);
		}

		String fullUrl = param.getFileName();
		String url = "";
		TypedMap result = null;
		try {
			// The download URL comes from the media store's "Uri" entry for this label and file
			// name. On a lookup failure the error is only printed, and url stays "".
			result = MediaDao.getInstance(param.getUserName()).getAvailableMedia(param.getLabel(), fullUrl);
			url = result.getString("Uri");

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String xmlData = null;
		try {
			// This URL does not contain the files_put prefix, so buildOAuth1Header signs it as
			// GET, matching the Method element below.
			xmlData = buildOAuth1Header(account, url);
		} catch (Exception e) {
			logger.error((new StringBuilder()).append(
					"Download buildOAuth1Param() Error").append(
							e.getMessage()).toString());
			e.printStackTrace();
		}

		try {

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			Document doc_tmp = null;
			doc_tmp = documentBuilder.newDocument();
			Element element = doc_tmp.createElement("Response");
			doc_tmp.appendChild(element);

			Element downloadFileLocationNode = doc_tmp
					.createElement("DownloadLocation");

			Element methodNode = doc_tmp.createElement("Method");
			methodNode.appendChild(doc_tmp.createTextNode("GET"));
			downloadFileLocationNode.appendChild(methodNode);

			Element hostNode = doc_tmp.createElement("HostAddr");
			hostNode.appendChild(doc_tmp
					.createTextNode("https://api-content.dropbox.com"));
			downloadFileLocationNode.appendChild(hostNode);

			Element uriNode = doc_tmp.createElement("URI");
			uriNode.appendChild(doc_tmp.createTextNode(url));
			downloadFileLocationNode.appendChild(uriNode);

			Element downloadFileNode = doc_tmp.createElement("DownloadFile");
			downloadFileNode.appendChild(downloadFileLocationNode);

			downloadFileNode.appendChild(createAuthorizationHeader(xmlData, doc_tmp));

			Element resultFlagNode = doc_tmp.createElement("ResultFlag");
			Element httpStatusNode = doc_tmp.createElement("HttpStatus");
			httpStatusNode.appendChild(doc_tmp.createTextNode("200"));
			resultFlagNode.appendChild(httpStatusNode);

			Element typeNode = doc_tmp.createElement("Type");
			typeNode.appendChild(doc_tmp.createTextNode("JSON"));
			resultFlagNode.appendChild(typeNode);

			downloadFileNode.appendChild(resultFlagNode);
			element.appendChild(downloadFileNode);
			param_xml = documentToString(doc_tmp);

			logger.info((new StringBuilder()).append("Download XML:").append(
					param_xml).toString());

		} catch (ParserConfigurationException e) {
			logger.error((new StringBuilder(
					"getDropBoxDownloadXML : ParserConfigurationException Error, ")).append(
							e.getMessage()).toString());
			return param_xml;
		} catch (Exception e) {
			logger.error((new StringBuilder(
					"getDropBoxDownloadXML : Exception Error, ")).append(
							e.getMessage()).toString());
			return param_xml;
		}

		return param_xml;

	}

	/**
	 * Posts to fileops/create_folder with its own HttpClient, not postText, so it can read the
	 * status code directly. The empty-body check runs before any status check, so even a 403 with
	 * an empty body returns "". A 401 throws GatewayException, and other failures, including IO
	 * and JSON errors, return "".
	 */
	private static String makeFolder(String dir, AuthToken account) {
		logger.info(" + DropBoxRequest.makeRootOneFolder()");

		DefaultHttpClient httpclient = HttpClientFactory.getInstance().createHttpClient();

		String[] nameValPairs = { "root", "dropbox", "path", dir };
		String url_post = "https://api.dropbox.com/1/fileops/create_folder";

		String url = CloudStorageSyncManager.encodeUrl(url_post);
		String folderName = "";

		try {
			HttpPost httppost = new HttpPost(url);

			byte[] byteArray = buildQuery(null, nameValPairs).getBytes(
					"UTF-8");

			ByteArrayEntity postData = new ByteArrayEntity(byteArray);
			httppost.setEntity(postData);

			httppost.setHeader("Connection", "keep-alive");
			httppost.setHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			httppost.setHeader("Authorization", (new StringBuilder())
					.append("Bearer ").append(account.getExtraValue())
					.toString());

			HttpResponse response = httpclient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();

			HttpEntity resEntity = response.getEntity();
			String httpRepsonse = EntityUtils.toString(resEntity, "UTF-8");

			if (httpRepsonse == null || httpRepsonse.trim().isEmpty()) {
				logger.error("returned content is null...");
				return "";
			}

			// On 200, the path Dropbox reports, read from the JSON body, becomes the folder used
			// in the upload URL.
			if (statusCode == 200) {
				JSONObject jso = new JSONObject(httpRepsonse);
				return getJsonString(jso, "path");
			}

			// A 403 is taken to mean the folder already exists, and the requested dir is returned
			// so the upload still targets it.
			if (statusCode == 403) {
				logger.error((new StringBuilder()).append("Dropbox Status : ")
						.append(statusCode).toString());
				logger.error("Already Exist Folder");
				return dir;
			}

			logger.error((new StringBuilder()).append("Dropbox Status : ")
					.append(statusCode).toString());
			logger.error(DropboxResponseParser.getErrorMessage(statusCode));
			if (statusCode == 401) {
				throw GatewayException
						.create(
								(new StringBuilder())
										.append(statusCode)
										.toString(),
								"UNAUTHORIZED_401");
			}
			return "";

		} catch (ClientProtocolException e) {
			logger.error(e.getMessage());
			return folderName;
		} catch (IOException e) {
			logger.error(e.getMessage());
			return folderName;
		} catch (JSONException e) {
			logger.error(e.getMessage());
			return folderName;
		}

	}

	/**
	 * Creates a folder through postText and returns the "path" from the JSON reply. The result is
	 * "" for a null response or a JSON or encoding error. It is null when the reply has no path,
	 * including the "already exists" case, which is only logged.
	 */
	public final String createRootOneFolder(AuthToken account, String dir) {
		String url_buf;
		String folderName = "";
		logger.info(" + DropBoxRequest.makeRootOneFolder()");
		String[] nameValPairs = { "root", "dropbox", "path", dir };
		String url_post = "https://api.dropbox.com/1/fileops/create_folder";
		url_buf = CloudStorageSyncManager.encodeUrl(url_post);

		try {
			byte[] byteArray = buildQuery(null, nameValPairs).getBytes(
					"UTF-8");
			ByteArrayEntity postData = new ByteArrayEntity(byteArray);

			ArrayList list = new ArrayList();
			list.add(new BasicHeader("Connection", "keep-alive"));
			list.add(new BasicHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8"));
			list.add(new BasicHeader("Authorization",
					"Bearer " + account.getExtraValue()));

			String result = postText(url_buf, list, postData);

			logger.debug(result);
			if (result != null) {
				JSONObject object = new JSONObject(result);
				folderName = getJsonString(object, "path");

				if (folderName == null) {
					String error_reason = getJsonString(object, "error");
					if (error_reason != null
							&& error_reason.contains("already")) {
						logger
						.info((new StringBuilder())
								.append(
										"reqCreateDirectory error_reason:")
										.append(error_reason).toString());
					}
				}
			}
		} catch (GatewayException e) {
			// Any GatewayException is replaced by one with the original code and the fixed message
			// "UNAUTHORIZED_401".
			throw GatewayException.create((new StringBuilder())
					.append(e.getCode()).toString(), "UNAUTHORIZED_401");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return folderName;

	}

	// Returns the string value of the key, or null when it is missing or "null".
	private static String getJsonString(JSONObject jso, String param_Name)
			{
		String result = null;
		if (jso.has(param_Name)) {
			// String.valueOf turns a number into text, for example 42 into "42". JSONObject.NULL
			// prints as "null", which is why that text is mapped back to null.
			result = String.valueOf(jso.get(param_Name));
			if ("null".equals(result)) {
				result = null;
			}
		}
		return result;
	}

	@Override
	protected final int getTotalPages(AuthToken param,
			FileItem2 dir) {
		// Always 0; this client reads each directory with a single metadata request instead of
		// paging.
		return 0;
	}

	@Override
	protected final FileList requestFileList(AuthToken param,
			FileItem2 dir, String ver) {
		// Lists the folder by its path; the ver argument has no effect on the request.
		return listDirectory(param, dir.getFolderPath());
	}

	/**
	 * Lists folderPath and tags the result with folderId as its parent, then passes it to
	 * collectFiles with the category label and the full-path flag. When listDirectory gives null,
	 * the listing is marked failed with false. pageToken has no effect here.
	 */
	@Override
	public final void checkFile(AuthToken authToken, FileListing listing, String folderId, String folderPath, String categoryLabel, String pageToken, boolean useFullPaths) {
		FileList list = null;
		String dirName = folderPath;

		list = listDirectory(authToken, dirName);
		if (list != null) {
			list.setParentId(folderId);
			collectFiles(authToken, list, listing, categoryLabel, useFullPaths);
		} else {
			logger.info("reqListDirectory is fail OnReqSubListDir !!!! ");
			listing.markFailed(false);
		}
	}

	@Override
	public final int getPageSize() {
		// Returns 0, matching getTotalPages.
		return 0;
	}

	// Used by the singleton holder.
	DropboxRequest(byte marker) {
		// The marker value is ignored; delegating to the private constructor makes sure the shared
		// parser gets installed.
		this();
	}

}
