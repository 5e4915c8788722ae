/*
 * Runs a batch of file transfers between this machine and an external storage gateway, and keeps
 * one shared TransferProgress status JSON up to date for the whole batch. run, or retransmit2 when
 * resumeSession has prepared a resume, gets the TransferRequest list and starts a TransferWorker
 * thread. For each request it then refreshes the auth key, puts the request on pendingFiles and
 * polls every two seconds until the queue is empty before handing over the next one. performPut,
 * performPost and performGet each send one HTTP request on a fresh client, retry failures by
 * calling themselves again after a sleep of retries times two seconds, and write any stop reason
 * and code into the status. cancel marks the status DELETED and aborts whichever requests are in
 * flight; from then on updateSessionStatus leaves the status unchanged.
 */
package pcloud.transfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.upnp.DeviceXmlParser;
import link.util.agent.ASPAgentClient;
import link.util.image.ImageType;
import link.util.crypto.CryptoUtil;
import link.util.system.HttpClientFactory;
import link.util.system.MimeTypes;
import link.util.system.SystemPaths;
import pcloud.signin.SignInManager;
import pcloud.media2.ImageResizer;
import org.apache.http.entity.mime.MultipartEntity;
import pcloud.session.ExternalSessions;
import pcloud.sync.CloudProvider;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync2.ImageOrientation;
import pcloud.sync2.SharePlayLibraryManager;

