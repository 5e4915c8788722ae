/*
 * Wraps the OneDrive REST endpoints on apis.live.net (v5.0) for the sync and transfer layers: it
 * reads the user name and quota, lists a folder page by page, creates and deletes items, fetches
 * thumbnails and resolves download URLs. All responses are turned into objects by one shared
 * OneDriveResponseParser. For transfers it does not move bytes itself; getUploadXML and
 * getDownloadXML build small XML documents that describe the HTTP request another component should
 * make. The upload path first resolves a parent folder through findParentId, which for music may
 * create or look up an artist folder through makeParentFolder. A 401 is raised as GatewayException
 * with "UNAUTHORIZED_401", while most other failures are logged and yield null, "", false or 0.
 */
package pcloud.onedrive;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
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
import pcloud.dao.MediaDao;
import pcloud.media.DidlItem;
import pcloud.media.MediaType;
import pcloud.sync.AuthToken;
import pcloud.sync.BaseItem;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync.FileCheckListener;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.FileListing;
import pcloud.sync.GatewayException;
import pcloud.sync.HttpFileClient;
import pcloud.transfer.TransferRequest;
import pcloud.sync2.SharePlayLibraryManager;

public class OneDriveRequest extends HttpFileClient implements FileCheckListener {

	private static final Logger log = LoggerFactory.getLogger(OneDriveRequest.class);

	/**
	 * The instance is built when OneDriveRequestHolder is first loaded, so the JVM's class
	 * initialisation makes it lazy and created only once.
	 */
	public static OneDriveRequest getInstance() {
		return OneDriveRequestHolder.instance;
	}

	/**
	 * Shared by every request on the single instance; it is set once in the constructor and never
	 * replaced.
	 */
	private OneDriveResponseParser parser = null;

	private OneDriveRequest() {
		parser = new OneDriveResponseParser();
	}

	// Lets the holder class create the single instance.
	OneDriveRequest(byte unused) {
		this();
	}

	// Keeps access tokens out of the log.
	private static String maskToken(String token) {
		// Every non-null token maps to the same mask, so nothing about the token's value or length
		// reaches the log.
		return token == null ? null : "***";
	}

	// Hides the value of any access_token parameter in text that is logged.
	private static String maskAccessToken(String text) {
		// The value ends at '&', '<', a double quote or whitespace, so it also stops at the
		// closing tag in the upload XML; for example "me?access_token=abc&x=1" becomes
		// "me?access_token=***&x=1".
		return text == null ? null : text.replaceAll("access_token=[^&<\"\\s]*", "access_token=***");
	}

