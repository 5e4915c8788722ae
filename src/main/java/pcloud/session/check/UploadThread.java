/*
 * Uploads a list of local files to a target device as one multipart HTTP POST on a background
 * thread, and records progress in a shared session JSON held by SessionManager. The constructor
 * sums file sizes, builds the save URL and the multipart entity, and marks the session SENDING.
 * run() sends the request and turns each status code or exception into a STOPPED session state
 * with an error code. If an IOException was not caused by stopTransfer, run() calls resumeUpload,
 * which asks the target how far it got and resends from that file and byte offset. Afterwards
 * run() may delete the source files, reports transfer stats and wakes any thread waiting on the
 * lock given to setParentLock.
 */
package pcloud.session.check;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import link.util.stats.TransferStatsLogger;
import link.util.system.FileUtil;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.upnp.DeviceXmlParser;
import pcloud.media.MediaType;
import pcloud.upload2.FilePart;
import pcloud.core.multipart.TransferMultipartEntity;
import pcloud.session.SessionManager;
import pcloud.session.SessionStatusUpdater;
import pcloud.signin.SignInManager;
import pcloud.net.error.ApiException;
import pcloud.net.http.client.ApiClient;
import pcloud.sync2.SharePlayLibraryManager;

/**
 * A Java thread can be started only once, so each upload needs a new instance: construct it,
 * optionally call setParentLock, then start().
 */
public class UploadThread extends Thread {
	private static Logger LOG = LoggerFactory.getLogger(UploadThread.class);
	/**
	 * Passed with every SessionManager, SessionStatusUpdater and library call in this class to
	 * pick the session's group.
	 */
	private String groupId = null;
	private String sessionId;
	private String targetId;
	/**
	 * Raw list of path strings; run() casts each entry to String and reads fileSizes at the same
	 * index.
	 */
	private List files;
	/**
	 * Filled by the constructor at the same index as files, and only for files that exist; run()
	 * casts each entry to Long when logging.
	 */
	private List fileSizes;
	/**
	 * Sum of the lengths of the existing files; it is stored as the session's totalBytes and,
	 * after a 200 response, as totalBytesSent.
	 */
	private long totalBytes;
	private String currentTab;
	private String deleteOption;
	/**
	 * Defaults to "ON" when null or empty; "ON" selects the ":8080" location for the URL and the
	 * RELAY label in stats.
	 */
	private String portMode;

	private HttpClient httpClient = null;
	/**
	 * Replaced by resumeUpload with its own request, so stopTransfer always aborts whichever POST
	 * is currently in flight.
	 */
	private HttpPost httpPost = null;
	private HttpResponse httpResponse = null;
	/**
	 * Set by a 200 response or a successful resume; only a true value lets deleteUploadedFiles
	 * remove the source files.
	 */
	private boolean uploadCompleted = false;

	private String sourceName;
	private String targetName;
	private String controllerName;

	/**
	 * Volatile because stopTransfer runs on another thread; run() checks it so a deliberate abort
	 * is not answered by a resume attempt.
	 */
	private volatile boolean stopped = false;

