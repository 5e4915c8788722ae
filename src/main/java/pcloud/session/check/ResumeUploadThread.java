/*
 * Resumes an interrupted multipart upload for a stored transfer session as a single HTTP POST on
 * its own thread. The constructor reads the resume point and device names from the session JSON,
 * builds the save URL, and queues each pending file from the given index onward, with the first of
 * them offset by the bytes already sent. run executes the request, turns the HTTP result or
 * exception into a session status, reports the session, may delete the source files, and finally
 * unregisters itself from TransferForwarder. A thread waiting on the lock given to setWaitLock is
 * woken either when the request starts sending, through ResumeRequestInterceptor, or when
 * execution ends.
 */
package pcloud.session.check;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.activation.FileDataSource;

import lombok.SneakyThrows;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.upnp.DeviceXmlParser;
import pcloud.upload2.FilePart;
import pcloud.core.multipart.TransferMultipartEntity;
import pcloud.session.SessionManager;
import pcloud.session.SessionStatusUpdater;
import pcloud.signin.SignInManager;
import pcloud.net.http.client.ApiClient;
import pcloud.net.error.ApiException;

public class ResumeUploadThread extends Thread  {

    private static Logger log = LoggerFactory.getLogger(ResumeUploadThread.class);

    private String sessionId = "";
	private String localServerFlag = "";
	
	/**
	 * Monitor of a thread waiting for the upload to start; it must be set before the request goes
	 * out, because notifyParentThread clears it after notifying and later calls then do nothing.
	 */
	private Object waitLock = null;
	
	public final void setWaitLock(Object lock)
	{
		waitLock = lock;
	}
	
	/**
	 * Index into the session's file list where the resume begins; files before it get no part in
	 * the request but are still deleted after success.
	 */
	private int fileIndex = 0;
	/**
	 * Bytes of the file at fileIndex already on the server; used as the skip offset for that file
	 * only, then reset to 0 in the constructor.
	 */
	private long bytesSent = 0;

	private JSONArray displayNames = null;

	private String sourceName = "";
	private String targetName = "";
	private String controllerName = "";
	private boolean enabled = false;
	private String groupId = "";
	
	/**
	 * Kept as strings from the session JSON and parsed to longs when the byte counts are set on
	 * the entity; an empty totalBytesSent is treated as 0.
	 */
	private String totalBytesSent = "";
	private String totalBytes = "";
	
	private String noOfSkippedFiles = "";
	private String skippedBytes = "";
	private String baseTargetPath = "";
	
	private HttpClient httpClient = null;

	/**
	 * Held in a field so stopTransfer can abort it from another thread.
	 */
	private HttpPost httpPost = null;

	private HttpResponse httpResponse = null;

	private TransferMultipartEntity multipartEntity = null;
	
	private boolean uploadSucceeded = false;
	
	/**
	 * Aborting the post ends a blocked execute in run with an exception, which run's handlers
	 * record as a STOPPED status before cleanup runs; the interrupt flag is also set on this
	 * thread.
	 */
	public final void stopTransfer()
	{
		log.info("Stop the resume transfer thread");
		
		if (httpPost != null) {
			httpPost.abort();
		}
		
		this.interrupt();
	}
	
	private List pendingFiles = new ArrayList();
	private String deleteAfterUpload = "NO";

