/*
 * Base HTTP layer for cloud storage connectors: GET and POST helpers on Apache HttpClient that
 * return a response body as text or stream, plus paging logic that lists folders and walks them
 * recursively. Subclasses supply page size, page count and single-page listing; collectFiles then
 * descends into every folder and hands each file to a FileListing. Most helpers log errors and
 * return null rather than throwing, except for 401 and 403 responses, which surface as
 * GatewayException. Static utilities also serialize DOM documents and build XML elements from
 * TransferRequest values.
 */
package pcloud.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import link.util.system.HttpClientFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pcloud.transfer.TransferRequest;

public abstract class HttpFileClient {
	private static final Logger LOG = LoggerFactory.getLogger(HttpFileClient.class);

	private static String nullToText(String text) {
		if (text == null) return "null";
		return text;
	}
	private HttpClient withTrustAllSsl(HttpClient httpClient) {
		DefaultHttpClient result = null;
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			TrustManager trustManager = (TrustManager) new TrustAllCertificates(); 
			sslContext.init(null, new TrustManager[] { trustManager }, null);
			SSLSocketFactory sf = new SSLSocketFactory(sslContext);
			ClientConnectionManager ccm = httpClient.getConnectionManager();
			SchemeRegistry schemeRegistry = ccm.getSchemeRegistry();
			schemeRegistry.register(new Scheme("https", 443, sf));
			result = (DefaultHttpClient) httpClient;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return result;
	}
	/**
	 * Creates a new client for every call and sets each given header, replacing any earlier header
	 * of the same name. Any status other than 401 and 403 returns the entity after logging; those
	 * two raise GatewayException, which is unchecked and passes out of the try block to the
	 * caller. A missing entity or an I/O error returns null, so every caller treats null as
	 * failure.
	 */
	private HttpEntity executeGet(String url, ArrayList headers, boolean isTrustAll) {
		DefaultHttpClient httpClient = HttpClientFactory.getInstance().createHttpClient();
		if (isTrustAll) {
			httpClient = (DefaultHttpClient)withTrustAllSsl(httpClient);			
		}

		HttpGet httpGet = new HttpGet(url);
		if (headers != null) {
			for (Header header : (ArrayList<Header>)headers)
				httpGet.setHeader(header);
		}
		try {
			if (httpClient == null) {
				return null;
			}
			HttpResponse response = httpClient.execute(httpGet);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity resEntity = response.getEntity();
			if (resEntity == null) {
				LOG.error("URL: " + nullToText(url) + " status code: " + status + " Reason: " + response.getStatusLine().getReasonPhrase());
				return null;
			}
			if (status == HttpStatus.SC_OK) {
				LOG.error("URL: " + nullToText(url) + " status code: " + status + " Reason: " + response.getStatusLine().getReasonPhrase());
			} else if (status == HttpStatus.SC_UNAUTHORIZED) {
				LOG.error("URL: " + nullToText(url) + " status code: " + status + " Reason: " + response.getStatusLine().getReasonPhrase());
				// The numeric status as text, such as 401, becomes the exception code that
				// fetchThumbnail later reads back.
				throw GatewayException.create(new StringBuilder().append(status).toString(), "UNAUTHORIZED_401");
			} else if (status == HttpStatus.SC_FORBIDDEN) {
				LOG.error("URL: " + nullToText(url) + " status code: " + status + " Reason: " + response.getStatusLine().getReasonPhrase());
				throw GatewayException.create(new StringBuilder().append(status).toString(), "BAIDU_HTTP_CODE_403");
			} else {
				LOG.error("URL: " + nullToText(url) + " status code: " + status + " Reason: " + response.getStatusLine().getReasonPhrase());
			}
			return resEntity;
		} catch (ClientProtocolException e) {
			LOG.error(e.getMessage());
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
		return null;
	}
	/**
	 * Hands back the live response content stream for the caller to read and close; null when
	 * there is no entity or reading fails.
	 */
	protected final InputStream getStream(String url, ArrayList headers) {
		InputStream stream = null;
		try {
			HttpEntity resEntity = executeGet(url, headers, false);
			if (resEntity == null) {
				LOG.error("returned resEntity is null...");
				return null;
			}
			stream = resEntity.getContent();
		} catch (ClientProtocolException e) {
			LOG.error(e.getMessage());
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
		return stream;
	}
	/**
	 * Reads the whole entity as UTF-8; a body that is empty or only whitespace is reported as
	 * null, the same value used for no entity and for I/O errors.
	 */
	protected final String getTextWithHeaders(String url, ArrayList headers) {
		String responseContent = null;
		try {
			HttpEntity resEntity = executeGet(url, headers, false);
			if (resEntity == null) {
				LOG.error("returned resEntity is null.. url: " + nullToText(url));
				return null;
			}
			responseContent = EntityUtils.toString(resEntity, "UTF-8");
			if (responseContent == null || responseContent.trim().isEmpty()) {
				LOG.error("returned content is null...");
				return null;
			} else {
				LOG.debug(responseContent);
			}
		} catch (ClientProtocolException e) {
			LOG.error(e.getMessage());
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
		return responseContent;
	}
	/**
	 * Same flow as getTextWithHeaders, sent without extra headers.
	 */
	protected final String getText(String url) {
		String responseContent = null;
		try {
			HttpEntity resEntity = executeGet(url, null, false);
			if (resEntity == null) {
				LOG.error("returned resEntity is null...");
				return null;
			}
			responseContent = EntityUtils.toString(resEntity, "UTF-8");
			if (responseContent == null || responseContent.trim().isEmpty()) {
				LOG.error("returned content is null...");
				return null;
			} else {
				LOG.debug(responseContent);
			}
		} catch (ClientProtocolException e) {
			LOG.error(e.getMessage());
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
		return responseContent;
	}
	protected final String getTextOrTrace(String url) {
		String responseContent = null;
		try {
			HttpEntity resEntity = executeGet(url, null, false);
			if (resEntity == null) {
				LOG.error(this.getClass().getName() + " returned resEntity is null...");
				// Logs the current thread's stack frame by frame, so the log shows which caller's
				// request came back without a body.
				StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
				for (StackTraceElement stackTrace : stackTraces) {
					LOG.error(stackTrace.toString());
				}
				return null;
			}
			responseContent = EntityUtils.toString(resEntity, "UTF-8");
			if (responseContent == null || responseContent.trim().isEmpty()) {
				LOG.error("returned content is null...");
				return null;
			} else {
				LOG.debug(responseContent);
			}
		} catch (ClientProtocolException e) {
			LOG.error(e.getMessage());
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
		return responseContent;
	}
	/**
	 * Same as getStream but without headers; fetchThumbnail uses it.
	 */
	private InputStream openStream(String url) {
		InputStream stream = null;
		try {
			HttpEntity resEntity = executeGet(url, null, false);
			if (resEntity == null) {
				LOG.error("returned resEntity is null...");
				return null;
			}
			stream = resEntity.getContent();
		} catch (ClientProtocolException e) {
			LOG.error(e.getMessage());
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
		return stream;
	}
	/**
	 * Unlike executeGet, a 200 response is returned without logging and a null entity is not
	 * checked here, so postText does that check. 401 and 403 still raise GatewayException; other
	 * statuses are logged at info level and their entity returned.
	 */
	private static HttpEntity executePost(String url, ArrayList headers, HttpEntity entity) {
		DefaultHttpClient httpClient = HttpClientFactory.getInstance().createHttpClient();
		HttpPost httpPost = new HttpPost(url);
		if (headers != null) {
			for (Header header : (ArrayList<Header>)headers)
				httpPost.setHeader(header);
		}
		// Without an entity the POST goes out with no body.
		if (entity != null) httpPost.setEntity(entity);
		try {
			HttpResponse response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity resEntity = response.getEntity();
			if (status == HttpStatus.SC_OK) {
				return resEntity;
			} else if (status == HttpStatus.SC_UNAUTHORIZED) {
				throw GatewayException.create(""+status, "UNAUTHORIZED_401");
			} else if (status == HttpStatus.SC_FORBIDDEN) {
				throw GatewayException.create(""+status, "BAIDU_HTTP_CODE_403");
			} else {
				LOG.info("Status: " + status + " Reason: " + response.getStatusLine().getReasonPhrase());
				return resEntity;
			}
		} catch (ClientProtocolException e) {
			LOG.error(e.getMessage());
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
		return null;
	}
	/**
	 * Mirrors getTextOrTrace for POST: a missing entity logs the call stack, and blank text, a
	 * missing entity and I/O errors all give null.
	 */
	protected final String postText(String url, ArrayList headers, HttpEntity entity) {
		String responseContent = null;
		try {
			HttpEntity resEntity = executePost(url, headers, entity);
			if (resEntity == null) {
				LOG.error("returned resEntity is null...");
				StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
				for (StackTraceElement stackTrace : stackTraces) {
					LOG.error(stackTrace.toString());
				}
				return null;
			}
			responseContent = EntityUtils.toString(resEntity, "UTF-8");
			if (responseContent == null || responseContent.trim().isEmpty()) {
				LOG.error("returned content is null...");
				return null;
			} else {
				LOG.debug(responseContent);
			}
		} catch (ClientProtocolException e) {
			LOG.error(e.getMessage());
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
		return responseContent;
	}
	/**
	 * Returns the text after the last slash, so /photos/2020/a.jpg gives a.jpg. String.split drops
	 * trailing empty pieces, so /photos/ gives photos, while a path of just / splits to an empty
	 * array and throws ArrayIndexOutOfBoundsException.
	 */
	public static String lastPathSegment(String upperPath) {
		String[] splitPath = upperPath.split("/");
		String safeName = splitPath[splitPath.length - 1];
		LOG.info("getFolerNameExceptPath: " + safeName);
		return safeName;
	}
	/**
	 * A missing entity or I/O error comes back as null; a 401 or 403 GatewayException is rethrown
	 * with its code kept and its message wrapped in a new one.
	 */
	public final InputStream fetchThumbnail(String fstrThumbnailUrl) {
		LOG.info("reqThumbnail() ..... ");
		LOG.info("reqThumbnail url : " + fstrThumbnailUrl);
		try {
			InputStream inputStream = openStream(fstrThumbnailUrl);
			return inputStream;
		} catch (GatewayException e) {
			e.printStackTrace();
			throw GatewayException.create(e.getCode(), "While executing reqMultiFileInfo "+ e.getMessage());
		}
	}
	/**
	 * Paging hooks for subclasses: items per page, the number of pages for a folder, and one page
	 * of listing from a start value, with null signalling a failed request.
	 */
	public abstract int getPageSize();
	protected abstract FileList requestFileList(AuthToken accessToken, FileItem2 fileItem, String startNumber);
	protected abstract int getTotalPages(AuthToken accessToken, FileItem2 fileItem);
	/**
	 * Always returns true; problems are recorded on dirData through markFailed rather than in the
	 * result.
	 */
	public final boolean collectFiles(AuthToken accessToken, FileList dataList, FileListing dirData, String categoryLabel, boolean useFullPaths) {
		return collectRecursively(accessToken, dataList, dirData, categoryLabel, useFullPaths);
	}
	/**
	 * Depth-first: each folder's pages are requested in order, and each page is walked completely,
	 * including its subfolders, before the next page is fetched. Files go straight to dirData, and
	 * recursion depth follows folder nesting.
	 */
	private boolean collectRecursively(AuthToken accessToken, FileList dataList, FileListing dirData, String parentId, boolean useFullPaths) {
		int pageNo = 1;
		int pageSize = 0;
		int totalPage = 0;
		String startNumber = null;
		FileList tempList = null;
		pageSize = this.getPageSize();
		for (FileItem2 dataItem: (List<FileItem2>)dataList.getItems()) {

			if(dataItem.isFolder() ) {
				LOG.info(this.getClass().getName() + " iterateSubDirectoryDataRecursively() folder : " + dataItem.getFolderPath());
				LOG.info("Request Sub folder Info !!!! ");
				totalPage = getTotalPages(accessToken, dataItem);

				do {
					// With a positive page size the start value is an offset, so size 50 gives 0,
					// 50 and 100 for pages 1 to 3; otherwise it is the page number itself: 1, 2,
					// 3.
					if(pageSize > 0) {
						startNumber = String.valueOf((pageNo - 1) * pageSize);
					} else {
						startNumber = String.valueOf(pageNo);
					}
					LOG.info("getSubListData() startNumber : " + startNumber);
					tempList = requestFileList(accessToken, dataItem, startNumber);
					if(tempList != null) {
						// Tags the page with the id of the folder it lists before descending into
						// it.
						tempList.setParentId(dataItem.getId());
						collectRecursively(accessToken, tempList, dirData, dataItem.getFolderPath(), useFullPaths);
					} else {
						LOG.info("reqListDirectory is fail !!!! ");
						// A failed page marks the listing failed, but the walk still tries later
						// pages and the remaining folders.
						dirData.markFailed(false);
					}
					// paging 처리가 없을 경우 한번만 수행
					if(totalPage == 0) {
						LOG.info("This storage has no total page value");
						break;
					}
					pageNo++;
				} while (pageNo <= totalPage);
				// Reset so the next sibling folder starts at page 1; each recursive call has its
				// own counters.
				pageNo = 1;
			} else {
				LOG.info(this.getClass().getName() + " iterateSubDirectoryDataRecursively() file : " + dataItem.getFilePath());
				// Takes the same monitor that addItem is synchronized on; Java monitors are
				// reentrant, so the nested lock does not block.
				synchronized(dirData) {
					dirData.addItem(dataItem);
				}
			}
		}
		return true;
	}
	/**
	 * Fetches every page of one folder without descending into subfolders and merges them in page
	 * order, always using offsets of (pageNo - 1) * pageSize, so size 100 and 2 pages give 0 then
	 * 100. The do-while asks for the first page even when getTotalPages returns 0.
	 */
	public final FileList listAllFiles(AuthToken accessToken, FileItem2 targetFolder) {
		FileList dir = new FileList();
		FileList subDir = null;
		int pageNo = 1;
		int totalPage = 0;
		int pageSize = 0;
		String startNumber = null;
		pageSize = this.getPageSize();
		totalPage = this.getTotalPages(accessToken, targetFolder);
		do {
			startNumber = String.valueOf((pageNo - 1) * pageSize);
			subDir = this.requestFileList(accessToken, targetFolder, startNumber);
			if (subDir != null) {
				dir.addAll(subDir);
			} else {
				LOG.error("Cannot get File list from RequestFileItemWithPaging");
				// On a failed page the pages gathered so far are returned with no failure signal.
				return dir;
			}
			pageNo++;
		} while (pageNo <= totalPage);

		return dir;
	}
	/**
	 * Serializes a DOM document to indented XML text; any transformer error is logged and null is
	 * returned.
	 */
	public static String documentToString(Document domDocument) {
		String result = null;
		try {
			TransformerFactory tranFactory = TransformerFactory.newInstance();
			Transformer aTransformer;
			aTransformer = tranFactory.newTransformer();
			// Transformer의 출력 형식을 지정합니다.
			StringWriter strWriter = new StringWriter();
			Properties prop = new Properties();
			prop.setProperty(OutputKeys.INDENT, "yes");
			// Output goes to a StringWriter, so this setting only names UTF-8 in the XML
			// declaration; the characters themselves stay in the Java string.
			prop.setProperty(OutputKeys.ENCODING, "UTF-8");
			aTransformer.setOutputProperties(prop);
			Source src = new DOMSource(domDocument);
			Result dest = new StreamResult(strWriter);
			aTransformer.transform(src, dest);
			result = strWriter.getBuffer().toString();
		} catch (TransformerFactoryConfigurationError e1) {
			LOG.error("TransformerConfigurationException Error" + e1.getMessage());
		} catch (TransformerConfigurationException e2) {
			LOG.error("TransformerException Error" + e2.getMessage());
		} catch (TransformerException e3) {
			LOG.error("TransformerException Error" + e3.getMessage());
		} catch (Exception e4) {
			LOG.error("makeXMLFromDocument : Exception Error" + e4.getMessage());
		}
		return result;
	}
	/**
	 * Builds a detached File element with a Name child holding the request cookie and a Type child
	 * holding the lowercased upload key. The caller must append it, and a null upload key throws
	 * NullPointerException.
	 */
	public static Element toXmlElement(TransferRequest request, Document document) {
		Element fileTag = document.createElement("File");

		Element nameTag = document.createElement("Name");
		nameTag.appendChild(document.createTextNode(request.getCookie()));
		fileTag.appendChild(nameTag);

		Element typeTag = document.createElement("Type");
		typeTag.appendChild(document.createTextNode(request.getUploadKey().toLowerCase()));
		fileTag.appendChild(typeTag);

		return fileTag;
	}
	/**
	 * TransferRequest의 키를 (대소문자 구분 없이) 포함하는 key를 item의 속성 Map에서 찾아 그 value를 반환한다.
	 * @param request 찾을 키 값이 지정된 TransferRequest
	 * @param targetItem 메타데이터가 Map으로 담겨 있는 Item
	 * @return 마지막으로 일치한 key의 값, 일치하는 key가 없으면 빈 문자열
	 */
	public static String findPropertyValue(TransferRequest request, BaseItem targetItem) {
		Map properties = targetItem.getProperties();
		String keyString = request.getUploadKey();
		Map.Entry entry = null;
		String key = null;
		String value = "";

		Set set = properties.entrySet();
		Iterator it = set.iterator();

		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			key = entry.getKey().toString();
			// Matching is a case-insensitive substring test, so an upload key of date matches both
			// createdDate and modifiedDate, and the map's iteration order decides which value is
			// kept; a null value throws NullPointerException.
			if (key.toLowerCase().contains(keyString.toLowerCase())) {
				value = entry.getValue().toString();
			}
		}
		return value;
	}
}