	/**
	 * SneakyThrows lets the checked exception declared by URLEncoder.encode pass without a throws
	 * clause. If a listed file is missing while the session exists, the constructor marks the
	 * session STOPPED and returns early, before the entity is attached to the POST.
	 */
	@SneakyThrows
	public UploadThread(String targetId, List files, String sessionId, String currentTab, String deleteOption, String cName, String sName, String tName, String portMode, String deviceProgress, int maxLimitCount,
			String groupId, boolean esIsPersonal, int noOfSkippedFiles, long skippedBytes,
			int noOfTotalFiles, String baseTargetPath)
	{
		this.totalBytes = 0;
		this.targetId = targetId;
		this.files = files;
		this.sessionId = sessionId;
		this.currentTab = currentTab;
		this.deleteOption = deleteOption;
		this.portMode = portMode;
		this.groupId = groupId;

		this.controllerName = cName;
		this.sourceName = sName;
		this.targetName = tName;
		this.fileSizes = new ArrayList();

		// A session already STOPPED with reason CANCEL has its session file deleted, but
		// construction still goes on after this block.
		if (SessionManager.hasSessionStatus(this.sessionId, "STOPPED", true, groupId) && "CANCEL".equalsIgnoreCase(SessionManager.getSessionField(this.sessionId, "stopReason", true, groupId)))
		{
			LOG.info("FileTransfer is canceled");
			SessionManager.deleteSessionFile(this.sessionId, true, groupId);
			SessionManager.sessionExists(this.sessionId, true, groupId);
		}

		DataSource ds = null;

		// Counts every listed path, including any that turn out to be missing, and is sent as the
		// files= query parameter.
		int fileCount = files.size();
		// Writes the default to both the field and the parameter so the URL below and
		// saveSessionState agree.
		if (portMode == null || portMode.isEmpty())
			this.portMode = portMode = "ON";

		String loc = portMode.equals("ON") ? ":8080" : "";
		// Only the three display names are URL-encoded as UTF-8, so "My PC" becomes "My+PC";
		// sessionId and currentTab go in as they are.
		String url = String.format("/api/pCloud/transfer/save?files=%s&sessionId=%s&currentTab=%s&cName=%s&sName=%s&tName=%s", fileCount, sessionId, currentTab, URLEncoder.encode(cName, "UTF-8"),
				URLEncoder.encode(sName, "UTF-8"), URLEncoder.encode(tName, "UTF-8"));

		LOG.error("@@@@ transferThread,call save api, groupid : " + groupId);

		String uriString = ApiClient.buildUrl(targetId, groupId, loc, url);

		// The match is case-sensitive, so only exactly "VISIBLE" adds the progress and limit
		// parameters.
		if (deviceProgress.equals("VISIBLE"))
		{
			uriString += "&deviceProgress=VISIBLE";
			uriString += "&maxLimitCount=" + maxLimitCount;
		}

		// The parameter is added only when the flag is set, so when present its value is always
		// "true".
		if (esIsPersonal)
		{
			uriString += "&isPersonal=" + esIsPersonal;
		}

		// Skipped counts are added even when zero, unlike the optional parameters above.
		uriString += "&noOfSkippedFiles=" + noOfSkippedFiles;
		uriString += "&skippedBytes=" + skippedBytes;

		// An empty baseTargetPath leaves the parameter out; a non-empty one is URL-encoded.
		if (!baseTargetPath.isEmpty())
			uriString += "&baseTargetPath=" + URLEncoder.encode(baseTargetPath, "UTF-8");

		// The retry handler allows zero retries, so a broken upload reaches run() as an exception
		// and the resume path, instead of being resent from the start. The socket timeout is
		// 120000 ms, so the read fails after two minutes without data.
		httpClient = new ApiClient();
		((DefaultHttpClient) httpClient).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 120000);
		httpPost = new HttpPost(uriString);

		// STRICT mode with UTF-8; setSession with index 0 makes the entity start from the first
		// file.
		TransferMultipartEntity reqEntity = new TransferMultipartEntity(HttpMultipartMode.STRICT, null, Charset.forName("UTF-8"));
		reqEntity.setSession(this.sessionId, 0, groupId);

		for (int i = 0; i < files.size(); i++)
		{
			String filePath = (String) files.get(i);
			File one = new File(filePath);
			// A missing file stops setup only when the session is found; with no session the loop
			// goes on and still adds a part for that path.
			if (!one.exists())
			{
				LOG.error("Error!! File does not exist : " + one.getName());
				JSONObject session = SessionManager.getSession(this.sessionId, true, groupId);
				if (session != null)
				{
					try
					{
						MediaType type = null;
						// The tab is turned into a MediaType only to decide whether the path is
						// removed from the library, which happens for VIDEO, PHOTO and MUSIC tabs.
						if (currentTab.equalsIgnoreCase("VIDEO"))
							type = MediaType.Video;
						else if (currentTab.equalsIgnoreCase("PHOTO"))
							type = MediaType.Image;
						else if (currentTab.equalsIgnoreCase("MUSIC"))
							type = MediaType.Audio;

						if (type != null)
							SharePlayLibraryManager.getInstance(groupId).removeItemFromLibrary(filePath);
					}
					catch (Exception e)
					{
						LOG.error(e.getMessage(), e);
					}

					// Leaves the POST without an entity and totalBytes only partly summed; the
					// session is STOPPED with reason FILEOPERATION.
					SessionStatusUpdater.updateSessionStatus(this.sessionId, "STOPPED", "FILEOPERATION", "-91051E", true, groupId);
					return;
				}
			}
			else
			{
				// Added at index i so that sizes line up with the files list used by the log loop
				// in run().
				fileSizes.add(i, new Long(one.length()));
				totalBytes += one.length();
			}

			// FileDataSource derives the content type from the file name through the activation
			// type map.
			ds = new FileDataSource(one);
			String contentType = ds.getContentType();
			FilePart filePart = new FilePart(one, contentType);
			// A fresh send: resume is off, the offset is 0 and the part is added with offset -1,
			// whereas resumeUpload passes the byte offset the target reports.
			filePart.configureResume(this.sessionId, false, 0L, groupId);
			reqEntity.addFilePart(filePart, -1);
		}
		httpPost.setEntity(reqEntity);

