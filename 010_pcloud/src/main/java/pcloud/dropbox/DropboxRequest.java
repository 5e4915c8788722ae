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
import pcloud.content.MediaContentProvider;
import pcloud.sync.BaseItem;
import pcloud.core.cloud.CloudAccount;
import pcloud.core.cloud.CloudDirectory;
import pcloud.core.cloud.CloudFileList;
import pcloud.core.cloud.CloudPathUtil;
import pcloud.core.cloud.CloudRequest;
import pcloud.core.cloud.CloudRequestException;
import pcloud.core.cloud.CloudService;
import pcloud.core.cloud.CloudUtil;
import pcloud.core.cloud.ListDirectoryCallback;
import pcloud.core.media.AudioItem;
import pcloud.media.MediaType;
import pcloud.core.store.ContentStore;
import pcloud.core.store.QueryResult;
import pcloud.core.transfer.TransferItem;

/**
 * Sends requests to the Dropbox server.
 */

public class DropboxRequest extends CloudRequest implements CloudService {

	private static final Logger logger = LoggerFactory.getLogger(DropboxRequest.class);

	private static String musicFolderPath = "/Media Hub/Music";
	private static DropboxResponseParser parser = null;

	private DropboxRequest() {

		@SuppressWarnings("unchecked")
		HashMap hashmap = new HashMap();
		parser = new DropboxResponseParser();
	}

	public static DropboxRequest getInstance() {
		return DropboxRequestHolder.instance;
	}

	public final DropboxUserInfo requestUserName(String tokenKey, String tokenSecret) {

		logger.info(" + DropBoxRequest.requestUserName");

		String locale = Locale.getDefault().toString();
		String url = CloudUtil.encodeUrl((new StringBuilder()).append(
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
			result = executeGet(url, list);
		} catch (CloudRequestException e) {
			e.printStackTrace();
			throw CloudRequestException.create(
					e.getErrorCode(),
					(new StringBuilder()).append("While executing requestUserId ")
							.append(e.getMessage()).toString());
		}

		logger.debug(result);
		if (result != null) {
			return parser.parseUserInfo(result, accessToken);
		}
		return null;
	}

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
		header += ", oauth_signature=\"" + "YOUR_DROPBOX_APP_SECRET" + "&" + tokenSecret
				+ "\"";

		list.add(new BasicHeader("Authorization", header));
		list.add(new BasicHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=utf-8"));
		try {
			result = executePost(url, list, null);
			if (result != null) {
				JSONObject object = new JSONObject(result);
				accessToken = getJsonString(object, "access_token");
			}
		} catch (CloudRequestException e) {
			e.printStackTrace();
			throw CloudRequestException.create(
					e.getErrorCode(),
					(new StringBuilder()).append("While executing requestUserId ")
					.append(e.getMessage()).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return accessToken;
	}

	private BaseItem requestRootOneDepthFolderInfo(DropboxUserInfo param, String folderId) {
		logger.info(" + DropBoxRequest.requestRootOneDepthFolderInfo()");
		Map mEachNameToPathMap = new HashMap();

		DropboxFolderEntry mFolderInfoForUpload = new DropboxFolderEntry();
		ArrayList folderlist = new ArrayList();
		HashMap mapForUpload = new HashMap();
		String httpget_uri = CloudUtil.encodeUrl("https://api.dropbox.com/1/metadata/dropbox/Media Hub");
		if (httpget_uri == null) {
			logger.debug("url is null");
			return null;
		}
		logger.debug((new StringBuilder()).append("url:").append(httpget_uri)
				.toString());

		ArrayList list = new ArrayList();
		list.add(new BasicHeader("Connection", "keep-alive"));
		list.add(new BasicHeader("Authorization", (new StringBuilder())
				.append("Bearer ").append(param.getAccessToken()).toString()));
		String result;
		try {
			result = executeGet(httpget_uri, list);
		} catch (CloudRequestException e) {
			e.printStackTrace();
			throw CloudRequestException.create(
					e.getErrorCode(),
					(new StringBuilder()).append("While executing reqCreateDirectory ")
							.append(e.getMessage()).toString());
		}

		logger.debug(result);
		if (result != null) {
			ArrayList objdic = parser.parseFolderPaths(result);
			mFolderInfoForUpload.setName("RootOneDepthFolderInfo");
			for (int j = 0; j < objdic.size(); j++) {
				String nodeName = ((String) objdic.get(j)).toString();
				nodeName = nodeName.substring(nodeName.lastIndexOf("/") + 1);
				mEachNameToPathMap.put(nodeName, ((String) objdic.get(j)).toString());
			}
			mFolderInfoForUpload.setNameToPathMap(mEachNameToPathMap);
			return mFolderInfoForUpload;
		}
		return null;
	}

	public final CloudFileList requestListDirectory(CloudAccount param, String dir) {
		logger.info("reqListDirectory ..... ");
		String url = null;
		String result = null;
		url = CloudUtil.encodeUrl((new StringBuilder()).append(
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
					.append("Bearer ").append(param.getAccessToken()).toString()));

			result = executeGet(url, list);
		} catch (CloudRequestException e) {
			e.printStackTrace();
			throw CloudRequestException.create(
					e.getErrorCode(),
					(new StringBuilder()).append("While executing reqUserInfo ")
							.append(e.getMessage()).toString());
		}

		if (result != null) {
			return parser.parseFileList(result);
		}
		return null;
	}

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
			result = executeGetStream(url, list);
			if (result == null) {
				return null;
			}
		} catch (CloudRequestException e) {
			e.printStackTrace();
			throw CloudRequestException.create(
					e.getErrorCode(),
					(new StringBuilder()).append("While executing reqDeleteFile ")
					.append(e.getMessage()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public final boolean requestFileDelete(String auth, String src) {
		logger.info("+ DropBoxRequest.requestFileDelete() ");
		boolean result = false;
		String path = "";
		String dir = "";

		String pathName = CloudPathUtil.getPath(src);
		if (pathName != null) {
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
			String resultStr = executePost(url, list, postData);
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

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException wow) {
			throw new AssertionError(
					"UTF-8 not supported?  Should never happen, right?", wow);
		}
	}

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
					comma = "&";
					nameValPairs.append(encode(name));
					nameValPairs.append("=");
					nameValPairs.append(encode(value));
				}
			}
		}

		return nameValPairs.toString();
	}