	/**
	 * SneakyThrows lets checked exceptions such as URLEncoder's UnsupportedEncodingException
	 * escape without a throws clause. JSON errors while reading the front info are only logged and
	 * leave the defaults in place; other exceptions there also mark the session STOPPED with a
	 * NETWORK error.
	 */
	@SneakyThrows
	public ResumeUploadThread(String sessionId, String localServerFlag,
			String ipAddress, String deleteAfterUpload, JSONObject jsonSession,
			String deviceSessionProgress, int iMaxLimitCount, String groupId) {

		this.sessionId = sessionId;
		this.localServerFlag = localServerFlag;
		this.deleteAfterUpload = deleteAfterUpload;
		this.groupId = groupId;
		
		String currentTab = "";
		
		log.info("===========================FileTransferResumeThread====================================");
		
		// A null or empty flag counts as ON for choosing the port below; only the parameter is
		// replaced, the field keeps the value passed in.
		if (localServerFlag == null || localServerFlag.isEmpty()) {
			// default ON for the old client
			localServerFlag = "ON";
		}

		String apiUrl = "";
		// for local server
		String port = "";

		// Only the flag ON passes ":8080" to buildUrl; any other value passes an empty port.
		if (localServerFlag.equals("ON")) {
			port = ":8080";
		}

		try {
			// front info
			String defaultControllerName = "controller";
			String defaultSourceName = "source";
			String defaultTargetName = "target";

			// Counts are read with get and String.valueOf so numeric and string JSON values both
			// work; a missing or null noOfSkippedFiles or skippedBytes becomes an empty string,
			// which keeps it out of the URL.
			this.totalBytesSent = String.valueOf(jsonSession.get("totalBytesSent"));
			
			currentTab = jsonSession.getString("currentTab");
			fileIndex = jsonSession.getInt("indexOfFile");
			this.displayNames = jsonSession.getJSONArray("displayName");

			bytesSent = jsonSession.getLong("currentBytesSent");
			totalBytes = String.valueOf(jsonSession.get("totalBytes"));		
			noOfSkippedFiles = (jsonSession.isNull("noOfSkippedFiles")) ? "" : String.valueOf(jsonSession.get("noOfSkippedFiles"));
			skippedBytes = (jsonSession.isNull("skippedBytes")) ? "" : String.valueOf(jsonSession.get("skippedBytes"));
			
			if (jsonSession.has("baseTargetPath")) {
				baseTargetPath = jsonSession.getString("baseTargetPath");
			}

			log.debug("indexOfFile ... " + fileIndex);
			log.debug("currentTab ... " + currentTab);
			log.debug("skipOff ....... " + bytesSent);

			// front device name
			controllerName = (displayNames.getJSONObject(0)
					.getString("controllerName").equals("NULL")) ? defaultControllerName
					: displayNames.getJSONObject(0).getString("controllerName");

			// Display names are read by position: index 0 holds controllerName, 1 sourceName and 2
			// targetName, and the literal "NULL" picks the default name for that position.
			sourceName = (displayNames.getJSONObject(1)
					.getString("sourceName").equals("NULL")) ? defaultSourceName
					: displayNames.getJSONObject(1).getString("sourceName");

			targetName = (displayNames.getJSONObject(2)
					.getString("targetName").equals("NULL")) ? defaultTargetName
					: displayNames.getJSONObject(2).getString("targetName");

		} catch (JSONException e) {
			log.error(e.getMessage() + ":" + sessionId);
		} catch (Exception e) {
			log.error(e.getMessage() + ":" + sessionId);

			String errcode = DeviceXmlParser.errorMessage("-60A320",
					e.getMessage(), e.getCause());
			SessionStatusUpdater.updateSessionStatus(sessionId, "STOPPED",
					"NETWORK", errcode, true, groupId);
		}

		if (currentTab == null) {
			currentTab = "";
		}

		apiUrl = ApiClient.buildUrl(ipAddress, groupId, port, "/api/pCloud/transfer/save?" + "sessionId="+sessionId+ "&currentTab="+currentTab + 
				"&cName="+URLEncoder.encode(controllerName, "UTF-8")+"&sName="+URLEncoder.encode(sourceName, "UTF-8")+"&tName="+URLEncoder.encode(targetName, "UTF-8"));
		
		// deviceSessionProgress must not be null, since equals is called on it.
		if (deviceSessionProgress.equals("VISIBLE")) {
			apiUrl += "&deviceProgress=VISIBLE";
			apiUrl += "&maxLimitCount=" + iMaxLimitCount;
		}
		
		// Skipped counts are sent only as a pair, and only when noOfSkippedFiles was present in
		// the session.
		if(!noOfSkippedFiles.isEmpty()) {
			apiUrl+="&noOfSkippedFiles="+noOfSkippedFiles;
			apiUrl+="&skippedBytes="+skippedBytes;
		}
		if(!baseTargetPath.isEmpty()) {
			apiUrl+="&baseTargetPath="+URLEncoder.encode(baseTargetPath, "UTF-8");
		}
		httpClient = new ApiClient();
		DefaultHttpClient dfc = (DefaultHttpClient) httpClient;
		// A retry count of 0 with no resending of sent requests means a failed upload is never
		// retried automatically; the socket timeout of 120000 ms allows two minutes without data.
		dfc.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 120000); // 2	min

		httpPost = new HttpPost(apiUrl);
		httpPost.setHeader("Connection", "keep-alive");
		multipartEntity = new TransferMultipartEntity(HttpMultipartMode.STRICT, null, Charset.forName("UTF-8"));

		multipartEntity.setSession(sessionId, fileIndex, groupId);
		
		if(totalBytesSent.length() == 0)
		{
			totalBytesSent = "0";
		}
		
		// For example totalBytesSent "" and totalBytes "1000" reach the entity as 0 and 1000.
		multipartEntity.setByteCounts(Long.parseLong(totalBytesSent), Long.parseLong(totalBytes));
		
		File f = null;

		// uploadQueue Date 
		JSONObject upload = SessionManager.getSessionFromStore(sessionId, true, groupId);

		// The file list comes from the stored upload session, not from the JSON passed in; without
		// it no request can be built, so construction fails with a JSONException.
		if(upload == null) 
		{
			throw new JSONException("FileTransferResumeThread - can't find a session for the "+ sessionId);
		}
		