public class ExternalTransmitThread
  extends Thread
{
  protected static Logger logger = LoggerFactory.getLogger(ExternalTransmitThread.class);
  /**
   * Created fresh for each attempt by the perform methods and shut down and cleared when that
   * attempt ends; cancel also shuts it down, so it is usually null between requests.
   */
  protected HttpClient httpClient = null;
  /**
   * The in-flight upload and download requests are held in fields so that cancel can abort them
   * from another thread; each perform method clears its own request when it finishes.
   */
  private HttpPost postRequest = null;
  protected HttpGet getRequest = null;
  private HttpPut putRequest = null;
  private String sessionId = null;
  /**
   * Raw list of TransferRequest objects for the batch, set by initSession or resumeSession; run
   * and retransmit2 walk it in order.
   */
  private ArrayList fileList = null;
  private int fileCount = 0;
  /**
   * Sum of each request's getExpiresAt value, which initSession and resumeSession treat as the
   * file size in bytes; files of 1000 and 2500 give 3500.
   */
  private long totalBytes = 0L;
  /**
   * Only the exact string YES turns on deleting the local source after a successful upload; any
   * other value leaves the files in place.
   */
  private String deleteAfterUpload = "NO";
  private String userId = null;
  private String authType = null;
  /**
   * Used by requestAuthKey; cancel only checks it for null before calling the static
   * StorageGateway.abortAll.
   */
  private StorageGateway authProvider = new StorageGateway();
  /**
   * Hand-off queue for requests: the producer loop in run or retransmit2 puts one request, then
   * sleeps until the queue is empty or the worker thread has died before it puts the next one.
   */
  LinkedBlockingQueue pendingFiles = new LinkedBlockingQueue();
  /**
   * Thread running the TransferWorker; the producer loop stops as soon as this thread is no longer
   * alive.
   */
  private Thread transmitThread = null;
  protected TransferProgress session;
  private int totalFiles;
  /**
   * Set by cancel. Once it is true, I/O failures are not retried and are reported with the PAUSE
   * stop reason, and run and retransmit2 skip writing their own STOPPED status on errors.
   */
  protected boolean paused = false;
  /**
   * Set only by performPut when an I/O failure ends its attempts; it stops run and retransmit2
   * from marking the batch COMPLETED even when the status is not STOPPED.
   */
  private boolean networkFailed = false;
  protected String groupId = null;
  private String command = "";
  /**
   * Index of the first request to send again, read from indexOfFile by resumeSession and passed to
   * the worker by retransmit2.
   */
  private int startIndex = 0;
  /**
   * Makes run hand over to retransmit2 instead of fetching a new file list.
   */
  boolean resumed = false;
  /**
   * Must be set before run whenever sessionId is set, because fetchRequestParams calls
   * equalsIgnoreCase on it to choose the list source.
   */
  private String category;
  /**
   * Passed to every auth key request, and it also makes fetchRequestParams use the selected-files
   * list.
   */
  private boolean useFallback;
  
  public ExternalTransmitThread(String groupId)
  {
    this.groupId = groupId;
  }
  
  /**
   * Prepares a resumed transfer from stored state; retransmit2 needs the fileList, session and
   * startIndex set here, so the thread should be started only after this returns true. It creates
   * the TransferProgress for the stored id, loads the saved file session and rebuilds the tasks
   * from its requestParams and command. It then stores the decrypted token on each request, sums
   * their sizes and marks the status SENDING. A missing file session, status or mandatory field,
   * or a failed build or decryption, returns false.
   */
  public final boolean resumeSession(JSONObject resumeInfo)
  {
    logger.info("session:" + resumeInfo);
    this.resumed = true;
    // getInt throws when indexOfFile is absent, so resumeInfo must carry both indexOfFile and id.
    this.startIndex = resumeInfo.getInt("indexOfFile");
    this.session = TransferProgress.createTransfer(resumeInfo.getString("id"), this.groupId);
    JSONObject fileSession;
    
    if ((fileSession = ExternalSessions.getFileSession(resumeInfo.getString("id"), this.groupId)) == null) {
      logger.error("TransmitThread:setResumeSession: Fail to find session");
      return false;
    }
    Object storedParams = fileSession.get("requestParams");
    // fetchRequestParams stores requestParams as a string, so the value may come back either as a
    // JSONObject or as text, which is parsed here.
    JSONObject requestParams = storedParams instanceof JSONObject ? (JSONObject)storedParams : new JSONObject(storedParams.toString());
    this.command = fileSession.getString("command");
    if ((requestParams != null) && (!requestParams.isNull("SPName")) && (!requestParams.isNull("UserID")))
    {
      // The GroupID is overwritten with this thread's group before the tasks are built from the
      // stored parameters.
      requestParams.put("GroupID", this.groupId);
      TransferTaskBuilder taskBuilder;
      String buildResult = (taskBuilder = new TransferTaskBuilder()).buildTasks(requestParams, this.command, this.groupId);
      String token;
      try
      {
        // The stored token is encrypted; a decryption failure aborts the resume before the build
        // result is even checked.
        token = CryptoUtil.getInstance().decrypt(fileSession.getString("token"));
      }
      catch (Exception e)
      {
        logger.error(e.getMessage(), e);
        return false;
      }
      if (!buildResult.equals("OK")) {
        return false;
      }
      this.fileList = taskBuilder.getTasks();
      this.fileCount = this.fileList.size();
      this.totalBytes = 0L;
      // Each rebuilt request gets the decrypted token through setTitle, and its getExpiresAt value
      // is added to the batch total.
      for (TransferRequest transferRequest : (ArrayList<TransferRequest>) this.fileList)
      {
        transferRequest.setTitle(token);
        this.totalBytes += transferRequest.getExpiresAt();
      }
      this.session.setTotalBytes(this.totalBytes);
      JSONObject status;
      if ((status = this.session.getStatus(this.groupId)) == null) {
        return false;
      }
      if (this.deleteAfterUpload.equals("YES")) {
        resumeInfo.put("deleteStatus", "DELETING");
      }
      // The status goes back to SENDING with the previous stop reason cleared, so isSessionActive
      // treats the session as running again during retries.
      status.put("status", "SENDING");
      status.put("stopReason", "");
      status.put("stopReasonCode", "");
      this.session.persist();
      // The stored flag replaces the field only when the saved file session has one; otherwise the
      // value from setDeleteAfterUpload, or the default NO, stays.
      if (fileSession.has("deleteAfterUpload")) {
        this.deleteAfterUpload = fileSession.getString("deleteAfterUpload");
      }
      logger.info("GETsession:" + this.session.getStatus(this.groupId));
      return true;
    }
    logger.error("**Error ** Mandatory Items are null....(command,SPName,UserID)");
    return false;
  }
  
  public final synchronized void setSession(TransferProgress session)
  {
    this.session = session;
  }
  
  /**
   * When nonzero, initSession reports this count as noOfTotalFiles instead of the size of the list
   * it receives.
   */
  public final synchronized void setTotalFiles(int totalFiles)
  {
    this.totalFiles = totalFiles;
  }
  
  public final synchronized void setDeleteAfterUpload(String deleteAfterUpload)
  {
    this.deleteAfterUpload = deleteAfterUpload;
  }
  
  /**
   * Registers a new batch: it stores the list, totals its sizes, adds the file names to the
   * session list, and writes totalBytes, noOfTotalFiles, INIT and the first file name into the
   * status. session must already be set. An empty list makes get(0) throw below; the catch logs it
   * and persist is skipped, although addToList and setTotalBytes have already run.
   */
  public final void initSession(ArrayList files)
  {
    this.fileList = files;
    ArrayList fileNames = new ArrayList();
    this.fileCount = this.fileList.size();
    this.totalBytes = 0L;
    for (int i = 0; i < this.fileCount; i++)
    {
      long fileSize = ((TransferRequest)this.fileList.get(i)).getExpiresAt();
      this.totalBytes += fileSize;
      fileNames.add(((TransferRequest)this.fileList.get(i)).getFileName());
    }
    this.session.addToList(fileNames, this.groupId);
    this.session.setTotalBytes(this.totalBytes);
    try
    {
      JSONObject status;
      if ((status = this.session.getStatus(this.groupId)) == null) {
        return;
      }
      // A cancelled session keeps its DELETED status, and none of the INIT fields are written.
      if (status.getString("status").equals("DELETED"))
      {
        logger.error("Already Deleted Session");
        return;
      }
      status.put("totalBytes", this.totalBytes);
      // With totalFiles 0 and three requests, noOfTotalFiles is 3; with totalFiles 10 it is 10,
      // whatever the list size.
      if (this.totalFiles != 0) {
        status.put("noOfTotalFiles", this.totalFiles);
      } else {
        status.put("noOfTotalFiles", this.fileCount);
      }
      status.put("status", "INIT");
      status.put("currentFile", ((TransferRequest)this.fileList.get(0)).getFileName());
      this.session.persist();
    }
    catch (Exception e)
    {
      logger.error(e.getMessage(), e);
    }
  }
  
  public final synchronized void setSessionId(String sessionId)
  {
    this.sessionId = sessionId;
  }
  
  public final synchronized void setUserId(String userId)
  {
    this.userId = userId;
  }
  
  public final synchronized void setAuthType(String authType)
  {
    this.authType = authType;
  }
  
  /**
   * Marks the status DELETED first, so every later updateSessionStatus call from a failing
   * transfer becomes a no-op and the cancel stays final. paused is set next so that I/O errors
   * from the aborted request are not retried. The requests are then aborted to unblock execute on
   * the transfer thread. Shutting down a null client throws, and the empty catch absorbs that.
   */
  public final void cancel()
  {
    updateSessionStatus("DELETED", "", "");
    this.paused = true;
    if (this.authProvider != null) {
      StorageGateway.abortAll();
    }
    if (this.getRequest != null) {
      this.getRequest.abort();
    }
    if (this.postRequest != null) {
      this.postRequest.abort();
    }
    if (this.putRequest != null) {
      this.putRequest.abort();
    }
    try
    {
      this.httpClient.getConnectionManager().shutdown();
    }
    catch (Exception e) {}
    this.getRequest = null;
    this.postRequest = null;
    this.putRequest = null;
    this.httpClient = null;
  }
  
  public static String buildHostUrl(TransferRequest request)
  {
    if (request.getHost() == null) {
      return null;
    }
    String port = request.getPort() == null ? "80" : request.getPort();
    if (request.getHost().matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"))
    {
      logger.info("Host is IP type : " + request.getHost());
      return "http://" + request.getHost() + ":" + port;
    }
    return request.getHost() + ":" + port;
  }
  
  /**
   * Called only after a successful PUT or POST. When deleteAfterUpload is YES, it deletes the
   * uploaded local file through the group's SharePlayLibraryManager. A non-empty failure list or
   * any exception sets deleteStatus to STOPPED instead of COMPLETED, and the transfer result
   * itself is not changed.
   */
  private void uploadAndDelete(TransferRequest request)
  {
    if (this.deleteAfterUpload.equals("YES")) {
      try
      {
        List files = new ArrayList();
        List failedFiles = new ArrayList();
        files.add(new File(request.getName()));
        if ((failedFiles = SharePlayLibraryManager.getInstance(this.groupId).deleteFiles(files, true)).size() > 0) {
          throw new Exception();
        }
        setDeleteStatus("COMPLETED");
        logger.error("+ External Storage Upload and Delete Success ");
      }
      catch (Exception e)
      {
        logger.error("+ External Storage Upload and Delete Error: " + e.getMessage());
        setDeleteStatus("STOPPED");
      }
    }
  }
  
  /**
   * Uploads the request's local file as the PUT body to its target URI and returns whether the
   * upload succeeded; when it returns false, the stop reason and code are already in the session
   * status. Status 400, 500 or 503 and most I/O errors are retried by calling this method again,
   * until the request's retry count passes TransferRequest.DEFAULT_RETRIES. Each attempt builds
   * its own HTTP client and shuts it down in the finally.
   */
  private boolean performPut(TransferRequest request)
  {
    // Refreshes the auth key when it is more than five minutes old; on failure, checkAuthKey has
    // already stopped the session.
    if (!isAuthorized(request)) {
      return false;
    }
    logger.info("performPUT(start)");
    int index = 0;
    String hostUrl = buildHostUrl(request);
    Object previous = null;
    this.httpClient = HttpClientFactory.getInstance().createHttpClient();
    HttpParams clientParams = this.httpClient.getParams();
    String provider = request.getProvider();
    // The socket timeout is five minutes for every provider; only DROPBOX also gets a five-minute
    // connect timeout, and all others get 15 seconds.
    HttpConnectionParams.setSoTimeout(clientParams, 300000);
    if (provider.equalsIgnoreCase("DROPBOX")) {
      HttpConnectionParams.setConnectionTimeout(clientParams, 300000);
    } else {
      HttpConnectionParams.setConnectionTimeout(clientParams, 15000);
    }
    // A retry handler with zero retries turns off the client's own request retries, so the only
    // retries are the counted ones in this method.
    AbstractHttpClient abstractClient;
    (abstractClient = (AbstractHttpClient)this.httpClient).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
    if (hostUrl == null)
    {
      logger.error("[performPUT] HostURL Error");
      updateSessionStatus("STOPPED", "ETC", "-800000");
      return false;
    }
    try
    {
      logger.info("HostURL:" + hostUrl);
      logger.info("TargetURI" + request.getTargetUri());
      if (request.getTargetUri() == null)
      {
        logger.error("[performPUT] TargetURI is null");
        updateSessionStatus("STOPPED", "ETC", "-800000");
        return false;
      }
      String rawUri;
      // The stored target URI may contain XML-escaped ampersands, which are turned back into a
      // plain & before parsing; a malformed result lands in the URISyntaxException handler.
      String targetUri = (rawUri = request.getTargetUri()).replaceAll("&amp;", "&");
      this.putRequest = new HttpPut(new URI(targetUri));
      File file = new File(request.getName());
      // The file entity reports the bytes it writes to the session listener, which drives the
      // progress shown in the status.
      ProgressFileEntity fileEntity;
      (fileEntity = new ProgressFileEntity(file, null)).setListener(this.session);
      this.putRequest.setEntity(fileEntity);
      // Request params become HTTP headers, while extras become client parameters on the request
      // rather than query or body fields.
      if (request.getParams().size() > 0)
      {
        for (String key : (Set<String>)request.getParams().keySet()) {
          this.putRequest.setHeader(key, (String)request.getParams().get(key));
        }
      }
      if (request.getExtras().size() > 0)
      {
        BasicHttpParams requestParams = new BasicHttpParams();
        for (String key : (Set<String>)request.getExtras().keySet()) {
          requestParams.setParameter(key, request.getExtras().get(key));
        }
        this.putRequest.setParams(requestParams);
      }
      long startTime = System.currentTimeMillis();
      logger.info(">>>>>>>>>> START Storage /" + targetUri + " HTTP PUT Request .. >>>>>>>>>>");
      HttpResponse response = this.httpClient.execute(this.putRequest);
      long endTime = System.currentTimeMillis();
      logger.info(">>>>>>>>>> END Storage /" + targetUri + " HTTP PUT Request. elapsed time: " + Long.toString(endTime - startTime) + " ms >>>>>>>>>>");
      HttpEntity responseEntity = response.getEntity();
      logger.info("RESPONSE:" + response.getStatusLine().getStatusCode());
      boolean success;
      // A status outside the request's accepted codes is a failure. 500 and 503 are retried, with
      // Retry-After only logged, and 400 is retried after resetTouch. Every other code, and any
      // retry that is no longer allowed, falls through to the stop mapping below.
      if (!request.getStatusCodes().contains(response.getStatusLine().getStatusCode()))
      {
        int statusCode = response.getStatusLine().getStatusCode();
        if ((statusCode != Response.Status.SERVICE_UNAVAILABLE.getStatusCode()) && (statusCode != Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()))
        {
          if (statusCode == 400)
          {
            logger.error("External Storage Error: " + response.toString());
            // The retry counter lives on the request, so it is shared with the 500/503 and I/O
            // retry paths; it is incremented before the check, so the first failure makes it 1.
            request.incrementRetries();
            if (request.getRetries() <= TransferRequest.DEFAULT_RETRIES)
            {
              logger.error(response.getStatusLine() + ":retry PUT:");
              try
              {
                // Consuming the body and shutting the client before recursing releases the
                // connection; the nested call then creates its own client.
                if (responseEntity != null) {
                  EntityUtils.consume(responseEntity);
                }
                if (this.httpClient != null) {
                  this.httpClient.getConnectionManager().shutdown();
                }
              }
              catch (Exception e) {}
              this.httpClient = null;
              this.putRequest = null;
              try
              {
                // Linear backoff: the first retry waits 2 seconds, the second 4 and the third 6.
                Thread.sleep(request.getRetries() * 2000);
              }
              catch (InterruptedException e) {}
              request.resetTouch();
              return performPut(request);
            }
          }
          else
          {
            logger.error("External Storage Error: " + response.toString());
          }
        }
        else
        {
          logger.error("External Storage Error: " + response.toString());
          Header[] retryHeaders;
          if (((retryHeaders = response.getHeaders("Retry-After")) != null) && (retryHeaders.length > 0))
          {
            String retryAfter = retryHeaders[0].getValue();
            logger.error("Retry-After: " + retryAfter);
          }
          request.incrementRetries();
          if (request.getRetries() <= TransferRequest.DEFAULT_RETRIES)
          {
            logger.error(response.getStatusLine() + ":retry PUT:");
            try
            {
              if (responseEntity != null) {
                EntityUtils.consume(responseEntity);
              }
              if (this.httpClient != null) {
                this.httpClient.getConnectionManager().shutdown();
              }
            }
            catch (Exception e) {}
            this.httpClient = null;
            this.putRequest = null;
            try
            {
              Thread.sleep(request.getRetries() * 2000);
            }
            catch (InterruptedException e) {}
            return performPut(request);
          }
        }
        // Stop mapping: 409 means FILEOPERATION, 401 means ETC_NORETRY and anything else NETWORK.
        // The code is 925 followed by the status, so 404 becomes 925404, and a 400 whose retries
        // are used up ends here as NETWORK with 925400.
        success = false;
        int errorStatus = response.getStatusLine().getStatusCode();
        String stopReason;
        if (errorStatus == 409) {
          stopReason = "FILEOPERATION";
        } else if (errorStatus == 401) {
          stopReason = "ETC_NORETRY";
        } else {
          stopReason = "NETWORK";
        }
        String errorCode = "925" + Integer.toString(errorStatus);
        logger.error("GW retrun error code " + errorCode);
        updateSessionStatus("STOPPED", stopReason, errorCode);
      }
      else if (request.getSortOrder().equalsIgnoreCase("None"))
      {
        success = true;
      }
      else
      {
        // Otherwise the body is checked as JSON or, for any other sort order, as XML; a null
        // parser result becomes 925 plus the status code, such as 925200.
        String body = EntityUtils.toString(responseEntity);
        logger.info("PUT_RESPONSE:\n" + body);
        if ((body != null) && (!body.isEmpty()))
        {
          String result;
          if (request.getSortOrder().equalsIgnoreCase("JSON")) {
            result = ResponseCodeParser.checkJsonResponse(body, request);
          } else {
            result = ResponseCodeParser.checkXmlResponse(body, request);
          }
          if (result == null)
          {
            logger.error("ErrorCode is null!!");
            result = "925" + Integer.toString(response.getStatusLine().getStatusCode());
          }
          logger.error("Result=" + result);
          if (result.equals("OK"))
          {
            success = true;
          }
          else
          {
            success = false;
            String stopReason = "ETC";
            // Only the result codes 925415 and 925416 count as FILEOPERATION; every other non-OK
            // result stops the session with ETC and uses the result as its code.
            if ((result.equals("925415")) || (result.equals("925416"))) {
              stopReason = "FILEOPERATION";
            }
            updateSessionStatus("STOPPED", stopReason, result);
          }
        }
        else
        {
          // An empty body with an accepted status is still a failure, and it is reported as
          // NETWORK.
          logger.error("returned content is null...");
          updateSessionStatus("STOPPED", "NETWORK", "925" + Integer.toString(response.getStatusLine().getStatusCode()));
          success = false;
        }
      }
      // The local file is deleted only after the upload is confirmed, and the entity is consumed
      // afterwards so the connection is released before the finally shuts the client down.
      if (success) {
        uploadAndDelete(request);
      }
      if (responseEntity != null) {
        EntityUtils.consume(responseEntity);
      }
      logger.info("performPUT(end)");
      return success;
    }
    catch (IOException e)
    {
      logger.error("External Storage PUT Error: " + e.getMessage(), e);
      // InterruptedIOException, which covers socket timeouts, is not retried, and neither is any
      // error after cancel. A retried attempt resets the progress counter, because the whole file
      // is sent again. It also gives up if the session has meanwhile become STOPPED, COMPLETED or
      // DELETED, and an SSLPeerUnverifiedException additionally calls resetTouch.
      if ((!(e instanceof InterruptedIOException)) && (!this.paused))
      {
        request.incrementRetries();
        if (request.getRetries() <= TransferRequest.DEFAULT_RETRIES)
        {
          logger.error("IOException retry PUT:");
          this.session.resetProgress();
          try
          {
            if (this.httpClient != null) {
              this.httpClient.getConnectionManager().shutdown();
            }
          }
          catch (Exception shutdownError) {}
          this.httpClient = null;
          this.putRequest = null;
          try
          {
            Thread.sleep(request.getRetries() * 2000);
          }
          catch (InterruptedException interrupted) {}
          if (isSessionActive())
          {
            if ((e instanceof SSLPeerUnverifiedException)) {
              request.resetTouch();
            }
            return performPut(request);
          }
          return false;
        }
      }
      if (!this.paused)
      {
        // An exception whose message is exactly -1 is reported as a file problem. Other final I/O
        // failures set networkFailed, which later keeps the batch from being marked COMPLETED, and
        // a cancelled transfer is reported as PAUSE.
        if ((e.getMessage() != null) && (e.getMessage().equals("-1")))
        {
          updateSessionStatus("STOPPED", "FILEOPERATION", "-800003");
        }
        else
        {
          this.networkFailed = true;
          updateSessionStatus("STOPPED", "NETWORK", "-800004");
        }
      }
      else {
        updateSessionStatus("STOPPED", "PAUSE", "-800005");
      }
      return false;
    }
    catch (URISyntaxException e)
    {
      // A target URI that cannot be parsed, even after unescaping, stops the session as NETWORK
      // without a retry.
      logger.error("External Storage GET Error: " + e.getMessage(), e);
      updateSessionStatus("STOPPED", "NETWORK", "-800006");
      return false;
    }
    catch (IllegalArgumentException e)
    {
      // IllegalArgumentException and any other exception are not retried; they stop the session as
      // NETWORK and ETC respectively.
      logger.error("PUT: " + e.getMessage(), e);
      updateSessionStatus("STOPPED", "NETWORK", "-800007");
      return false;
    }
    catch (Exception e)
    {
      logger.error("PUT: " + e.getMessage(), e);
      updateSessionStatus("STOPPED", "ETC", "-800008");
      return false;
    }
    finally
    {
      // Runs after every return inside the try, including each one that comes back from a
      // recursive retry, so this call always leaves the client and request fields cleared.
      try
      {
        if (this.httpClient != null) {
          this.httpClient.getConnectionManager().shutdown();
        }
      }
      catch (Exception e)
      {
        logger.error(e.getMessage(), e);
      }
      this.httpClient = null;
      this.putRequest = null;
    }
  }
  
  /**
   * Uploads the request's local file as a multipart POST and returns whether it succeeded; any
   * failure has already been written to the session status. The part layout depends on the
   * provider. The retry rules follow performPut, but the error codes differ, no networkFailed flag
   * is set on I/O failure and no timeouts are set here.
   */
  private boolean performPost(TransferRequest request)
  {
    if (!isAuthorized(request)) {
      return false;
    }
    logger.info("performPOST(start) - " + request.getFileName());
    File file;
    // A missing local file stops the session before any client is created.
    if (!(file = new File(request.getName())).exists())
    {
      updateSessionStatus("STOPPED", "FILEOPERATION", "-91051E");
      return false;
    }
    String provider = request.getProvider();
    int index = 0;
    String hostUrl = buildHostUrl(request);
    this.httpClient = HttpClientFactory.getInstance().createHttpClient();
    // Zero client-side retries, so the only retries are this method's counted ones.
    AbstractHttpClient abstractClient;
    (abstractClient = (AbstractHttpClient)this.httpClient).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
    Object previous = null;
    if (hostUrl == null)
    {
      logger.error("[performPOST] HostURL is null");
      updateSessionStatus("STOPPED", "ETC", "-800009");
      return false;
    }
    boolean success;
    try
    {
      if (request.getTargetUri() == null)
      {
        logger.error("[performPOST] TargetURI is null");
        updateSessionStatus("STOPPED", "ETC", "-800009");
        return false;
      }
      String rawUri;
      String targetUri = (rawUri = request.getTargetUri()).replaceAll("&amp;", "&");
      this.postRequest = new HttpPost(new URI(targetUri));
      String mimeType = MimeTypes.fromPath(request.getName());
      ProgressFileBody fileBody;
      MultipartEntity multipartEntity;
      // BOX also accepts 201 as success, names the file part filename, and sends only the
      // parent_id extra, as a text part; its other extras are not sent at all, because the
      // client-parameter step below skips BOX.
      if (provider.equalsIgnoreCase("BOX"))
      {
        request.addStatusCode(201);
        String name = new File(request.getName()).getName();
        fileBody = new ProgressFileBody(new File(request.getName()), name, mimeType, "UTF-8");
        (multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"))).addPart("filename", fileBody);
        if (request.getExtras().size() > 0)
        {
          for (String key : (Set<String>)request.getExtras().keySet())
          {
            if (key.equals("parent_id")) {
              multipartEntity.addPart("parent_id", new StringBody((String)request.getExtras().get(key)));
            }
          }
        }
      }
      else if (provider.equalsIgnoreCase("NDRIVE"))
      {
        // NDRIVE puts a URL-encoded file name on the part and uses a multipart entity with no
        // charset. It sends every extra as a text part, with the file added last under filedata.
        String name;
        String encodedName = URLEncoder.encode(name = new File(request.getName()).getName(), "UTF-8");
        fileBody = new ProgressFileBody(new File(request.getName()), encodedName, mimeType, "UTF-8");
        multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, null);
        if (request.getExtras().size() > 0)
        {
          for (String key : (Set<String>)request.getExtras().keySet()) {
            multipartEntity.addPart(key, new StringBody((String)request.getExtras().get(key)));
          }
        }
        multipartEntity.addPart("filedata", fileBody);
      }
      else if (provider.equalsIgnoreCase("VDISK"))
      {
        // VDISK and every other provider send the file as a single part named file, with a UTF-8
        // multipart charset.
        String name = new File(request.getName()).getName();
        fileBody = new ProgressFileBody(new File(request.getName()), name, mimeType, "UTF-8");
        (multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"))).addPart("file", fileBody);
      }
      else
      {
        String name = new File(request.getName()).getName();
        fileBody = new ProgressFileBody(new File(request.getName()), name, mimeType, "UTF-8");
        (multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"))).addPart("file", fileBody);
      }
      // The file body reports progress to the session as it is written.
      fileBody.setListener(this.session);
      if (request.getParams().size() > 0)
      {
        for (String key : (Set<String>)request.getParams().keySet()) {
          this.postRequest.setHeader(key, (String)request.getParams().get(key));
        }
      }
      // Extras become client parameters only for providers that have not already put them into the
      // multipart body.
      if ((request.getExtras().size() > 0) && ((!provider.equalsIgnoreCase("NDRIVE")) && (!provider.equalsIgnoreCase("BOX"))))
      {
        BasicHttpParams requestParams = new BasicHttpParams();
        for (String key : (Set<String>)request.getExtras().keySet()) {
          requestParams.setParameter(key, request.getExtras().get(key));
        }
        this.postRequest.setParams(requestParams);
      }
      this.postRequest.setEntity(multipartEntity);
      long startTime = System.currentTimeMillis();
      logger.info(">>>>>>>>>> START Storage /" + targetUri + " HTTP POST Request .. >>>>>>>>>>");
      HttpResponse response = this.httpClient.execute(this.postRequest);
      long endTime = System.currentTimeMillis();
      logger.info(">>>>>>>>>> END Storage /" + targetUri + " HTTP POST Request. elapsed time: " + Long.toString(endTime - startTime) + " ms >>>>>>>>>>");
      HttpEntity responseEntity = response.getEntity();
      // Rejected status codes are handled as in performPut: 500/503 and 400 are retried with a
      // growing sleep, and the rest map 409 to FILEOPERATION, 401 to ETC_NORETRY and the others to
      // NETWORK, with 925 plus the status code.
      if (!request.getStatusCodes().contains(response.getStatusLine().getStatusCode()))
      {
        int statusCode = response.getStatusLine().getStatusCode();
        if ((statusCode != Response.Status.SERVICE_UNAVAILABLE.getStatusCode()) && (statusCode != Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()))
        {
          if (statusCode == 400)
          {
            logger.error("External Storage Error: " + response.toString());
            request.incrementRetries();
            if (request.getRetries() <= TransferRequest.DEFAULT_RETRIES)
            {
              logger.error(response.getStatusLine() + ":retry POST:");
              try
              {
                if (responseEntity != null) {
                  EntityUtils.consume(responseEntity);
                }
                this.httpClient.getConnectionManager().shutdown();
              }
              catch (Exception e) {}
              this.httpClient = null;
              this.postRequest = null;
              try
              {
                Thread.sleep(request.getRetries() * 2000);
              }
              catch (InterruptedException e) {}
              request.resetTouch();
              return performPost(request);
            }
          }
          else
          {
            logger.error("External Storage Error: " + response.toString());
          }
        }
        else
        {
          logger.error("External Storage Error: " + response.toString());
          Header[] retryHeaders;
          if (((retryHeaders = response.getHeaders("Retry-After")) != null) && (retryHeaders.length > 0))
          {
            String retryAfter = retryHeaders[0].getValue();
            logger.error("Retry-After: " + retryAfter);
          }
          request.incrementRetries();
          if (request.getRetries() <= TransferRequest.DEFAULT_RETRIES)
          {
            logger.error(response.getStatusLine() + ":retry POST:");
            try
            {
              if (responseEntity != null) {
                EntityUtils.consume(responseEntity);
              }
              this.httpClient.getConnectionManager().shutdown();
            }
            catch (Exception e) {}
            this.httpClient = null;
            this.postRequest = null;
            try
            {
              Thread.sleep(request.getRetries() * 2000);
            }
            catch (InterruptedException e) {}
            return performPost(request);
          }
        }
        success = false;
        int errorStatus = response.getStatusLine().getStatusCode();
        String stopReason;
        if (errorStatus == 409) {
          stopReason = "FILEOPERATION";
        } else if (errorStatus == 401) {
          stopReason = "ETC_NORETRY";
        } else {
          stopReason = "NETWORK";
        }
        String errorCode = "925" + Integer.toString(errorStatus);
        logger.error("ErrorCode:" + errorCode);
        updateSessionStatus("STOPPED", stopReason, errorCode);
      }
      else if (request.getSortOrder().equalsIgnoreCase("None"))
      {
        success = true;
      }
      else
      {
        String body;
        if (((body = EntityUtils.toString(responseEntity)) != null) && (!body.isEmpty()))
        {
          String result;
          if (request.getSortOrder().equalsIgnoreCase("JSON")) {
            result = ResponseCodeParser.checkJsonResponse(body, request);
          } else {
            result = ResponseCodeParser.checkXmlResponse(body, request);
          }
          // Here an empty parser result is also replaced by 925 plus the status code, and every
          // non-OK result stops the session with ETC.
          if ((result == null) || (result.isEmpty()))
          {
            logger.error("ErrorCode is empty!!");
            result = "925" + Integer.toString(response.getStatusLine().getStatusCode());
          }
          if (result.equals("OK"))
          {
            success = true;
          }
          else
          {
            success = false;
            updateSessionStatus("STOPPED", "ETC", result);
          }
        }
        else
        {
          logger.error("returned content is null...");
          updateSessionStatus("STOPPED", "NETWORK", "925" + Integer.toString(response.getStatusLine().getStatusCode()));
          success = false;
        }
      }
      if (success) {
        uploadAndDelete(request);
      }
      if (responseEntity != null) {
        EntityUtils.consume(responseEntity);
      }
    }
    catch (IOException e)
    {
      logger.error("External Storage POST Error: " + e.getMessage(), e);
      // Same retry rule as performPut for I/O errors: no retry for timeouts or after cancel,
      // progress is reset, and there is no retry once the session is inactive.
      if ((!(e instanceof InterruptedIOException)) && (!this.paused))
      {
        request.incrementRetries();
        if (request.getRetries() <= TransferRequest.DEFAULT_RETRIES)
        {
          logger.error("IOException retry PUT:");
          this.session.resetProgress();
          try
          {
            if (this.httpClient != null) {
              this.httpClient.getConnectionManager().shutdown();
            }
          }
          catch (Exception shutdownError) {}
          this.httpClient = null;
          this.postRequest = null;
          try
          {
            Thread.sleep(request.getRetries() * 2000);
          }
          catch (InterruptedException interrupted) {}
          if (isSessionActive())
          {
            if ((e instanceof SSLPeerUnverifiedException)) {
              request.resetTouch();
            }
            return performPost(request);
          }
          return false;
        }
      }
      // Unlike performPut, a final I/O failure here does not set networkFailed; the codes are
      // -80000C for a -1 message, -80000D for other errors and -80000E after cancel.
      success = false;
      String errorCode;
      String stopReason;
      if (!this.paused)
      {
        if ((e.getMessage() != null) && (e.getMessage().equals("-1")))
        {
          errorCode = "-80000C";
          stopReason = "FILEOPERATION";
        }
        else
        {
          errorCode = "-80000D";
          stopReason = "NETWORK";
        }
      }
      else
      {
        errorCode = "-80000E";
        stopReason = "PAUSE";
      }
      updateSessionStatus("STOPPED", stopReason, errorCode);
    }
    catch (URISyntaxException e)
    {
      logger.error("External Storage GET Error: " + e.getMessage(), e);
      updateSessionStatus("STOPPED", "NETWORK", "-80000F");
      return false;
    }
    catch (IllegalArgumentException e)
    {
      // These catches do not return, so the code after the finally still runs and returns false.
      success = false;
      logger.error("External Storage POST Error: " + e.getMessage(), e);
      updateSessionStatus("STOPPED", "NETWORK", "-800010");
    }
    catch (Exception e)
    {
      success = false;
      logger.error("External Storage POST Error: " + e.getMessage(), e);
      updateSessionStatus("STOPPED", "ETC", "-800011");
    }
    finally
    {
      try
      {
        if (this.httpClient != null) {
          this.httpClient.getConnectionManager().shutdown();
        }
      }
      catch (Exception e) {}
    }
    // Only paths that fall out of the try or its catches reach this point; the early returns
    // inside the try have their client shut down by the finally, but their fields are not cleared
    // here.
    this.httpClient = null;
    this.postRequest = null;
    logger.info("performPOST(end)");
    return success;
  }
  
  /**
   * Downloads the target URI into a temporary file and moves it to the request's name, resizing
   * images first; it returns true once the download is written and the move has been attempted. An
   * exception from execute itself stops the session as NETWORK without a retry. Rejected status
   * codes and I/O errors during the copy use the same counted retries as the uploads. Errors after
   * the copy, other than a failed move, are logged, and the method still returns true.
   */
  final boolean performGet(TransferRequest request)
  {
    if (!isAuthorized(request)) {
      return false;
    }
    logger.info("performGET(start)");
    File targetFile = null;
    File tempFile = null;
    String hostUrl = buildHostUrl(request);
    Object previous = null;
    this.httpClient = HttpClientFactory.getInstance().createHttpClient();
    AbstractHttpClient abstractClient;
    (abstractClient = (AbstractHttpClient)this.httpClient).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
    InputStream input = null;
    FileOutputStream output = null;
    if (hostUrl == null)
    {
      logger.error("[performGET] HostURL is null");
      updateSessionStatus("STOPPED", "ETC", "-800013");
      return false;
    }
    try
    {
      if (request.getTargetUri() == null)
      {
        logger.error("[performGET] TargetURI is null");
        updateSessionStatus("STOPPED", "ETC", "-800013");
        return false;
      }
      String rawUri;
      String targetUri = (rawUri = request.getTargetUri()).replaceAll("&amp;", "&");
      this.getRequest = new HttpGet(new URI(targetUri));
      // Headers and client parameters come from the request's params and extras in the same way as
      // in the upload methods.
      applyHeaders(this.getRequest, request);
      applyParams(this.getRequest, request);
      HttpResponse response;
      // Any failure of execute, including an I/O error, is caught here, so connection failures of
      // a download are not retried.
      try
      {
        long startTime = System.currentTimeMillis();
        logger.info(">>>>>>>>>> START Storage /" + targetUri + " HTTP GET Request .. >>>>>>>>>>");
        response = this.httpClient.execute(this.getRequest);
        long endTime = System.currentTimeMillis();
        logger.info(">>>>>>>>>> END Storage /" + targetUri + " HTTP GET Request. elapsed time: " + Long.toString(endTime - startTime) + " ms >>>>>>>>>>");
      }
      catch (Exception e)
      {
        logger.error("External Storage GET Error: " + e.getMessage(), e);
        updateSessionStatus("STOPPED", "NETWORK", "-800014");
        return false;
      }
      HttpEntity responseEntity = response.getEntity();
      int statusCode = response.getStatusLine().getStatusCode();
      if (!request.getStatusCodes().contains(statusCode))
      {
        if ((statusCode != Response.Status.SERVICE_UNAVAILABLE.getStatusCode()) && (statusCode != Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()))
        {
          if (statusCode == 400)
          {
            logger.error("External Storage Error: " + response.toString());
            request.incrementRetries();
            if (request.getRetries() <= TransferRequest.DEFAULT_RETRIES)
            {
              logger.error(response.getStatusLine() + ":retry GET:");
              try
              {
                if (responseEntity != null) {
                  EntityUtils.consume(responseEntity);
                }
                this.httpClient.getConnectionManager().shutdown();
              }
              catch (Exception e) {}
              this.httpClient = null;
              this.getRequest = null;
              try
              {
                Thread.sleep(request.getRetries() * 2000);
              }
              catch (InterruptedException e) {}
              request.resetTouch();
              return performGet(request);
            }
          }
          else
          {
            logger.error("External Storage Error: " + response.toString());
          }
        }
        else
        {
          logger.error("External Storage Error: " + response.toString());
          Header[] retryHeaders;
          if (((retryHeaders = response.getHeaders("Retry-After")) != null) && (retryHeaders.length > 0))
          {
            String retryAfter = retryHeaders[0].getValue();
            logger.error("Retry-After: " + retryAfter);
          }
          request.incrementRetries();
          if (request.getRetries() <= TransferRequest.DEFAULT_RETRIES)
          {
            logger.error(response.getStatusLine() + ":retry GET:");
            try
            {
              if (responseEntity != null) {
                EntityUtils.consume(responseEntity);
              }
              this.httpClient.getConnectionManager().shutdown();
            }
            catch (Exception e) {}
            this.httpClient = null;
            this.getRequest = null;
            try
            {
              Thread.sleep(request.getRetries() * 2000);
            }
            catch (InterruptedException e) {}
            return performGet(request);
          }
        }
        // GET failures use the prefix 926 instead of 925, and 409 gets no special reason: 401
        // gives ETC_NORETRY and everything else NETWORK, so 404 becomes 926404.
        String stopReason;
        if (statusCode == 401) {
          stopReason = "ETC_NORETRY";
        } else {
          stopReason = "NETWORK";
        }
        String errorCode = "926" + Integer.toString(statusCode);
        logger.error("Storage GET ErrorCode:" + errorCode);
        updateSessionStatus("STOPPED", stopReason, errorCode);
        return false;
      }
      // getContentLength is negative when the server sends no length, and 0 is used when there is
      // no entity; either value is passed on to the progress threshold unchanged.
      long contentLength = 0L;
      if (responseEntity != null)
      {
        input = responseEntity.getContent();
        contentLength = responseEntity.getContentLength();
      }
      this.session.setThreshold(contentLength);
      // Only DAA downloads with both width and height set overwrite the status total with this
      // length.
      updateTotalBytes(request, contentLength);
      // The temp name is a hash of the request name and the current time, so repeated downloads of
      // one file get distinct temp files; DAA downloads use their own temp directory and seed.
      String tempDir = SystemPaths.tempDir;
      String tempSeed = String.format("stroage_%s_%s", request.getName(), System.currentTimeMillis());
      String tempName = sconnect.io.File.MD5(tempSeed) + ".tmp";
      if (request.getAction().equals("DAA"))
      {
        tempDir = SystemPaths.daaTempDir;
        tempName = sconnect.io.File.MD5(request.getName() + "_" + System.currentTimeMillis()) + ".tmp";
        logger.info("DAA_TEMP:" + tempName);
      }
      tempFile = new File(tempDir, tempName);
      // The temp directory is created first, because opening the FileOutputStream fails when the
      // directory is missing.
      tempFile.getParentFile().mkdirs();
      output = new FileOutputStream(tempFile);
      // Copies in 512 KiB chunks and records each chunk's byte count in the session for progress;
      // an I/O error here goes to the IOException handler and may retry the whole download.
      byte[] buffer = new byte[524288];
      int index = 0;
      if (input != null)
      {
        int read;
        while ((read = input.read(buffer)) != -1)
        {
          output.write(buffer, 0, read);
          this.session.recordBytes(read);
        }
      }
      if (responseEntity != null) {
        EntityUtils.consume(responseEntity);
      }
      // The streams are closed before the temp file is moved; the finally calls close on both of
      // them again.
      try
      {
        output.flush();
        output.close();
      }
      catch (IOException e) {}
      if (input != null) {
        try
        {
          input.close();
        }
        catch (IOException e) {}
      }
      try
      {
        String mimeType;
        // Image types are resized first; resizeImage returns either the resized file, after
        // deleting the original, or the unchanged temp file.
        if ((mimeType = MimeTypes.fromPath(request.getName())).contains("image")) {
          tempFile = resizeImage(tempFile, request);
        }
        // Non-DAA downloads go to a path that DeviceXmlParser.makeSafeFile produces from the
        // request name; DAA downloads go to the name as given.
        if (!request.getAction().equals("DAA")) {
          targetFile = DeviceXmlParser.makeSafeFile(request.getName());
        } else {
          targetFile = new File(request.getName());
        }
        try
        {
          // A FileExistsException is tolerated: the temp file is deleted, the existing target is
          // kept and the method still reports success. Any other move failure stops the session
          // through markFailure and returns false.
          FileUtils.moveFile(tempFile, targetFile);
        }
        catch (IOException e)
        {
          logger.error(e.getMessage(), e);
          if (tempFile != null) {
            tempFile.delete();
          }
          if (!(e instanceof FileExistsException)) {
            markFailure(targetFile, tempFile);
            return false;
          }
        }
        // For DAA, an empty result file is removed and a non-empty one is made read-only.
        if (request.getAction().equals("DAA")) {
          if (targetFile.length() == 0L) {
            targetFile.delete();
          } else {
            targetFile.setReadOnly();
          }
        }
      }
      catch (Exception e)
      {
        logger.error(e.getMessage(), e);
        if (tempFile != null) {
          tempFile.delete();
        }
      }
      // Unless the content type is NO_ACTION, the downloaded file is sent to the tray agent to
      // play. If the agent answers ERROR, MEDIA_PLAY is tried next, and when no agent is running
      // this is only logged.
      if ((!request.getContentType().equals("NO_ACTION")) && (targetFile != null))
      {
        String path = targetFile.getPath();
        JSONObject agentResult;
        if ((agentResult = ASPAgentClient.sendtoTrayAgent("FILE_PLAY", path)) == null) {
          logger.error("Cannot execute - no agent running");
        } else if (agentResult.getString("result").equalsIgnoreCase("ERROR")) {
          ASPAgentClient.sendtoTrayAgent("MEDIA_PLAY", path);
        }
      }
      logger.info("performGET(end)");
      return true;
    }
    catch (IOException e)
    {
      logger.error("External Storage GET Error: " + e.getMessage(), e);
      // I/O errors from the copy retry like the uploads do; closeStreams drops the partial temp
      // file first, so the retry starts a fresh file. When no retry is allowed, markFailure picks
      // the stop reason from the pause flag and the free disk space.
      if ((!(e instanceof InterruptedIOException)) && (!this.paused))
      {
        request.incrementRetries();
        if (request.getRetries() <= TransferRequest.DEFAULT_RETRIES)
        {
          logger.error("IOException retry GET:");
          closeStreams(input, output, tempFile);
          this.httpClient = null;
          try
          {
            Thread.sleep(request.getRetries() * 2000);
          }
          catch (InterruptedException interrupted) {}
          if (isSessionActive())
          {
            if ((e instanceof SSLPeerUnverifiedException)) {
              request.resetTouch();
            }
            return performGet(request);
          }
          return false;
        }
      }
      markFailure(targetFile, tempFile);
      return false;
    }
    catch (URISyntaxException e)
    {
      logger.error("External Storage GET Error: " + e.getMessage(), e);
      updateSessionStatus("STOPPED", "NETWORK", "-800019");
      return false;
    }
    catch (IllegalArgumentException e)
    {
      logger.error("External Storage GET Error: " + e.getMessage(), e);
      updateSessionStatus("STOPPED", "NETWORK", "-80001A");
      return false;
    }
    catch (Exception e)
    {
      logger.error("External Storage GET Error: " + e.getMessage(), e);
      updateSessionStatus("STOPPED", "ETC", "-80001B");
      return false;
    }
    finally
    {
      // Runs on every exit from the try, including after a successful move, when the temp path no
      // longer exists and deleting it does nothing.
      closeStreams(input, output, tempFile);
      this.httpClient = null;
    }
  }
  
  /**
   * Releases everything one GET attempt holds: it clears getRequest, closes both streams and the
   * client, then deletes the temp file. It does not clear httpClient; callers do that right after.
   */
  private void closeStreams(InputStream input, FileOutputStream output, File tempFile)
  {
    try
    {
      this.getRequest = null;
      if (input != null) {
        try
        {
          input.close();
        }
        catch (IOException e) {}
      }
      if (output != null) {
        try
        {
          output.close();
        }
        catch (IOException e) {}
      }
      if (this.httpClient != null) {
        this.httpClient.getConnectionManager().shutdown();
      }
    }
    catch (Exception e) {}
    if (tempFile != null) {
      tempFile.delete();
    }
  }
  
  /**
   * Chooses the stop reason for a failed download: FILEOPERATION with -800017 by default, and
   * NETWORK with -800016 when either path reports zero usable space. After cancel it is PAUSE with
   * -800018, and disk space is not checked.
   */
  protected final void markFailure(File targetFile, File tempFile)
  {
    String stopReason = "FILEOPERATION";
    String errorCode = "-800017";
    if (!this.paused)
    {
      if (((targetFile != null) && (targetFile.getUsableSpace() == 0L)) || ((tempFile != null) && (tempFile.getUsableSpace() == 0L)))
      {
        stopReason = "NETWORK";
        errorCode = "-800016";
      }
    }
    else
    {
      stopReason = "PAUSE";
      errorCode = "-800018";
    }
    updateSessionStatus("STOPPED", stopReason, errorCode);
  }
  
  /**
   * For a DAA download with both width and height set, replaces the status totalBytes with this
   * response's length, so the total follows the single download rather than the sizes summed in
   * initSession. Other requests, a missing status or a DELETED status leave the total unchanged.
   */
  protected final void updateTotalBytes(TransferRequest request, long contentLength)
  {
    if ((request.getAction().equals("DAA")) && (request.getWidth() != null) && (request.getHeight() != null)) {
      try
      {
        JSONObject status;
        if ((status = this.session.getStatus(this.groupId)) != null)
        {
          if (status.getString("status").equals("DELETED"))
          {
            logger.error("Already Deleted Session");
            return;
          }
          status.put("totalBytes", contentLength);
          this.session.persist();
        }
      }
      catch (Exception e)
      {
        logger.error(e.getMessage(), e);
      }
    }
  }
  
  /**
   * True only when checkAuthKey returns OK, either because the key is still fresh or because a
   * refresh succeeded.
   */
  private boolean isAuthorized(TransferRequest request)
  {
    return "OK".equals(checkAuthKey(request));
  }
  
  /**
   * Refreshes the auth key only when the request was last touched more than 300000 ms (five
   * minutes) ago; a key touched four minutes ago returns OK with no network call. A failed refresh
   * maps SSF-4000, 90010 and 91030 to TOKEN_EXPIRED, 22710 to STORAGEFULL, 22720 and 22810 to
   * FILEOPERATION and any other code to NETWORK. It then stops the session and returns the code.
   * This method does not call touch.
   */
  protected final String checkAuthKey(TransferRequest request)
  {
    if (System.currentTimeMillis() - request.getLastTouched() > 300000L)
    {
      StorageGateway gateway = new StorageGateway();
      String result;
      if (!(result = gateway.getAuthKey(request, this.useFallback, true)).equals("OK"))
      {
        logger.error("Fail to get Authkey:" + result);
        String stopReason = "NETWORK";
        if ((result.equals("SSF-4000")) || (result.equals("90010")) || (result.equals("91030"))) {
          stopReason = "TOKEN_EXPIRED";
        } else if (result.equals("22710")) {
          stopReason = "STORAGEFULL";
        } else if ((result.equals("22720")) || (result.equals("22810"))) {
          stopReason = "FILEOPERATION";
        }
        updateSessionStatus("STOPPED", stopReason, result);
      }
      return result;
    }
    return "OK";
  }
  
  /**
   * Fetches the file list for sessionId and saves its Response object into the stored file session
   * as a Download command, so resumeSession can rebuild it. It then builds the download tasks and
   * passes them to initSession. The result is OK, the gateway's ResErrorCode, the task builder's
   * error, -800023 after a cancel, -80B303 when SPName or UserID is missing, or -80001E when no
   * usable list came back.
   */
  private String fetchRequestParams(String sessionId, String userId, String authType)
  {
    String responseText = null;
    TransferTaskBuilder taskBuilder = new TransferTaskBuilder();
    StorageGateway gateway = new StorageGateway();
    new JSONObject();
    JSONObject fileListResult;
    // The per-user list is used only when category is not files and fallback is off; otherwise the
    // selected storage files list is requested with the user id and auth type.
    if ((!this.category.equalsIgnoreCase("files")) && (!this.useFallback)) {
      fileListResult = StorageGateway.getUserFileList(sessionId, this.groupId);
    } else {
      fileListResult = gateway.getSelectedStorageFilesList(sessionId, userId, authType, this.groupId);
    }
    if ((fileListResult != null) && (!fileListResult.isNull("ResErrorCode")))
    {
      if (!fileListResult.getString("ResErrorCode").equals("OK")) {
        return fileListResult.getString("ResErrorCode");
      }
      // Checked after the list call returns, so a cancel during the fetch makes run return without
      // touching the status.
      if (this.paused) {
        return "-800023";
      }
      try
      {
        responseText = fileListResult.getJSONObject("Response").toString();
      }
      catch (JSONException e)
      {
        logger.error(e.getMessage(), e);
      }
      try
      {
        JSONObject status;
        if ((status = this.session.getStatus(this.groupId)) == null)
        {
          logger.error("Fail to get session");
        }
        else
        {
          JSONObject fileSession;
          if ((fileSession = ExternalSessions.getFileSession(status.getString("id"), this.groupId)) != null)
          {
            // Stored as a string, which resumeSession parses back into a JSONObject.
            fileSession.put("requestParams", responseText);
            fileSession.put("command", "Download");
            this.session.persist();
          }
        }
      }
      catch (Exception e)
      {
        logger.error(e.getMessage(), e);
      }
      JSONObject requestParams;
      if ((!(requestParams = new JSONObject(responseText)).isNull("SPName")) && (!requestParams.isNull("UserID")))
      {
        requestParams.put("GroupID", this.groupId);
        requestParams.put("authType", authType);
        String buildResult;
        if (!(buildResult = taskBuilder.buildTasks(requestParams, "Download", this.groupId)).equalsIgnoreCase("OK"))
        {
          logger.error("JSON is not correct...error");
          return buildResult;
        }
        ArrayList tasks;
        if ((tasks = taskBuilder.getTasks()) != null) {
          // Each new download task gets the user id through setTitle, whereas resumed tasks get
          // the decrypted token there.
          for (int i = 0; i < tasks.size(); i++) {
            ((TransferRequest)tasks.get(i)).setTitle(userId);
          }
        }
        initSession(taskBuilder.getTasks());
        logger.info("GetFileLists---");
        return "OK";
      }
      logger.error("**Error ** Mandatory Items are null....(command,SPName,UserID)");
      return "-80B303";
    }
    return "-80001E";
  }
  
  /**
   * Gets a fresh auth key from the shared gateway. Only the code -80B35D causes another attempt:
   * the redirect counter is incremented, the thread sleeps for redirects times two seconds, and
   * one more request is made, whose result is returned as it is. If the session stopped in the
   * meantime, -80B3C1 is returned instead; once the redirect count passes DEFAULT_RETRIES, -80B35D
   * itself is returned.
   */
  private String requestAuthKey(TransferRequest request)
  {
    String result;
    if ((result = this.authProvider.getAuthKey(request, this.useFallback, false)).equals("-80B35D"))
    {
      request.incrementRedirects();
      if (request.getRedirects() <= TransferRequest.DEFAULT_RETRIES)
      {
        try
        {
          Thread.sleep(request.getRedirects() * 2000);
        }
        catch (InterruptedException e) {}
        if (isSessionActive()) {
          return this.authProvider.getAuthKey(request, this.useFallback, false);
        }
        return "-80B3C1";
      }
    }
    return result;
  }
  
  /**
   * Treats the session as active unless its status is STOPPED, COMPLETED or DELETED. A missing
   * status or any exception also counts as inactive, so retries stop instead of running against an
   * unreadable session.
   */
  private boolean isSessionActive()
  {
    try
    {
      JSONObject status;
      if ((status = this.session.getStatus(this.groupId)) == null)
      {
        logger.error("Fail to get session");
        return false;
      }
      String state = status.getString("status");
      if ((state.equals("STOPPED")) || (state.equals("COMPLETED")) || (state.equals("DELETED")))
      {
        logger.error("Session Status=" + state);
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      logger.error(e.getMessage(), e);
    }
    return false;
  }
  
  /**
   * Called by the producer loop before each request is queued. On OK, the request is touched and
   * its getAltUri is logged as the expiry. -80B3C1 means the session has already stopped, and it
   * is returned without rewriting the status. Other codes use the checkAuthKey mapping, with
   * -80B358 added as FILEOPERATION, and the failing file name is saved as currentFile.
   */
  final String ensureAuthKey(TransferRequest request)
  {
    String result;
    if ((result = requestAuthKey(request)).equalsIgnoreCase("OK"))
    {
      request.touch();
      logger.info("AuthKey Expires : " + request.getAltUri());
      return "OK";
    }
    if (result.equals("-80B3C1")) {
      return result;
    }
    String errorCode = result;
    String stopReason = "NETWORK";
    if ((errorCode.equals("SSF-4000")) || (errorCode.equals("90010")) || (result.equals("91030"))) {
      stopReason = "TOKEN_EXPIRED";
    } else if (errorCode.equals("22710")) {
      stopReason = "STORAGEFULL";
    } else if ((errorCode.equals("22720")) || (errorCode.equals("22810"))) {
      stopReason = "FILEOPERATION";
    } else if (errorCode.equals("-80B358")) {
      stopReason = "FILEOPERATION";
    }
    updateSessionStatus("STOPPED", stopReason, errorCode);
    try
    {
      JSONObject status;
      if ((status = this.session.getStatus(this.groupId)) != null)
      {
        status.put("currentFile", request.getFileName());
        this.session.persist();
      }
    }
    catch (Exception e)
    {
      logger.error(e.getMessage(), e);
    }
    return result;
  }
  
  /**
   * Resets progress for the file at fileIndex: the threshold becomes the file's size and the
   * current byte count zero. The status is then set to SENDING with indexOfFile, currentFile and
   * currentBytes, which retransmit2 later reads to resume. Upload sets role 3 with the provider as
   * targetId and Download sets role 4 with it as sourceId; other actions set no role. Nothing is
   * written once the session is DELETED.
   */
  final synchronized void updateSessionForFile(int fileIndex, TransferRequest request)
  {
    try
    {
      this.session.setThreshold(request.getExpiresAt());
      this.session.resetCurrentBytes(0L);
      JSONObject status;
      if (((status = this.session.getStatus(this.groupId)) == null) || (status.getString("status").equals("DELETED")))
      {
        logger.error("Already Deleted Session");
        return;
      }
      if (this.deleteAfterUpload.equals("YES")) {
        status.put("deleteStatus", "DELETING");
      }
      status.put("status", "SENDING");
      status.put("indexOfFile", fileIndex);
      status.put("currentFile", request.getFileName());
      status.put("currentBytes", request.getExpiresAt());
      status.put("currentBytesSent", 0);
      if (request.getAction().equals("Upload"))
      {
        status.put("role", 3);
        status.put("targetId", request.getProvider());
      }
      else if (request.getAction().equals("Download"))
      {
        status.put("role", 4);
        status.put("sourceId", request.getProvider());
      }
      this.session.persist();
    }
    catch (Exception e)
    {
      logger.error(e.getMessage(), e);
    }
  }
  
  /**
   * Writes a state with its stop reason and code and persists it. A missing status, or one already
   * DELETED, is left alone, and that is what keeps a cancelled batch from being overwritten by
   * later STOPPED or COMPLETED writes.
   */
  final void updateSessionStatus(String state, String stopReason, String stopReasonCode)
  {
    try
    {
      JSONObject status;
      if ((status = this.session.getStatus(this.groupId)) == null) {
        return;
      }
      if (status.getString("status").equals("DELETED"))
      {
        logger.error("Already Deleted Session");
        return;
      }
      status.put("status", state);
      status.put("stopReason", stopReason);
      status.put("stopReasonCode", stopReasonCode);
      this.session.persist();
    }
    catch (Exception e)
    {
      logger.error(e.getMessage(), e);
    }
  }
  
  /**
   * Writes deleteStatus only when deleteAfterUpload is YES, but persists the session either way.
   */
  private void setDeleteStatus(String deleteStatus)
  {
    try
    {
      JSONObject status;
      if ((status = this.session.getStatus(this.groupId)) == null) {
        return;
      }
      if (this.deleteAfterUpload.equals("YES")) {
        status.put("deleteStatus", deleteStatus);
      }
      this.session.persist();
    }
    catch (Exception e)
    {
      logger.error(e.getMessage(), e);
    }
  }
  
  /**
   * Resumes a batch prepared by resumeSession. It rewinds the byte counters to drop the partly
   * sent file, starts a TransferWorker at startIndex and feeds it the remaining requests one at a
   * time, as run does. At the end it marks the batch COMPLETED unless the batch stopped or a
   * network failure was recorded. Unlike run, it triggers no storage sync and interrupts the
   * worker before joining it.
   */
  final void retransmit2()
  {
    logger.info("retransmit(start)");
    try
    {
      JSONObject status;
      if ((status = this.session.getStatus(this.groupId)) == null)
      {
        logger.error("transmitThread error: session == null");
        return;
      }
      logger.info("GETsession:" + this.session.getStatus(this.groupId));
      SignInManager.disablePowerSave();
      long totalSent = status.getLong("totalBytesSent");
      long currentSent = status.getLong("currentBytesSent");
      long currentBytes = status.getLong("currentBytes");
      long sessionTotalBytes = status.getLong("totalBytes");
      long resumedSent;
      // The interrupted file is sent again from its start, so its partial bytes are removed from
      // the total: totalBytesSent 5000 with currentBytesSent 1200 resumes at 3800, and a negative
      // difference is clamped to 0.
      if ((resumedSent = totalSent - currentSent) < 0L) {
        resumedSent = 0L;
      }
      try
      {
        status.put("totalBytesSent", resumedSent);
        status.put("currentBytesSent", 0);
        this.session.persist();
      }
      catch (Exception e)
      {
        logger.error(e.getMessage(), e);
      }
      // The in-memory counters of the progress object get the same values that were just written
      // into the status.
      this.session.setThreshold(currentBytes);
      this.session.setTotalBytes(sessionTotalBytes);
      this.session.resetCurrentBytes(0L);
      this.session.setTotalBytesSent(resumedSent);
      this.pendingFiles.clear();
      TransferWorker worker = new TransferWorker(this, this.startIndex, this.fileList.size());
      this.transmitThread = new Thread(worker);
      this.transmitThread.setName("ExTransmitThread2");
      this.transmitThread.setDaemon(true);
      this.transmitThread.start();
      
      logger.info("FileList size : " + this.fileList.size());
      // Before each request, the worker must still be alive and the auth key valid; a failed key
      // interrupts the worker and ends the batch, and the finally block still unregisters the
      // transmitter.
      for (int i = this.startIndex; i < this.fileList.size(); i++)
      {
        if (!this.transmitThread.isAlive())
        {
          logger.error("transmitThread error...");
          return;
        }
        String result;
        if (!(result = ensureAuthKey((TransferRequest)this.fileList.get(i))).equals("OK"))
        {
          this.transmitThread.interrupt();
          logger.error("performGetAuthKey error...");
          return;
        }
        this.pendingFiles.put(this.fileList.get(i));
        // Polls every two seconds until the queue is empty or the worker has died; interruptions
        // of this sleep are ignored here.
        while ((this.transmitThread.isAlive()) && (this.pendingFiles.size() > 0)) {
          try
          {
            Thread.sleep(2000L);
          }
          catch (Exception e) {}
        }
      }
      this.transmitThread.interrupt();
      this.transmitThread.join();
      logger.info("Transmit COMPLETED");
      try
      {
        JSONObject finalStatus;
        if ((finalStatus = this.session.getStatus(this.groupId)) == null)
        {
          logger.error("transmitThread error: session == null");
          return;
        }
        String state;
        if ((state = finalStatus.getString("status")).equals("DELETED"))
        {
          logger.error("Already Deleted Session");
          return;
        }
        // On completion, the sent counters are set to the totals and the remaining time to zero,
        // even when the batch ended STOPPED.
        finalStatus.put("totalBytesSent", finalStatus.get("totalBytes"));
        finalStatus.put("currentBytesSent", finalStatus.get("currentBytes"));
        finalStatus.put("remainingTime", 0);
        if ((!this.networkFailed) && (!state.equals("STOPPED"))) {
          updateSessionStatus("COMPLETED", "", "");
        }
        this.session.persist();
      }
      catch (Exception e)
      {
        logger.error(e.getMessage(), e);
      }
    }
    catch (InterruptedException e)
    {
      // An interruption or unexpected error stops the session with -800020 unless it was
      // cancelled, and the worker is interrupted too.
      if (!this.paused) {
        updateSessionStatus("STOPPED", "ETC", "-800020");
      }
      if (this.transmitThread != null) {
        this.transmitThread.interrupt();
      }
      logger.error(e.getMessage(), e);
    }
    catch (Exception e)
    {
      if (!this.paused) {
        updateSessionStatus("STOPPED", "ETC", "-800020");
      }
      if (this.transmitThread != null) {
        this.transmitThread.interrupt();
      }
      logger.error(e.getMessage(), e);
    }
    finally
    {
      // Runs on every exit, including the early returns above, so the transmitter is unregistered
      // and power saving re-enabled for each call.
      ExternalGatewayService.removeTransmitter(this.session, this.groupId);
      SignInManager.enablePowerSave();
      logger.info("retransmit(end)");
    }
  }
  
  /**
   * Returns a resized copy of an image, or the original file when anything fails. The rotation
   * read from the file is negated and passed to ImageResizer together with the requested bounds;
   * width 800 with a blank height is passed as 800 and Integer.MAX_VALUE. On success, the original
   * file is deleted and the result, named resized plus the original name, sits in the temp
   * directory; a non-numeric width or height keeps the original.
   */
  static File resizeImage(File file, TransferRequest request)
  {
    File resultFile = file;
    String tempDir = SystemPaths.tempDir;
    try
    {
      int orientation = (int)ImageOrientation.getRotation(file);
      logger.info("Orientation:" + orientation);
      double rotation = -orientation;
      ImageType imageFormat = DeviceXmlParser.imageTypeOfFile(request.getName());
      int width = 0;
      int height = 0;
      try
      {
        if ((request.getWidth() != null) && (!request.getWidth().isEmpty())) {
          width = Integer.parseInt(request.getWidth());
        } else {
          width = Integer.MAX_VALUE;
        }
        if ((request.getHeight() != null) && (!request.getHeight().isEmpty())) {
          height = Integer.parseInt(request.getHeight());
        } else {
          height = Integer.MAX_VALUE;
        }
        resultFile = ImageResizer.resizeFile(file, width, height, imageFormat, tempDir, "resized" + file.getName(), rotation);
        file.delete();
      }
      catch (Exception e)
      {
        logger.error("Resize Param Error: " + request.getWidth() + "," + request.getHeight());
      }
    }
    catch (Exception e)
    {
      logger.error(e.getMessage(), e);
    }
    return resultFile;
  }
  
  /**
   * Thread body. A resumed transfer goes to retransmit2. Otherwise, when sessionId is set, the
   * file list is fetched and registered through fetchRequestParams; when it is null, fileList must
   * already have been set through initSession. A worker is then started at index 0 and fed one
   * request at a time after each auth key check. At the end, the batch is marked COMPLETED unless
   * it stopped, a PUT network failure was recorded or it was cancelled.
   */
  @Override
  public void run()
  {
    if (this.resumed)
    {
      retransmit2();
      return;
    }
    logger.info("ExternalStorage transmission starts");
    try
    {
      SignInManager.disablePowerSave();
      
      String result;
      // A cancel during the fetch (-800023) ends quietly; token codes stop the session as
      // TOKEN_EXPIRED and every other code as FILEOPERATION.
      if ((this.sessionId != null) && (!(result = fetchRequestParams(this.sessionId, this.userId, this.authType)).equalsIgnoreCase("OK")))
      {
        if (result.equals("-800023")) {
          return;
        }
        if ((result.equals("SSF-4000")) || (result.equals("90010")) || (result.equals("91030"))) {
          updateSessionStatus("STOPPED", "TOKEN_EXPIRED", result);
        } else {
          updateSessionStatus("STOPPED", "FILEOPERATION", result);
        }
        logger.error("performTransmit error...");
        return;
      }
      // The sent counter starts from zero for a new batch.
      this.session.setTotalBytesSent(0L);
      this.pendingFiles.clear();
      TransferWorker worker = new TransferWorker(this, 0, this.fileList.size());
      this.transmitThread = new Thread(worker);
      this.transmitThread.setName("ExTransmitThread1");
      this.transmitThread.setDaemon(true);
      this.transmitThread.start();
      
      logger.info("FileList size : " + this.fileList.size());

      for (int i = 0; i < this.fileList.size(); i++)
      {
        if (!this.transmitThread.isAlive())
        {
          logger.error("transmitThread error...");
          return;
        }
        String authResult;
        if (!(authResult = ensureAuthKey((TransferRequest)this.fileList.get(i))).equals("OK"))
        {
          this.transmitThread.interrupt();
          logger.error("performGetAuthKey error...");
          return;
        }
        this.pendingFiles.put(this.fileList.get(i));
        // An interruption of this sleep leaves the loop and is handled by the InterruptedException
        // catch below.
        while ((this.transmitThread.isAlive()) && (this.pendingFiles.size() > 0)) {
          Thread.sleep(2000L);
        }
      }
      // join waits for the worker to finish on its own; here it is not interrupted first, unlike
      // in retransmit2.
      this.transmitThread.join();
      logger.info("Transmit COMPLETED");
      try
      {
        JSONObject status;
        if ((status = this.session.getStatus(this.groupId)) == null) {
          return;
        }
        String state;
        if ((state = status.getString("status")).equals("DELETED"))
        {
          logger.error("Already Deleted Session");
          return;
        }
        status.put("totalBytesSent", status.get("totalBytes"));
        status.put("currentBytesSent", status.get("currentBytes"));
        status.put("remainingTime", 0);
        if ((!this.networkFailed) && (!state.equals("STOPPED")))
        {
          // The provider and scheme of the first request stand for the whole batch. After an
          // UploadFile batch to a known cloud provider, the upload key picks the content kind to
          // sync: photo gives Image, music Audio, video Video, doc Document and anything else an
          // empty kind.
          String provider = ((TransferRequest)this.fileList.get(0)).getProvider().toLowerCase();
          String requestCommand = ((TransferRequest)this.fileList.get(0)).getScheme();
          if ((CloudProvider.isProvider(provider)) && (requestCommand.equals("UploadFile")))
          {
            String mediaType;
            String contentKind = (mediaType = ((TransferRequest)this.fileList.get(0)).getUploadKey()).toLowerCase().equals("photo") ? "Image" : mediaType.toLowerCase().equals("music") ? "Audio" : mediaType.toLowerCase().equals("video") ? "Video" : mediaType.toLowerCase().equals("doc") ? "Document" : "";
            CloudStorageSyncManager.getInstance().syncStorage3(this.groupId, provider, contentKind, 0L);
          }
          updateSessionStatus("COMPLETED", "", "");
        }
        this.session.persist();
      }
      catch (Exception e)
      {
        logger.error(e.getMessage(), e);
      }
    }
    catch (InterruptedException e)
    {
      // An interruption or other error stops the session with -800020 unless it was cancelled, and
      // the worker is interrupted as well.
      if (!this.paused) {
        updateSessionStatus("STOPPED", "ETC", "-800020");
      }
      if (this.transmitThread != null) {
        this.transmitThread.interrupt();
      }
      logger.error(e.getMessage(), e);
    }
    catch (Exception e)
    {
      if (!this.paused) {
        updateSessionStatus("STOPPED", "ETC", "-800020");
      }
      if (this.transmitThread != null) {
        this.transmitThread.interrupt();
      }
      logger.error(e.getMessage(), e);
    }
    finally
    {
      // Runs on every exit, including the early returns after a failed list fetch or auth key
      // check.
      ExternalGatewayService.removeTransmitter(this.session, this.groupId);
      SignInManager.enablePowerSave();
      logger.info("ExternalStorage transmission ends and remove thread");
    }
  }
  
  public final void setCategory(String category)
  {
    this.category = category;
  }
  
  public final void setUseFallback(boolean useFallback)
  {
    this.useFallback = useFallback;
  }
  
  /**
   * Copies each request param into a header of the same name on the GET, replacing any earlier
   * header with that name; an empty map changes nothing.
   */
  public static void applyHeaders(HttpGet getRequest, TransferRequest request)
  {
    if (request.getParams().size() > 0)
    {
      Object[] keys = request.getParams().keySet().toArray();
      for (int i = 0; i < keys.length; i++)
      {
        String key = (String)keys[i];
        getRequest.setHeader(key, (String)request.getParams().get(key));
      }
    }
  }
  
  /**
   * Puts the request extras on the GET as client parameters; with no extras, the request keeps its
   * default parameters.
   */
  public static void applyParams(HttpGet getRequest, TransferRequest request)
  {
    if (request.getExtras().size() > 0)
    {
      BasicHttpParams requestParams = new BasicHttpParams();
      Object[] keys = request.getExtras().keySet().toArray();
      for (int i = 0; i < keys.length; i++)
      {
        String key = (String)keys[i];
        requestParams.setParameter(key, request.getExtras().get(key));
      }
      getRequest.setParams(requestParams);
    }
  }
  
  // Entry points for TransferWorker, which runs the uploads on its own thread.
  static boolean runPut(ExternalTransmitThread thread, TransferRequest request)
  {
    // The result is true only for a confirmed upload; on false, the stop reason and code are
    // already in the session status.
    return thread.performPut(request);
  }
  
  static boolean runPost(ExternalTransmitThread thread, TransferRequest request)
  {
    return thread.performPost(request);
  }
}