	/**
	 * Returns null when the body is null or when parsing throws; any GatewayException from the
	 * fetch is rethrown as unauthorized, keeping only its code.
	 */
	public final UserInfo requestUserName(String token) {

		log.info(" + OneDriveRequest.requestUserName");
		String text = null;

		// The token goes into the query string as it is, and this URL is not passed through
		// encodeUrl.
		String url = "https://apis.live.net/v5.0/me?access_token=" + token;
		log.debug("token:" + maskToken(token));
		log.debug("url:" + maskAccessToken(url));
		try {
			text = this.getTextOrTrace(url);
			if (text != null) {
				return this.parser.parseUserId(text);
			}
		} catch (GatewayException ex) {
			ex.printStackTrace();
			throw GatewayException.create(ex.getCode() + "", "UNAUTHORIZED_401");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		log.debug(text);
		return null;
	}

	/**
	 * Works the same way as requestUserName, but against the quota endpoint and parsed into a
	 * StorageCapacity.
	 */
	public final StorageCapacity requestUserInfo(String token) {

		log.info(" + OneDriveRequest.requestUserInfo");
		String text = null;

		String url = "https://apis.live.net/v5.0/me/skydrive/quota?access_token=" + token;
		log.debug("token:" + maskToken(token));
		log.debug("url:" + maskAccessToken(url));
		try {
			text = this.getTextOrTrace(url);
			if (text == null) {
				return null;
			}

			return this.parser.parseQuota(text);
		} catch (GatewayException ex) {
			ex.printStackTrace();
			throw GatewayException.create(ex.getCode() + "", "UNAUTHORIZED_401");
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Fetches one page of a folder's children; limit 254 matches getPageSize, and tmpOffset is the
	 * number of entries to skip. Unlike the other requests, a GatewayException here is not
	 * rethrown, so a 401 also gives null.
	 */
	public final FileList requestFolderLoading(String nodeId, String token, int tmpOffset) {
		log.info(" + OneDriveRequest.requestFolderLoading");
		String text = null;

		String url = "https://apis.live.net/v5.0/" + nodeId + "/files?access_token=" + token + "&limit=254" + "&offset="
				+ tmpOffset;
		log.debug("token:" + maskToken(token));
		log.debug("url:" + maskAccessToken(url));

		// The whole URL, including the token, is encoded after it is logged.
		url = CloudStorageSyncManager.encodeUrl(url);
		try {
			text = this.getTextOrTrace(url);
			if (text == null) {
				return null;
			}
			return this.parser.parseFileList(text);
		} catch (GatewayException ex) {
			ex.printStackTrace();
			log.error(ex.getMessage());
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			log.error(ex.getMessage());
			return null;
		}
	}

	/**
	 * Creates a child folder by POSTing {"name": name} to the parent id. True means postText
	 * returned any non-null body; a GatewayException is rethrown with its own code and message.
	 */
	public final boolean requestFolderCreation(String parentId, String name, String token) {

		log.info(" + OneDriveRequest.requestFolderCreation");

		String url = "https://apis.live.net/v5.0/" + parentId;
		String text = null;
		log.debug("token:" + maskToken(token));
		log.debug("url:" + url);

		String json;
		try {
			json = buildNameJson(name);
			// A raw list of Header objects, as postText takes them.
			ArrayList headers = new ArrayList();
			headers.add(new BasicHeader("Authorization", "Bearer " + token));
			headers.add(new BasicHeader("Content-Type", "application/json"));
			StringEntity entity = new StringEntity(json, "UTF-8");
			text = postText(url, headers, entity);

			if (text != null) {

				log.error("returned content is null...");
				return true;
			}

			log.debug(text);
		} catch (java.nio.charset.UnsupportedCharsetException e) {

			log.error(e.getMessage());

		} catch (GatewayException ex) {
			ex.printStackTrace();
			log.error(ex.getMessage());
			throw GatewayException.create(ex.getCode(), ex.getMessage());
		}
		return false;
	}

	/**
	 * The token is only logged; the request goes to url unchanged, so url must already carry any
	 * access it needs.
	 */
	public final InputStream requestThumbnail(String url, String token, String dbPath, String path, String name) {

		log.info(" + OneDriveRequest.requestThumbnail");
		InputStream is = null;
		String text = null;

		DefaultHttpClient httpclient = null;
		httpclient = HttpClientFactory.getInstance().createHttpClient();

		log.debug("token:" + maskToken(token));
		log.debug("url:" + maskAccessToken(url));
		HttpGet httpget = new HttpGet(url);
		HttpResponse response = null;
		HttpEntity resEntity = null;
		int status = 0;
		try {
			response = httpclient.execute(httpget);
			status = response.getStatusLine().getStatusCode();
			resEntity = response.getEntity();
			// On 200 the open entity stream is returned, and the caller must read and close it to
			// release the connection.
			if (status == 200) {
				is = resEntity.getContent();
				return is;
			}

			text = EntityUtils.toString(resEntity, "UTF-8");
			this.parser.reportError(status, text);

			if (status == 401) {

				// GatewayException is thrown without a throws clause, so it is unchecked and
				// passes through the two catch blocks below.
				throw GatewayException.create(status + "", "UNAUTHORIZED_401");
			}
			// A missing thumbnail drops the media record for path and name from the database at
			// dbPath, so a later sync can add it again; a failure there is only logged.
			if (status == 404) {
				log.info("===oneDrive requestThumbnail 404 fail. delete Media for sync again");
				try {
					MediaDao dao = MediaDao.getInstance(dbPath);
					dao.deleteMedia(path, name);
				} catch (Exception ex) {
					log.error(ex.getMessage());
				}

			}

		} catch (ClientProtocolException e) {
			log.error(e.getMessage());
		} catch (IOException e) {
			log.error(e.getMessage());
		}

		return null;
	}

	/**
	 * For example "Music" gives {"name":"Music"}; if put fails, the error is logged and the JSON
	 * without the key is returned.
	 */
	private static String buildNameJson(String nodeName) {
		JSONObject json = new JSONObject();
		try {
			json.put("name", nodeName);
		} catch (JSONException e) {
			log.error(e.getMessage());
		}
		return json.toString();
	}

	/**
	 * Resolves an item id to a temporary download URL. It returns "" when tokenInfo is null, on
	 * I/O errors and on statuses other than 200 and 302; a 401 throws.
	 */
	private String requestContentDownloadUrl(String fileId, AuthToken tokenInfo) {

		int statusCode;
		String text = "";
		DefaultHttpClient httpclient = null;

		if (tokenInfo == null) {
			log.error("tokenInfo is null");
			return text;
		}

		try {

			httpclient = HttpClientFactory.getInstance().createHttpClient();
			String url = "https://apis.live.net/v5.0/" + fileId + "/content?access_token="
					+ tokenInfo.getAccessToken();
			// Redirects are turned off so that a 302 is seen here and its Location header can be
			// read instead of being followed.
			httpclient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);

			HttpResponse response = httpclient.execute(new HttpGet(url));

			HttpEntity resEntity = null;
			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				String location = "";
				Header[] headers = response.getHeaders("Content-Location");
				// If several headers are present the last value wins; with none, location stays ""
				// and that is what gets encoded.
				for (Header header : headers) {
					location = header.getValue();
				}

				text = CloudStorageSyncManager.encodeUrl(location);

				if (text != null) {

					log.info("200 : OneDrive Storage TempDownloadURL : " + text);
				}
			} else if (statusCode == 302) {
				String location = "";
				Header[] headers = response.getHeaders("Location");
				for (Header header : headers) {
					location = header.getValue();
				}

				text = CloudStorageSyncManager.encodeUrl(location);

				if (text != null) {
					log.info("302 : OneDrive Storage TempDownloadURL : " + text);
				}

			} else {

				resEntity = response.getEntity();
				String content = EntityUtils.toString(resEntity, "UTF-8");
				parser.reportError(statusCode, content);

				if (statusCode == 401) {
					throw GatewayException.create(statusCode + "", "UNAUTHORIZED_401");
				}
			}

		} catch (ClientProtocolException e) {
			log.error(e.getMessage());
		} catch (IOException e) {
			log.error(e.getMessage());
		}

		return text;
	}

	/**
	 * Reads the item's metadata and returns the count the parser finds in it, or 0 on any failure
	 * other than a 401, which throws.
	 */
	private int requestTotalCount(String token, String sourceId) {

		int text = 0;
		int status = 0;
		String url = "https://apis.live.net/v5.0/" + sourceId + "?access_token=" + token;
		DefaultHttpClient httpclient = HttpClientFactory.getInstance().createHttpClient();
		log.debug("url:" + maskAccessToken(url));

		HttpGet httpget = new HttpGet(url);
		HttpResponse response = null;
		HttpEntity resEntity = null;
		try {
			response = httpclient.execute(httpget);
			status = response.getStatusLine().getStatusCode();
			resEntity = response.getEntity();
			if (status == 200) {
				String content = EntityUtils.toString(resEntity, "UTF-8");
				text = this.parser.parseCount(content);
			} else {
				// A fixed message is passed instead of the response body, which is not read on
				// this path.
				parser.reportError(status, "Cannot Get Total Count");

				if (status == 401) {
					throw GatewayException.create(status + "", "UNAUTHORIZED_401");
				}
			}

		} catch (ClientProtocolException e) {
			log.error(e.getMessage());
		} catch (IOException e) {
			log.error(e.getMessage());
		}

		return text;
	}

	/**
	 * Only 204 No Content counts as success; any other status is reported and gives false, and 401
	 * throws.
	 */
	public final Boolean requestFileDelete(String token, String sourceId) {

		log.info("+ OneDriveSyncRequest.requestFileDelete() ");
		String url = "https://apis.live.net/v5.0/" + sourceId + "?" + "access_token=" + token;
		DefaultHttpClient httpclient = HttpClientFactory.getInstance().createHttpClient();
		log.debug("url:" + maskAccessToken(url));

		HttpDelete httpDelete = new HttpDelete(url);
		HttpResponse response = null;
		HttpEntity resEntity = null;
		int status = 0;
		try {
			response = httpclient.execute(httpDelete);
			status = response.getStatusLine().getStatusCode();

			if (status == 204) {
				return true;
			}
			resEntity = response.getEntity();
			String text = EntityUtils.toString(resEntity, "UTF-8");
			parser.reportError(status, text);

			if (status == 401) {
				throw GatewayException.create(status + "", "UNAUTHORIZED_401");
			}

		} catch (ClientProtocolException e) {
			log.error(e.getMessage());
		} catch (IOException e) {
			log.error(e.getMessage());
		}
		return false;
	}

	/**
	 * Returns the id of a child folder called sourceFolderPath under nodeId, creating it if
	 * needed. It returns null for an empty body or a 201 without a usable id, and "" when no id
	 * can be found; findParentId treats both as failure.
	 */
	private String makeParentFolder(String nodeId, String sourceFolderPath, String token) {

		log.info(" + OneDriveRequest.makeParentFolder");

		DefaultHttpClient httpclient = null;
		String text = "";
		int status = 0;
		httpclient = HttpClientFactory.getInstance().createHttpClient();
		String url = "https://apis.live.net/v5.0/" + nodeId;

		log.debug("token:" + maskToken(token));
		log.debug("url:" + url);

		HttpPost httpPost = new HttpPost(url);
		HttpEntity resEntity = null;
		HttpResponse response = null;

		HttpRequestBase httpReq = null;

		// httpReq is the same object as httpPost, so the headers below end up on the POST that is
		// executed.
		httpReq = httpPost;

		log.info("+ OneDriveRequest.setDefaultHeader()");
		if (httpReq != null) {
			httpReq.setHeader("Authorization", "Bearer " + token);
			httpReq.setHeader("Content-Type", "application/json");
		}

		try {
			String json = buildNameJson(sourceFolderPath);

			StringEntity se = new StringEntity(json, "UTF-8");

			httpPost.setEntity(se);
			response = httpclient.execute(httpPost);

			status = response.getStatusLine().getStatusCode();

			resEntity = response.getEntity();
			text = EntityUtils.toString(resEntity, "UTF-8");
			if ((text == null) || (text.trim().isEmpty())) {
				log.error("returned content is null...");
				return null;
			}

			log.debug(text);

			// 201 Created: the new folder's id is read from the JSON; a missing "id" or the
			// literal string "null" gives null.
			if (status == 201) {
				JSONObject obj = new JSONObject(text);
				String newId0 = null;
				if (obj.has("id")) {
					newId0 = obj.getString("id");
					if ("null".equals(newId0)) {
						return null;
					}
				}
				return newId0;
			}

			// A 400 or 403 is taken to mean the folder may already exist, unless the error code is
			// request_parameter_invalid, which gives "" right away.
			if ((status == 403) || (status == 400)) {
				log.error("OneDrive Status : " + status);
				log.error("Already Exist Folder");

				JSONObject tobj = new JSONObject(text);
				if (tobj.has("error")) {
					JSONObject jo = tobj.getJSONObject("error");
					if (jo.has("code")) {
						String errcode = jo.getString("code");
						if ("request_parameter_invalid".equals(errcode)) {
							return "";
						}
					}
				}
				// Only the first page (offset 0, up to 254 children) is searched, and the name
				// must match exactly, case included.
				FileList fileList = requestFolderLoading(nodeId, token, 0);
				if (fileList == null) {
					log.error("requestFileLoading is failed.");
					return "";
				}
				for (Iterator localIterator = fileList.getItems().iterator(); localIterator.hasNext();) {
					FileItem2 fileItem = (FileItem2) localIterator.next();
					String folderName = fileItem.getFolderName();
					log.info("folderPath : " + folderName);
					if ((folderName != null) && (folderName.equals(sourceFolderPath))) {
						log.info("Already Exist Folder Name : " + fileItem.getFolderPath());
						log.info("Already Exist Folder ID : " + fileItem.getId());
						return fileItem.getId();
					}
				}
				return "";
			}

			parser.reportError(status, text);

			if (status == 401) {
				throw GatewayException.create(status + "", "UNAUTHORIZED_401");
			}

		} catch (ClientProtocolException e) {
			log.error(e.getMessage());
			return "";
		} catch (IOException e) {
			log.error(e.getMessage());
			return "";
		} catch (JSONException e) {
			log.error(e.getMessage());
			return "";
		}
		return "";
	}

	/**
	 * Finds the target folder and then builds Response/UploadFile(isResumable=false) with
	 * UploadLocation (PUT to apis.live.net, port 443, full URI), File (Name and lower-cased Type)
	 * and ResultFlag (HttpStatus "201:200", Type NONE). It returns "" if building fails.
	 */
	public final String getUploadXML(TransferRequest req, AuthToken tokenInfo) {

		BaseItem root = OneDriveCloud.getInstance().getRootFolder();
		// With no cached root, a new OneDriveCloud fetches the root folder using this token.
		if (root == null) {

			OneDriveCloud cloud = new OneDriveCloud();
			root = cloud.getFolder(tokenInfo, null);
		}
		// The root's properties map category keys to folder ids; findParentId searches them by the
		// upload key.
		Map nodes = root.getProperties();

		Object key = req.getUploadKey();
		String parentFolderId = findParentId(req, tokenInfo, nodes, (String) key);

		String xml = "";

		try {
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();

			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

			Document document = documentBuilder.newDocument();

			Element data0 = document.createElement("Response");
			document.appendChild(data0);

			Element data = document.createElement("UploadFile");
			Attr attrIsResumable = document.createAttribute("isResumable");
			attrIsResumable.setValue("false");
			data.setAttributeNode(attrIsResumable);

			Element data2 = document.createElement("UploadLocation");

			Element data3 = document.createElement("Method");
			data3.appendChild(document.createTextNode("PUT"));
			data2.appendChild(data3);

			Element data4 = document.createElement("HostAddr");
			data4.appendChild(document.createTextNode("https://apis.live.net"));
			data2.appendChild(data4);

			Element data5 = document.createElement("Port");
			data5.appendChild(document.createTextNode("443"));
			data2.appendChild(data5);

			Element data6 = document.createElement("URI");
			String downsizedPhoto = "";
			// Only the photo category adds downsize_photo_uploads=false to the query.
			if (((String) key).toLowerCase().equals("photo")) {
				downsizedPhoto = "&downsize_photo_uploads=false";
			}
			// req.getCookie() serves as both the remote file name here and the Name element below;
			// overwrite=true replaces an existing file of that name.
			String uri = "https://apis.live.net/v5.0/" + parentFolderId + "/files/" + req.getCookie()
					+ "?overwrite=true&method=put" + downsizedPhoto + "&access_token=" + tokenInfo.getAccessToken();

			uri = CloudStorageSyncManager.encodeUrl(uri);
			data6.appendChild(document.createTextNode(uri));
			data2.appendChild(data6);

			data.appendChild(data2);

			Element data7 = document.createElement("File");
			Element data9 = document.createElement("Name");
			data9.appendChild(document.createTextNode(req.getCookie()));
			data7.appendChild(data9);
			Element data10 = document.createElement("Type");
			data10.appendChild(document.createTextNode(((String) key).toLowerCase()));
			data7.appendChild(data10);
			data.appendChild(data7);

			Element data8 = document.createElement("ResultFlag");

			Element data11 = document.createElement("HttpStatus");
			data11.appendChild(document.createTextNode("201:200"));
			data8.appendChild(data11);

			Element data12 = document.createElement("Type");
			data12.appendChild(document.createTextNode("NONE"));
			data8.appendChild(data12);

			data.appendChild(data8);

			data0.appendChild(data);
			xml = documentToString(document);
			// The access token is in the URI, so the XML is masked before it is logged.
			log.info("Upload XML:" + maskAccessToken(xml));
		} catch (ParserConfigurationException e) {
			log.error("OneDrive getUploadXML : ParserConfigurationException Error." + e.getMessage());
		} catch (Exception e) {
			log.error("OneDrive getUploadXML : TransformerException Error." + e.getMessage());
		}

		return xml;
	}

	/**
	 * Every entry whose key contains the upload key, ignoring case, is checked and the last match
	 * in the map's iteration order wins; for example "music" matches "Music". With no match the
	 * result is "".
	 */
	private String findParentId(TransferRequest req, AuthToken tokenInfo, Map nodes, String key) {
		String parentFolderId = "";
		for (Iterator it = nodes.entrySet().iterator(); it.hasNext();) {
			Map.Entry item = (Map.Entry) it.next();
			String keyStr = item.getKey().toString();

			if (keyStr.toLowerCase().contains(key.toLowerCase())) {
				parentFolderId = item.getValue().toString();
			}

		}

		// For music the file goes into a folder named after the performer of the audio item found
		// by the request's label, placed under the category folder.
		if (req.getUploadKey().toLowerCase().equals("music")) {

			DidlItem musicItem = null;
			try {
				musicItem = (DidlItem) SharePlayLibraryManager.getInstance(req.getUserName())
						.getItemByType(MediaType.Audio, req.getLabel(), req.getAuthToken());

			} catch (Exception ex) {
				log.error("checkParentID: item is Null!!!");
				// A failed or empty lookup returns "" instead of the category folder id.
				return "";
			}
			if (musicItem == null) {
				log.error("item is Null!!!");
				return "";
			}

			String artistFolderName = musicItem.getPerformer();

			// The performer name is cleaned by the shared sync manager's folder-name rules for
			// "skydrive" before it is used as a folder name.
			artistFolderName = CloudStorageSyncManager.getInstance().sanitizeFolderName("skydrive", artistFolderName);
			String newParentId = "";
			// Up to three attempts to create or find the artist folder; the last result is used.
			for (int i = 0; i < 3; i++) {
				newParentId = makeParentFolder(parentFolderId, artistFolderName, tokenInfo.getAccessToken());
				if ((newParentId != null) && (!newParentId.isEmpty())) {
					break;
				}
			}
			// If all attempts failed this is null or "", not the category folder id.
			parentFolderId = newParentId;
		}

		return parentFolderId;
	}

	/**
	 * Builds Response/DownloadFile with DownloadLocation (GET, host apis.live.net, URI) and
	 * ResultFlag (HttpStatus "200"), or returns "" on failure.
	 */
	public final String getDownloadXML(TransferRequest req, AuthToken tokenInfo) {

		String xml = "";
		try {
			String fileUrl = req.getTargetUri();
			// A URL already on the request is reused; otherwise it is resolved once and stored
			// back on req, so later calls skip the lookup.
			if ((fileUrl == null) || (fileUrl.isEmpty())) {
				// req.getFileName() is used as the item id in the /content request.
				fileUrl = requestContentDownloadUrl(req.getFileName(), tokenInfo);
				req.setTargetUri(fileUrl);
			}

			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();

			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

			Document document = documentBuilder.newDocument();

			Element data0 = document.createElement("Response");
			document.appendChild(data0);

			Element data = document.createElement("DownloadFile");
			Element data2 = document.createElement("DownloadLocation");
			Element data3 = document.createElement("Method");
			data3.appendChild(document.createTextNode("GET"));
			data2.appendChild(data3);

			Element data4 = document.createElement("HostAddr");
			data4.appendChild(document.createTextNode("apis.live.net"));
			data2.appendChild(data4);

			Element data6 = document.createElement("URI");
			data6.appendChild(document.createTextNode(fileUrl));
			data2.appendChild(data6);

			data.appendChild(data2);

			Element data8 = document.createElement("ResultFlag");

			Element data11 = document.createElement("HttpStatus");
			data11.appendChild(document.createTextNode("200"));
			data8.appendChild(data11);
			data.appendChild(data8);

			data0.appendChild(data);
			xml = documentToString(document);
			if (xml != null) {
				log.info("Downloadload XML:" + xml);
			}

		} catch (ParserConfigurationException e) {
			log.error("OneDrive getDownloadXML : ParserConfigurationException Error." + e.getMessage());
		} catch (Exception e) {
			// This catch also takes the unchecked GatewayException from requestContentDownloadUrl,
			// so a 401 here is logged and gives "" instead of propagating.
			log.error("OneDrive getDownloadXML : TransformerException Error." + e.getMessage());
		}

		return xml;
	}

	@Override
	public final int getPageSize() {
		// Must match the limit=254 that requestFolderLoading sends.
		return 254;
	}

	@Override
	public final int getTotalPages(AuthToken tokenInfo, FileItem2 item) {

		if (tokenInfo == null) {
			log.error("tokenInfo is null");
			return -1;
		}

		int totalpage = 0;
		int count = 0;
		try {
			count = requestTotalCount(tokenInfo.getAccessToken(), item.getId());
		} catch (GatewayException e) {
			// Any GatewayException, whatever its code, becomes an unauthorized error with an empty
			// code.
			throw GatewayException.create("", "UNAUTHORIZED_401");
		}
		if ((count != 0) && (count > getPageSize())) {
			int tpCount = count / getPageSize();
			int remainFile = count % getPageSize();

			if (remainFile > 0) {
				tpCount++;
			}
			totalpage = tpCount;
			log.info("getSubListData() remain totalPage : " + tpCount);
		}

		return totalpage;
	}

	@Override
	public final void checkFile(AuthToken authToken, FileListing listing, String folderId, String folderPath,
			String categoryLabel, String pageToken, boolean useFullPaths) {
		log.info("OneDrive.OnReqSubListDir !!!! " + categoryLabel);

		// pageToken must be a decimal offset; a null or non-numeric token throws
		// NumberFormatException.
		FileList list = requestFolderLoading(folderId, authToken.getAccessToken(), Integer.valueOf(pageToken).intValue());

		if (list != null) {
			// The listing is tagged with the folder it came from before its items are collected.
			list.setParentId(folderId);

			collectFiles(authToken, list, listing, categoryLabel, useFullPaths);
		} else {
			log.error("reqListDirectory is fail OnReqSubListDir !!!! ");
			// A failed page marks the whole listing as failed instead of skipping that page.
			listing.markFailed(false);
		}
	}

	@Override
	protected final FileList requestFileList(AuthToken authToken, FileItem2 item, String tmpOffset) {
		// Same offset handling as checkFile: tmpOffset must parse as an int.
		return requestFolderLoading(item.getId(), authToken.getAccessToken(), Integer.valueOf(tmpOffset).intValue());
	}
}