		JSONArray jArrPaths = upload.getJSONArray("files");

		/* Length of Files */
		int size = jArrPaths.length();
		if (size == 0) {
			log.debug("Fail to ResumeUpload! fileCnt = 0");
		} else {

			/* Add files To ArrayList(fileList) */
			for (int i = 0; i < size; i++) {
				log.debug("Array get String ... " + jArrPaths.getString(i));
				pendingFiles.add(jArrPaths.getString(i));
			}
		}
		
		// first - means the first file to upload
		boolean isFirstFile = true;
		// Only entries from fileIndex on become file parts. With fileIndex 2, bytesSent 5000 and
		// four files: k 0 and 1 are skipped; k 2 is added as the first file with offset 5000,
		// after which isFirstFile becomes false and bytesSent 0; k 3 is added with offset 0. A
		// fileIndex past the list adds no parts.
		for (int k = 0; k < pendingFiles.size(); k++) {
			if (k >= fileIndex) {
				String filePath = (String) pendingFiles.get(k);
				f = new File(filePath);

				// A missing file is only logged; a part is still built for it.
				if (!f.exists()) {
					log.error("Error ... File does not exist : " + f.getName());
				}
								 
				FileDataSource source = new FileDataSource(f);
				String mime = source.getContentType();

				FilePart filePart = new FilePart(f, mime);
				filePart.configureResume(sessionId, isFirstFile, bytesSent, groupId);
				multipartEntity.addFilePart(filePart, bytesSent);
			}

			if (k == fileIndex) {
				if (isFirstFile) {
					isFirstFile = false;
					bytesSent = 0; // SkipOff is only first file
				}
			}
		}

		httpPost.setEntity(multipartEntity);

		// The interceptor runs when the client sends this request and releases the waiting thread
		// at that moment.
		HttpRequestInterceptor hReqInterceptor = new ResumeRequestInterceptor(this);
		dfc.addRequestInterceptor(hReqInterceptor);

		// session status UPDATE
		SessionStatusUpdater.updateSessionStatus(sessionId, "SENDING", "NULL",
				"NULL", true, groupId);