	private static String buildOAuth1Header(CloudAccount param, String url) {
		if (param == null) {
			return "";
		}

		HttpUriRequest request = null;
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				"YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		consumer.setTokenWithSecret(param.getTokenKey(), param.getTokenSecret());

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
		for (int i = 0; i < allHeaders.length; i++) {
			authoriazation = allHeaders[i];
			if (authoriazation.getName().toString().equals("Authorization")) {
				oauthHeader = authoriazation.getValue().toString();
			}
		}

		return oauthHeader;
	}

	public final String getUploadXml(TransferItem param, CloudAccount account) {

		String param_xml = "";
		String url = "";

		if (account == null) {
			return param_xml;
		}

		BaseItem mCurrFolderSet = DropboxFolderCache.getInstance().getFolderInfo();
		if (mCurrFolderSet == null) {
			DropboxUserInfo oauthToken = requestUserName(account.getTokenKey(),
					account.getTokenSecret());
			if (oauthToken != null) {
				mCurrFolderSet = requestRootOneDepthFolderInfo(oauthToken, null);
			}
			DropboxFolderCache.getInstance().setFolderInfo(mCurrFolderSet);
		}

		String dir = "";
		if (mCurrFolderSet != null) {
			dir = getUploadDirectory(param,
					mCurrFolderSet);
		}

		String xmlData = null;

		if (param.getMediaType().toLowerCase().equals("music")) {
			AudioItem audio = null;
			try {
				audio = (AudioItem) MediaContentProvider.getInstance(
						param.getContext()).getItem(MediaType.Audio, param.getDeviceId(),
						param.getContentId());
			} catch (Exception e1) {
				logger.error(e1.getMessage(), e1);
				return "";
			}

			String title_path = "";
			if (audio != null) {
				CloudUtil.getInstance();
				title_path = CloudUtil.toFolderName("dropbox",
						audio.getTitle());
			}

			String dropbox_path = makeFolder(musicFolderPath + "/" + title_path, account);

			try {
				url = CloudUtil.encodeUrl((new StringBuilder(
						"https://api-content.dropbox.com/1/files_put/dropbox")).append(
								dropbox_path).append("/")
						.append(param.getFileName()).toString());
				xmlData = buildOAuth1Header(account, url);
			} catch (Exception e) {
				logger.error((new StringBuilder()).append(
						"Upload buildOAuth1Param() Error").append(
								e.getMessage()).toString());
				e.printStackTrace();
			}
		} else {
			try {
				url = CloudUtil.encodeUrl((new StringBuilder(
						"https://api-content.dropbox.com/1/files_put/dropbox")).append(dir)
						.append("/").append(param.getFileName()).toString());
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

			uploadFileNode.appendChild(CloudRequest.createFileInfoElement(param,
					doc_tmp));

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

	public final String getDownloadXml(TransferItem param, CloudAccount account) {
		String param_xml = "";

		if (account == null) {
			return param_xml;
		}

		BaseItem mCurrFolderSet = DropboxFolderCache.getInstance().getFolderInfo();
		if (mCurrFolderSet == null) {
			DropboxUserInfo oauthToken = requestUserName(account.getTokenKey(),
					account.getTokenSecret());
			if (oauthToken != null) {
				mCurrFolderSet = requestRootOneDepthFolderInfo(oauthToken, null);
			}
			DropboxFolderCache.getInstance().setFolderInfo(mCurrFolderSet);
		}

		String fullUrl = param.getFullUrl();
		String url = "";
		QueryResult result = null;
		try {
			result = ContentStore.getInstance(param.getContext()).getDownloadInfo(param.getDeviceId(), fullUrl);
			url = result.getValue("Uri");

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String xmlData = null;
		try {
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

	private static String makeFolder(String dir, CloudAccount account) {
		logger.info(" + DropBoxRequest.makeRootOneFolder()");

		DefaultHttpClient httpclient = HttpClientFactory.getInstance().createClient();

		String[] nameValPairs = { "root", "dropbox", "path", dir };
		String url_post = "https://api.dropbox.com/1/fileops/create_folder";

		String url = CloudUtil.encodeUrl(url_post);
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
					.append("Bearer ").append(account.getAccessToken())
					.toString());

			HttpResponse response = httpclient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();

			HttpEntity resEntity = response.getEntity();
			String httpRepsonse = EntityUtils.toString(resEntity, "UTF-8");

			if (httpRepsonse == null || httpRepsonse.trim().isEmpty()) {
				logger.error("returned content is null...");
				return "";
			}

			if (statusCode == 200) {
				JSONObject jso = new JSONObject(httpRepsonse);
				return getJsonString(jso, "path");
			}

			if (statusCode == 403) {
				logger.error((new StringBuilder()).append("Dropbox Status : ")
						.append(statusCode).toString());
				logger.error("Already Exist Folder");
				return dir;
			}

			logger.error((new StringBuilder()).append("Dropbox Status : ")
					.append(statusCode).toString());
			logger.error(DropboxResponseParser.getStatusMessage(statusCode));
			if (statusCode == 401) {
				throw CloudRequestException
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

	public final String requestCreateDirectory(CloudAccount account, String dir) {
		String url_buf;
		String folderName = "";
		logger.info(" + DropBoxRequest.makeRootOneFolder()");
		String[] nameValPairs = { "root", "dropbox", "path", dir };
		String url_post = "https://api.dropbox.com/1/fileops/create_folder";
		url_buf = CloudUtil.encodeUrl(url_post);

		try {
			byte[] byteArray = buildQuery(null, nameValPairs).getBytes(
					"UTF-8");
			ByteArrayEntity postData = new ByteArrayEntity(byteArray);

			ArrayList list = new ArrayList();
			list.add(new BasicHeader("Connection", "keep-alive"));
			list.add(new BasicHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8"));
			list.add(new BasicHeader("Authorization",
					"Bearer " + account.getAccessToken()));

			String result = executePost(url_buf, list, postData);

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
		} catch (CloudRequestException e) {
			throw CloudRequestException.create((new StringBuilder())
					.append(e.getErrorCode()).toString(), "UNAUTHORIZED_401");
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
			result = jso.getString(param_Name);
			if ("null".equals(result)) {
				result = null;
			}
		}
		return result;
	}

	@Override
	protected final int countItems(CloudAccount param,
			CloudDirectory dir) {
		return 0;
	}

	@Override
	protected final CloudFileList listDirectory(CloudAccount param,
			CloudDirectory dir, String ver) {
		return requestListDirectory(param, dir.getPath());
	}

	@Override
	public final void requestSubListDirectory(CloudAccount account, ListDirectoryCallback callback, String parentId, String path, String sortType, String startIndex, boolean checkDirectory) {
		CloudFileList list = null;
		String dirName = path;

		list = requestListDirectory(account, dirName);
		if (list != null) {
			list.setParentId(parentId);
			handleListDirectory(account, list, callback, sortType, checkDirectory);
		} else {
			logger.info("reqListDirectory is fail OnReqSubListDir !!!! ");
			callback.onResult(false);
		}
	}

	@Override
	public final int getServiceType() {
		return 0;
	}

	// Used by the singleton holder.
	DropboxRequest(byte marker) {
		this();
	}

}