		((DefaultHttpClient) httpClient).addRequestInterceptor(new KeepAliveInterceptor(this));

		// Persists the starting state through queueUploadSessionWrite; deleteStatus is set to
		// DELETING only when deleteOption is exactly "YES".
		JSONObject session = SessionManager.getSession(this.sessionId, true, groupId);
		if (session != null)
		{
			session.put("noOfSkippedFiles", noOfSkippedFiles);
			session.put("targetId", this.targetId);
			session.put("noOfTotalFiles", noOfTotalFiles);
			session.put("totalBytes", this.totalBytes);
			session.put("status", "SENDING");
			if (deleteOption.equals("YES")) {
				session.put("deleteStatus", "DELETING");
			}
			SessionManager.queueUploadSessionWrite(this.sessionId, groupId);
		}
	}

	/**
	 * Sets the flag before aborting, so the IOException that the abort raises in run() is seen as
	 * a stop and not retried. The interrupt also cuts short the one-second pause before a resume.
	 */
	public final void stopTransfer()
	{
		LOG.info("Stop the transfer thread");
		stopped = true;
		if (httpPost != null)
		{
			httpPost.abort();
		}
		interrupt();
	}

	/**
	 * Monitor of a waiting parent thread; it is notified and then cleared once the upload attempt
	 * finishes.
	 */
	private Object parentLock = null;

	/**
	 * Must be called before run() reaches its inner finally block, or no thread is woken.
	 */
	public final void setParentLock(Object lock)
	{
		parentLock = lock;
	}

	/**
	 * Any exception that escapes the inner try is rethrown and then swallowed by the outer catch.
	 * It skips deleteUploadedFiles, but the outer finally still reports stats, deregisters the
	 * sender and restores power saving.
	 */
	@Override
	public void run() {
		LOG.info("Upload Thread (start)");
		try {
			// Power saving stays off for the whole upload, including any resume, and is turned
			// back on in the outer finally.
			SignInManager.disablePowerSave();

			try {

				LOG.info("$$$" + "전송$기기$업로드 " + "/transfer/upload " + controllerName + " control: " + sourceName + " ==> " + targetName);
				LOG.info("$$$ " + httpPost.getURI());
				for (int i = 0; i < files.size(); i++) {
					Long size = (Long) fileSizes.get(i);
					LOG.info("$$$ " + (i + 1) + ". " + (String) files.get(i) + ", " + FileUtil.formatSize(size.longValue()));
				}
				if (httpClient == null) {
					throw new Exception("upload() - client is null");
				}
				// Blocks until the whole multipart body is sent and a response arrives, or until
				// stopTransfer aborts the request.
				httpResponse = httpClient.execute(httpPost);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					this.uploadCompleted = true;
					// A STOPPED status set meanwhile, for example by another component, is not
					// overwritten with COMPLETED.
					if (!SessionManager.hasSessionStatus(this.sessionId, "STOPPED", true, this.groupId)) {
						JSONObject session = SessionManager.getSession(this.sessionId, true, this.groupId);
						if (session != null) {
							session.put("totalBytesSent", this.totalBytes);
							session.put("status", "COMPLETED");
							session.put("remainingTime", 0);
							SessionManager.queueUploadSessionWrite(this.sessionId, this.groupId);
						}

					}

				}
				else if (statusCode == HttpStatus.SC_BAD_REQUEST) {
					LOG.error("Error!! Get the BAD_REQUEST(400) error during upload");
					SessionStatusUpdater.updateSessionStatus(this.sessionId, "STOPPED", "NETWORK", "-91051E", true, this.groupId);
				}
				else if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					LOG.error("Error!! Get the INTERNAL_SERVER_ERROR(500) error during upload");
					// The 500 body is expected to be JSON with a "result" code; the one listed
					// code ends the session with an empty reason and code, and any other code with
					// reason ETC.
					HttpEntity resEntity = httpResponse.getEntity();
					String strResult = EntityUtils.toString(resEntity, "UTF-8");
					JSONObject errorResponse = new JSONObject(strResult);
					String errorCode = errorResponse.getString("result");

					if (errorCode.equalsIgnoreCase("-60A3B4")) {
						SessionStatusUpdater.updateSessionStatus(this.sessionId, "STOPPED", "", "", true, this.groupId);
					}
					else {
						SessionStatusUpdater.updateSessionStatus(this.sessionId, "STOPPED", "ETC", "-910522", true, this.groupId);
					}
				}
				else {
					LOG.error("Error!! Get the unknown response error code (" + httpResponse.getStatusLine().getStatusCode() + ") during upload");

					SessionStatusUpdater.updateSessionStatus(this.sessionId, "STOPPED", "ETC", "-91051B", true, this.groupId);
				}
			} catch (ApiException e) {
				LOG.error(e.getMessage(), e);
				String errorCode = DeviceXmlParser.errorMessage("-910513", e.getMessage(), e.getCause());
				SessionStatusUpdater.updateSessionStatus(this.sessionId, "STOPPED", "NETWORK", errorCode, true, this.groupId);
				throw e;
			} catch (NoHttpResponseException e) {
				LOG.error(e.getMessage(), e);
				String errorCode = DeviceXmlParser.errorMessage("-91051C", e.getMessage(), e.getCause());
				SessionStatusUpdater.updateSessionStatus(this.sessionId, "STOPPED", "TIMEOUT", errorCode, true, this.groupId);
				throw e;
			} catch (ConnectException e) {
				LOG.error(e.getMessage(), e);
				String errorCode = DeviceXmlParser.errorMessage("-910512", e.getMessage(), e.getCause());
				SessionStatusUpdater.updateSessionStatus(this.sessionId, "STOPPED", "NETWORK", errorCode, true, this.groupId);
				throw e;
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
				if (!this.stopped) {
					this.httpClient.getConnectionManager().shutdown();
					try {
						Thread.sleep(1000);
					}
					catch (InterruptedException ignored) {
					}
					boolean isPartialSuccess = resumeUpload(this.sessionId, this.portMode);
					this.uploadCompleted = isPartialSuccess;
					if (!isPartialSuccess) {
						JSONObject session = SessionManager.getSession(this.sessionId, true, this.groupId);
						String sessionStatus = session.getString("status");

						// resumeUpload may already have stopped the session with a more specific
						// code, so a generic one is written only if it is not STOPPED yet.
						if (!sessionStatus.equals("STOPPED")) {
							String errorCode = DeviceXmlParser.errorMessage("-60A320", e.getMessage(), e.getCause());
							SessionStatusUpdater.updateSessionStatus(this.sessionId, "STOPPED", "ETC", errorCode, true, this.groupId);
						}
					}
				}
				// A successful resume counts as completion, so control falls through to
				// deleteUploadedFiles.
				if (!this.uploadCompleted) {
					throw e;
				}
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				String errorCode = DeviceXmlParser.errorMessage("-60A320", e.getMessage(), e.getCause());
				SessionStatusUpdater.updateSessionStatus(this.sessionId, "STOPPED", "ETC", errorCode, true, this.groupId);
				throw e;
			} finally {
				if (this.httpClient != null) {
					this.httpClient.getConnectionManager().shutdown();
				}

				notifyParentThread();
			}
			// Reached only when no exception escaped the inner try.
			deleteUploadedFiles(this.uploadCompleted);
		}
		catch (Exception ignored)
		{
		}
		finally
		{
			// Stats are reported whether the upload passed or failed; saveSessionState catches its
			// own errors, so the steps after it still run.
			saveSessionState();

			TransferForwarder.removeSenderThread(this.sessionId);

			SignInManager.enablePowerSave();
		}
		LOG.info("Upload Thread (end)");
	}

	/**
	 * Deletes only when deleteOption is "YES" in any case and the upload succeeded. If deleteFiles
	 * returns any entries, the result is treated as a failure and deleteStatus becomes STOPPED.
	 * Peers are pushed a sync only after a full success, and a failure of that push is only
	 * logged.
	 */
	private void deleteUploadedFiles(boolean isSuccess) {
		boolean needToDelete = false;
		if ((this.deleteOption != null) && (this.deleteOption.equalsIgnoreCase("YES"))) {
			needToDelete = true;
		}

		boolean isRefresh = false;
		if ((needToDelete) && (isSuccess)) {
			LOG.warn("+ Try to move into trash can.");
			try {
				List<File> deleteFiles = new ArrayList();
				List<String> transferedFiles = new ArrayList();
				for (String aFile : (List<String>) this.files) {
					deleteFiles.add(new File(aFile));
				}
				List lastList = SharePlayLibraryManager.getInstance(this.groupId).deleteFiles(deleteFiles, true);
				if (lastList.size() > 0) {
					throw new Exception();
				}
				isRefresh = true;

				SessionStatusUpdater.setDeleteStatus(this.sessionId, "COMPLETED", true, this.groupId);
			} catch (Exception e) {
				LOG.error("+ Upload and Delete Error: " + e.getMessage());

				SessionStatusUpdater.setDeleteStatus(this.sessionId, "STOPPED", true, this.groupId);
			}
			if (isRefresh) {
				try {
					SharePlayLibraryManager.getInstance(this.groupId).pushSyncToPeers();
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Reads the current session and reports it under the RELAY label when portMode is "ON" and
	 * under WIFI otherwise; a null session reports nothing.
	 */
	private void saveSessionState()
	{
		try
		{
			JSONObject jsonSession = SessionManager.getSession(this.sessionId, true, this.groupId);
			boolean isRelay = false;
			if (this.portMode.equalsIgnoreCase("ON"))
			{
				isRelay = true;
			}
			if (jsonSession != null)
			{
				reportTransferWithRelay(this.sessionId, jsonSession.toString(), isRelay);
			}
		}
		catch (Exception e)
		{
			LOG.error(e.getMessage());
		}
	}

	/**
	 * notifyAll must be called while holding the lock's monitor, so the call sits in a
	 * synchronized block. Clearing the field turns later calls into no-ops.
	 */
	final void notifyParentThread() {
		LOG.debug("Call notifyParentThread");
		if (this.parentLock != null) {
			synchronized (this.parentLock) {
				this.parentLock.notifyAll();
			}
		}
		this.parentLock = null;
	}

	/**
	 * Returns true only when the resent request gets a 200. It reads the target's saved progress,
	 * rebuilds the URL without the files, deviceProgress and isPersonal parameters, and re-adds
	 * files from the stored list, starting at indexOfFile. Then it sends the request and reports
	 * stats. Display names fall back to "controller", "source" and "target".
	 */
	@SneakyThrows
	private boolean resumeUpload(String sessionId, String portMode)
	{
		int indexOfFile = 0;
		long currentBytesSent = 0L;
		String currentTab = "";
		String targetId = "";

		String cName = "controller";
		String sName = "source";
		String tName = "target";
		String baseTargetPath = "";
		String totalBytesSent = "";
		String totalBytes = "";

		int noOfSkippedFiles = 0;
		long skippedBytes = 0L;

		boolean b = false;
		LOG.info("resumeUploadFile (start)");

		JSONObject jsonSession = SessionManager.getSession(sessionId, true, this.groupId);
		targetId = SessionManager.getSessionField(sessionId, "targetId", true, this.groupId);

		if ((portMode == null) || (portMode.isEmpty())) {
			portMode = "ON";
		}
		String loc = portMode.equals("ON") ? ":8080" : "";
		try
		{
			SignInManager.disablePowerSave();

			try
			{
				// A null reply returns false without changing the session; run() then marks it
				// STOPPED unless it already is.
				JSONObject responseJson = TransferForwarder.getSaveSession(sessionId, "ON", this.groupId);

				if (responseJson == null) {
					return false;
				}
				JSONObject jsonSessionIn = SessionManager.getSession(sessionId, true, this.groupId);
				if (jsonSessionIn == null) {
					return false;
				}

				// Names from the local session are read first and are replaced by the target's
				// names unless the target sends the string "NULL". Index 0 holds the controller, 1
				// the source and 2 the target.
				if (jsonSessionIn.has("displayName"))
				{
					JSONArray displayNameArray = jsonSessionIn.getJSONArray("displayName");
					cName = displayNameArray.getJSONObject(0).getString("controllerName");
					sName = displayNameArray.getJSONObject(1).getString("sourceName");
					tName = displayNameArray.getJSONObject(2).getString("targetName");
				}

				// Kept as strings through String.valueOf so both numeric and string JSON values
				// are accepted; they are parsed to long further down.
				totalBytesSent = String.valueOf(responseJson.get("totalBytesSent"));
				currentTab = responseJson.getString("currentTab");
				indexOfFile = responseJson.getInt("indexOfFile");

				JSONArray displayName = responseJson.getJSONArray("displayName");
				currentBytesSent = responseJson.getLong("currentBytesSent");

				totalBytes = String.valueOf(responseJson.get("totalBytes"));

				// isNull is true for a missing key as well as a JSON null, so either case gives 0.
				noOfSkippedFiles = responseJson.isNull("noOfSkippedFiles") ? 0 : responseJson.getInt("noOfSkippedFiles");
				skippedBytes = responseJson.isNull("skippedBytes") ? 0L : responseJson.getLong("skippedBytes");

				if (responseJson.has("baseTargetPath"))
				{
					baseTargetPath = responseJson.getString("baseTargetPath");
				}

				cName = displayName.getJSONObject(0).getString("controllerName").equals("NULL") ? cName : displayName.getJSONObject(0).getString("controllerName");

				sName = displayName.getJSONObject(1).getString("sourceName").equals("NULL") ? sName : displayName.getJSONObject(1).getString("sourceName");

				tName = displayName.getJSONObject(2).getString("targetName").equals("NULL") ? tName : displayName.getJSONObject(2).getString("targetName");

				// Copies the target's view of progress into the local session; totalBytesSent is
				// stored as a string here.
				jsonSession.put("totalBytesSent", totalBytesSent);
				jsonSession.put("currentBytesSent", currentBytesSent);

				SessionManager.queueUploadSessionWrite(sessionId, this.groupId);

				LOG.info("indexOfFile : " + indexOfFile);
				LOG.info("currentTab  : " + currentTab);
				LOG.info("skipOff     : " + currentBytesSent);
			} catch (Exception e1) {
				LOG.error(e1.getMessage(), e1);

				JSONObject session = SessionManager.getSession(sessionId, true, this.groupId);
				if (session != null) {
					session.put("status", "STOPPED");
					session.put("stopReason", "NETWORK");
					session.put("stopReasonCode", DeviceXmlParser.errorMessage("-60A320", e1.getMessage(), e1.getCause()));
					SessionManager.queueUploadSessionWrite(sessionId, this.groupId);
				}

				return false;
			}
			String url = String.format("/api/pCloud/transfer/save?sessionId=%s&currentTab=%s&cName=%s&sName=%s&tName=%s", new Object[] { sessionId, currentTab, URLEncoder.encode(cName, "UTF-8"), URLEncoder.encode(sName, "UTF-8"), URLEncoder.encode(tName, "UTF-8") });

			String uriString = ApiClient.buildUrl(targetId, this.groupId, loc, url);

			uriString += "&noOfSkippedFiles=" + noOfSkippedFiles;
			uriString += "&skippedBytes=" + skippedBytes;

			if (!baseTargetPath.isEmpty()) {
				uriString += "&baseTargetPath=" + URLEncoder.encode(baseTargetPath, "UTF-8");
			}

			// A new client is needed because run() shut down the first one. It keeps zero retries,
			// but no socket timeout is set here.
			HttpClient uploadClient = new ApiClient();
			((AbstractHttpClient) uploadClient).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
			HttpPost httpPost = new HttpPost(uriString);
			// Published so stopTransfer can abort it; if a stop already happened, it is aborted at
			// once and execute fails.
			this.httpPost = httpPost;
			if (this.stopped) {
				httpPost.abort();
			}
			httpPost.setHeader("Connection", "keep-alive");

			TransferMultipartEntity resumeReqEntity = new TransferMultipartEntity(HttpMultipartMode.STRICT, null, Charset.forName("UTF-8"));
			resumeReqEntity.setSession(sessionId, indexOfFile, this.groupId);
			long sentBytes = 0L;
			// An empty string leaves the count at 0. Example: totalBytesSent "1500" and totalBytes
			// "4000" give byte counts of 1500 and 4000.
			if (totalBytesSent.length() != 0) {
				sentBytes = Long.parseLong(totalBytesSent);
			}
			long totalByteCount = 0L;
			if (totalBytes.length() != 0) {
				totalByteCount = Long.parseLong(totalBytes);
			}
			resumeReqEntity.setByteCounts(sentBytes, totalByteCount);

			JSONArray files = null;
			List localFiles = new ArrayList();
			// File paths come from the stored session, not from this thread's list. A missing
			// session throws out of resumeUpload, and the finally block still restores power
			// saving.
			JSONObject obj = SessionManager.getSessionFromStore(sessionId, true, this.groupId);
			if (obj == null) {
				throw new JSONException("resumeUploadFile - can't find a session for the " + sessionId);
			}

			files = obj.getJSONArray("files");

			int fileCnt = files.length();
			// With zero files the entity has no parts, but the request is still sent.
			if (fileCnt == 0) {
				LOG.debug("Fail to ResumeUpload! fileCnt = 0");
			} else {
				for (int i = 0; i < fileCnt; i++) {
					LOG.debug("Array get String ... " + files.getString(i));
					localFiles.add(files.getString(i));
				}

			}

			DataSource resumeDS = null;
			// Only the file at indexOfFile continues from currentBytesSent; later files start from 0
			boolean resumeFlag = true;
			// Example: with indexOfFile 2 and currentBytesSent 500, files 0 and 1 are skipped,
			// file 2 is added with resume on at offset 500, and file 3 is added with resume off at
			// offset 0.
			for (int n = 0; n < localFiles.size(); n++) {
				if (n >= indexOfFile) {
					String s = (String) localFiles.get(n);
					File resumeFile = new File(s);
					// A missing file is only logged, and a part is still built for it.
					if (!resumeFile.exists()) {
						LOG.error("Error ... File does not exist : " + resumeFile.getName());
					}
					resumeDS = new FileDataSource(resumeFile);
					String resumeContentType = resumeDS.getContentType();
					FilePart filePart = new FilePart(resumeFile, resumeContentType);
					filePart.configureResume(sessionId, resumeFlag, currentBytesSent, this.groupId);

					resumeReqEntity.addFilePart(filePart, currentBytesSent);
				}
				// The offset and flag are reset only once, right after the file at indexOfFile.
				if ((n != indexOfFile) || (!resumeFlag)) {
					continue;
				}
				resumeFlag = false;
				currentBytesSent = 0L;
			}

			httpPost.setEntity(resumeReqEntity);

			// The session returns to SENDING, and the stop reason fields are reset to the string
			// "NULL" before the resend.
			if (this.deleteOption.equals("YES")) {
				jsonSession.put("deleteStatus", "DELETING");
			}
			jsonSession.put("status", "SENDING");
			jsonSession.put("stopReason", "NULL");
			jsonSession.put("stopReasonCode", "NULL");

			SessionManager.queueUploadSessionWrite(sessionId, this.groupId);
			try
			{
				HttpResponse response = uploadClient.execute(httpPost);

				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					b = true;
					LOG.info("resumeUploadSuccess");

					JSONObject session = SessionManager.getSession(sessionId, true, this.groupId);
					String sessionStatus = session.getString("status");
					// A STOPPED status is kept. Otherwise totalBytesSent is rewritten as a long,
					// because org.json's getLong also parses the string stored earlier.
					if (!sessionStatus.equals("STOPPED")) {
						session.put("totalBytesSent", session.getLong("totalBytesSent"));
						session.put("status", "COMPLETED");

						session.put("remainingTime", 0);
						SessionManager.queueUploadSessionWrite(sessionId, this.groupId);
					}
				}
				else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
					LOG.error("BAD REquest");

					SessionStatusUpdater.updateSessionStatus(sessionId, "STOPPED", "ETC", "-910522", true, this.groupId);
				}
				else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					LOG.error("Internal SErver Error");

					SessionStatusUpdater.updateSessionStatus(sessionId, "STOPPED", "ETC", "-910522", true, this.groupId);
				}
				else {
					LOG.error("ETC");
					SessionStatusUpdater.updateSessionStatus(sessionId, "STOPPED", "ETC", "-60A320", true, this.groupId);
				}
			}
			catch (ApiException e) {
				SessionStatusUpdater.updateSessionStatus(sessionId, "STOPPED", "NETWORK", DeviceXmlParser.errorMessage("-910513", e.getMessage(), e.getCause()), true, this.groupId);
				throw e;
			}
			catch (NoHttpResponseException e) {
				LOG.error(e.getMessage());
				SessionStatusUpdater.updateSessionStatus(sessionId, "STOPPED", "TIMEOUT", DeviceXmlParser.errorMessage("-91051C", e.getMessage(), e.getCause()), true, this.groupId);
			}
			catch (ConnectException e) {
				LOG.error(e.getMessage());
				SessionStatusUpdater.updateSessionStatus(sessionId, "STOPPED", "NETWORK", DeviceXmlParser.errorMessage("-910512", e.getMessage(), e.getCause()), true, this.groupId);
			}
			catch (IOException e) {
				LOG.error(e.getMessage());
				SessionStatusUpdater.updateSessionStatus(sessionId, "STOPPED", "NETWORK", DeviceXmlParser.errorMessage("-910516", e.getMessage(), e.getCause()), true, this.groupId);
			}
			catch (Exception e) {
				LOG.error(e.getMessage());
				SessionStatusUpdater.updateSessionStatus(sessionId, "STOPPED", "ETC", DeviceXmlParser.errorMessage("-60A320", e.getMessage(), e.getCause()), true, this.groupId);
			} finally {
				// Runs on every path through the request, so the resume client's connections are
				// released.
				uploadClient.getConnectionManager().shutdown();
			}

			// Reports the resume attempt; run() reports the session again through saveSessionState
			// after this method returns.
			try
			{
				JSONObject session = SessionManager.getSession(sessionId, true, this.groupId);
				boolean isRelay = false;
				if (portMode.equalsIgnoreCase("ON"))
				{
					isRelay = true;
				}
				if (session != null)
				{
					reportTransferWithRelay(sessionId, session.toString(), isRelay);
				}
				else
				{
					LOG.error("Session is null");
				}
			}
			catch (Exception e) {
				LOG.error(e.getMessage());
			}
		}
		finally
		{
			SignInManager.enablePowerSave();
		}

		LOG.info("resumeUploadFiles (end) : " + b);
		return b;
	}

	/**
	 * One shared stats logger for all threads, taken when the class is initialized.
	 */
	private static TransferStatsLogger transferStats = TransferStatsLogger.getInstance();

	public static void reportTransferWithRelay(String sessionId, String jsonSession, boolean isRelay)
	{
		String relay = "WIFI";
		if (isRelay) {
			relay = "RELAY";
		}
		reportTransferStats(sessionId, jsonSession, relay);
	}

	/**
	 * Needs sourceId, targetId, status, role and currentTab in the session JSON; if any is
	 * missing, the JSONException is logged and nothing is sent. The result is PASS only for
	 * COMPLETED. A role of 3 with one of four target names counts as SHARE/SNS. The file total is
	 * passed twice.
	 */
	public static void reportTransferStats(String sessionId, String jsonSession, String relay)
	{
		try
		{
			JSONObject json = new JSONObject(jsonSession);

			String from = json.getString("sourceId");
			String to = json.getString("targetId");
			String totalFile = String.valueOf(json.get("noOfTotalFiles"));
			String result = "";
			String sessionStatus = json.getString("status");
			if (sessionStatus.equals("COMPLETED"))
			{
				result = "PASS";
			}
			else
			{
				result = "FAIL";
			}
			String media = "NO_VALUE";
			// Missing and null transferRate values both give "NO_VALUE".
			if (!json.isNull("transferRate"))
			{
				media = String.valueOf(json.get("transferRate"));
			}
			int role = json.getInt("role");
			String action = "TRANSFER";
			if (role == 3)
			{
				String toStr = json.getString("targetId");
				toStr = toStr.toUpperCase();
				if ((toStr.equalsIgnoreCase("FACEBOOK")) || (toStr.equalsIgnoreCase("TWITTER")) || (toStr.equalsIgnoreCase("PICASA")) || (toStr.equalsIgnoreCase("YOUTUBE")))
				{
					action = "SHARE";
				}
			}
			String subAction = "";

			if (action.equals("SHARE"))
			{
				subAction = "SNS";
			}
			else
			{
				subAction = "NO_ENTRY";
			}

			String category = json.getString("currentTab");

			try
			{
				long start_time = 0L;
				// the session id ends with the start time in milliseconds after the last '-'
				int sIndex = sessionId.lastIndexOf("-");
				// Needs a '-' that is not the first character. Example: a suffix of "5000" with
				// the clock at 65000 gives (65000-5000)/1000 = 60 seconds. A suffix that is not a
				// number throws NumberFormatException, which is logged, and nothing is sent.
				if (sIndex > 0)
				{
					String timeStr = sessionId.substring(sIndex + 1, sessionId.length());
					start_time = Long.valueOf(timeStr).longValue();

					long end_time = System.currentTimeMillis();
					long etime = (end_time - start_time) / 1000L;
					String etimeStr = Long.toString(etime);
					transferStats.log(from, to, category, action, subAction, relay, totalFile, totalFile, result, etimeStr, media, "");
				}
			}
			catch (Exception e)
			{
				LOG.error(e.getMessage(), e);
			}
		}
		catch (JSONException e) {
			LOG.error(e.getMessage(), e);
		}
	}
}