		// Exact, case-sensitive match here, while deleteUploadedFiles ignores case.
		if (this.deleteAfterUpload.equals("YES")) {

			SessionStatusUpdater.setDeleteStatus(sessionId, "DELETING", true, groupId);
		}
	}

	@Override
	public void run()
	{
		log.info("Upload ResumeThread (start)");

		try {
			try
			{
				final String sessionId_ = this.sessionId;
				final String localServerFlag_ = this.localServerFlag;
				final String groupId_ = this.groupId;
				
				try
				{
					// Power save stays off for the request and the report; the finally below turns
					// it back on on every path.
					SignInManager.disablePowerSave();
					
					try {
						this.httpResponse = httpClient.execute(this.httpPost);
						if (this.httpResponse.getStatusLine().getStatusCode() == 200)  {
							this.uploadSucceeded = true;
							log.debug("resumeUploadSuccess");
							// Unless the session was already stopped, it is written as complete:
							// totalBytesSent is set to the stored totalBytes, for example 1000 of
							// 1000, with remainingTime 0. Any failure here is silently dropped and
							// leaves uploadSucceeded true.
							if(!SessionManager.hasSessionStatus(sessionId_, "STOPPED", true, groupId_))
							{
								try {
									if ((sessionId_ == null) || (groupId == null))
										throw new Exception("sessionId or groupid is null");	

									String ll = SessionManager.getSessionField(sessionId_, "totalBytes", true, groupId_);
									if (null == ll)
										throw new Exception("SessionManager.getSessionInfo() is null");
									
									long ull = Long.valueOf(ll);

									JSONObject sSession = SessionManager.getSession(sessionId_, true, groupId_);
									if (sSession != null) {
										// remainingTime:0, totalBytesSent:totalBytes
										sSession.put("totalBytesSent", ull);
										sSession.put("status", "COMPLETED");
										sSession.put("remainingTime", 0);
										SessionManager.queueUploadSessionWrite(sessionId_, groupId_);
									}
									
								} catch (Exception e) {
								}
							}
							
						} else if (this.httpResponse.getStatusLine().getStatusCode() == 400) {
							// BAD REQUEST
							log.error("BAD REquest----1");
							// 400 and 500 share one error code; any other status gets a general
							// one.
							SessionStatusUpdater.updateSessionStatus(sessionId_, "STOPPED", "ETC", "-910522", true, groupId_);
						} else if (this.httpResponse.getStatusLine().getStatusCode() == 500) {
							// SERVER ERROR - 500
							log.error("Internal SErver Error----1");
							SessionStatusUpdater.updateSessionStatus(sessionId_, "STOPPED", "ETC", "-910522", true, groupId_);
						} else {
							log.error("ETC----1");
							SessionStatusUpdater.updateSessionStatus(sessionId_, "STOPPED", "ETC", "-60A320", true, groupId_);
						}
					} catch (ApiException e) {
						log.error(e.getMessage());
						SessionStatusUpdater.updateSessionStatus(sessionId_, "STOPPED", "NETWORK",
								DeviceXmlParser.errorMessage("-910513", e.getMessage(), e.getCause()), true, groupId_);
						// Rethrown after its status is set: the finally still shuts down and
						// notifies, but the report and deleteUploadedFiles are skipped and the
						// outer catch only logs it.
						throw e;
					} catch (NoHttpResponseException e) {
						log.error(e.getMessage());
						SessionStatusUpdater.updateSessionStatus(sessionId_, "STOPPED", "TIMEOUT",
								DeviceXmlParser.errorMessage("-91051C", e.getMessage(), e.getCause()), true, groupId_);
					} catch (ConnectException e) {
						log.error(e.getMessage());
						SessionStatusUpdater.updateSessionStatus(sessionId_, "STOPPED", "NETWORK",
								DeviceXmlParser.errorMessage("-910512", e.getMessage(), e.getCause()), true, groupId_);
					} catch (IOException e) {
						log.error(e.getMessage());
						SessionStatusUpdater.updateSessionStatus(sessionId_, "STOPPED", "NETWORK",
								DeviceXmlParser.errorMessage("-910516", e.getMessage(), e.getCause()), true, groupId_);
					} catch (Exception e) {
						log.error(e.getMessage());
						SessionStatusUpdater.updateSessionStatus(sessionId_, "STOPPED", "ETC",
								DeviceXmlParser.errorMessage("-60A320", e.getMessage(), e.getCause()), true, groupId_);
					} finally {
						// Shutting down the connection manager leaves this client unusable; each
						// thread builds its own in the constructor. Notifying here releases the
						// waiter even when the interceptor never ran, such as when the connection
						// failed.
						if(this.httpClient != null)
							this.httpClient.getConnectionManager().shutdown();
						this.notifyParentThread();
					}
					
					try {
						JSONObject sessionObj = SessionManager.getSession(sessionId_, true, groupId_);
						
						// The session is reported on every outcome that gets here, success or
						// STOPPED, with the relay flag true only for ON in any letter case.
						boolean serverOn = localServerFlag_.equalsIgnoreCase("ON");
						
						if (sessionObj == null || sessionId_ == null) {
							log.error("ResumeThread Session is null");
						} else {
							UploadThread.reportTransferWithRelay(sessionId_, sessionObj.toString(), serverOn);
						}
					} catch (Exception e) {
						log.error(e.getMessage());
					}

				}
				finally
				{
					SignInManager.enablePowerSave();
				}
				
				// Runs after power save is restored, and only when no exception escaped the blocks
				// above.
				deleteUploadedFiles(this.uploadSucceeded);
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);

			}
		} finally {
			// Always runs, so the thread is removed from TransferForwarder even when run fails.
			TransferForwarder.removeResumeThread(this.sessionId);
		}
		
		log.info("Upload ResumeThread (end) : " + enabled);
	}

	/**
	 * Deletes every file in pendingFiles, including those before fileIndex, only when
	 * deleteAfterUpload is YES in any case and the request returned 200. The delete status is set
	 * to COMPLETED first and changed to STOPPED by any file that can't be deleted; the loop still
	 * tries the rest.
	 */
	private void deleteUploadedFiles(boolean uploadSucceeded)
	{
		boolean toBeDeleted = false;
		if (this.deleteAfterUpload != null) {
			toBeDeleted = this.deleteAfterUpload.equalsIgnoreCase("YES");
		}
		
		if (toBeDeleted && uploadSucceeded) {
			
			SessionStatusUpdater.setDeleteStatus(sessionId, "COMPLETED", true, groupId);
				
			for (int k = 0; k < pendingFiles.size(); k++) {
				String filePath = (String) pendingFiles.get(k);
				File f = new File(filePath);
				boolean result = f.delete();

				if (result == false) {
					log.error("Delete File error =>" + f.getName());
					SessionStatusUpdater.setDeleteStatus(sessionId, "STOPPED", true, groupId);
				}
			}
		}
	}
	
	/**
	 * Called first by the interceptor while execute sends the request, then again from run's
	 * finally; clearing waitLock makes the second call a no-op, so waiters are notified once
	 * unless setWaitLock is called again.
	 */
	final void notifyParentThread()
	{
		log.debug("Call notifyParentThread");
		
		if (waitLock != null) {
			synchronized (waitLock) {
				waitLock.notifyAll();
			}
		}
		
		waitLock = null;
	}
}
