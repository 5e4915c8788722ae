/*
 * Fetches one URL with an Apache HttpClient GET and streams the body into a file in 32 KB chunks.
 * After each chunk it adds the bytes to the stored session's counters. It returns true only when
 * the response is 200 with a body that was fully copied. A non-200 response, a missing body, a
 * socket timeout, any other error, or a stop before the request all return false, and the error
 * cases record a stop status on the session. stop can be called from another thread to abort the
 * request. The finally block closes the streams and shuts down the client.
 */
package pcloud.download2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import javax.ws.rs.core.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.session.DmsSessions;

/** 
 * <p/><b>Http파일 다운로더</b>
 *
 */
public class HttpFileDownloader
{
  /** 로거 */
  private static Logger log = LoggerFactory.getLogger(HttpFileDownloader.class);
    
  /** HTTP클라이언트 */
  private DefaultHttpClient httpClient = null;
  /** 요청 */
  private HttpGet httpGet = null;
  /** 응답 */
  private HttpResponse httpResponse = null;
  /** 입력 스트림 */
  private InputStream input = null;
  /** 출력 스트림 */
  private OutputStream output = null;
  /** 엔터티 */
  private HttpEntity entity = null;

  /** 활성(취소자를 통한 중지) */
  private boolean running = true;
  /** 세션ID */
  private String sessionId = null;
  /** 그룹ID */
  private String accountId = "";

  /** 다운로드바이트 */
  private long bytesDownloaded = 0L;

  public HttpFileDownloader(String a_sessionId, String accountId) {
    sessionId = a_sessionId;
    this.accountId = accountId;
  }

  public final boolean download(String a_url, File a_file) {
    // The per-file counter is reset here because the same instance could be reused for another
    // file.
    bytesDownloaded = 0L;

    boolean ret = true;
    boolean deleteFile = false;

    try {
      BasicHttpParams params = new BasicHttpParams();
      // A 30-second socket read timeout ends in the SocketTimeoutException handler below.
      params.setIntParameter("http.socket.timeout", 30000);
      
      httpClient = new DefaultHttpClient(params);
      // Retries at most once and never retries a request that was already sent.
      httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
      httpGet = new HttpGet(a_url);

      int status_code;
      if (running) {
        httpResponse = httpClient.execute(httpGet);
        status_code = httpResponse.getStatusLine().getStatusCode();
      } else {
        // A stop before the request sends nothing, but the finally block still shuts down the
        // client.
        return false;
      }

      if (status_code == 200)
      {
        entity = httpResponse.getEntity();
        if (entity != null) {
          input = entity.getContent();
          output = new FileOutputStream(a_file);

          byte[] buffer = new byte[32768];
          int size;
          while ((size = input.read(buffer)) != -1) {
            output.write(buffer, 0, size);
            bytesDownloaded += size;
            try {
              JSONObject session = DmsSessions.getDmsSession(sessionId, accountId);

              if (session != null) {
                  // totalBytesSent grows by each chunk, while currentBytesSent is the total for
                  // this file; for example, chunks of 32768 and 1000 leave currentBytesSent at
                  // 33768. A failed session update is logged, and copying goes on.
                  long bytesSent = session.getLong("totalBytesSent") + size;
  
                  session.put("currentBytesSent", bytesDownloaded);
                  session.put("totalBytesSent", bytesSent);
                  
                  DmsSessions.enqueueDmsSave(sessionId, accountId);
              }
            }
            catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
          }

          EntityUtils.consume(entity);
        }
        else {
          // No body means failure with no session update; the finally block still releases the
          // resources.
          return false;
        }
      }
      else {
        log.error("Response:" + status_code);
        ret = false;
        // fromStatusCode returns null for codes the enum lacks, and then stopReasonCode is not
        // set. A 404 gives "404 Not Found".
        Response.Status s = Response.Status.fromStatusCode(status_code);
        try {
          JSONObject session = DmsSessions.getDmsSession(sessionId, accountId);
          if (session != null) {
            session.put("status", "STOPPED");
            session.put("stopReason", "NETWORK");
            if (s != null) {
              session.put("stopReasonCode", s.getStatusCode() + " " + s.getReasonPhrase());
            }
            DmsSessions.enqueueDmsSave(sessionId, accountId);
          }
        }
        catch (Exception ex) {
          log.error(ex.getMessage(), ex);
        }
      }
    }
    catch (SocketTimeoutException ex) {
      // A timeout is recorded as a network stop. The partial file is kept.
      ret = false;
      log.error(ex.getMessage(), ex);
      try {
        JSONObject session = DmsSessions.getDmsSession(sessionId, accountId);
        if (session != null) {
          session.put("status", "STOPPED");
          session.put("stopReason", "NETWORK");
          session.put("stopReasonCode", "-708333");

          DmsSessions.enqueueDmsSave(sessionId, accountId);
        }
      }
      catch (Exception ex1) {
        log.error(ex1.getMessage(), ex1);
      }
    }
    catch (Exception ex) {
      // This handler also catches the failure caused by stop aborting the request. The partial
      // file is deleted only when the session is gone or its stopReason is CANCEL. If stopReason
      // is missing, get throws, the error is logged, and the file is kept.
      ret = false;
      try {
        JSONObject session = DmsSessions.getDmsSession(sessionId, accountId);
        if (session == null) {
          deleteFile = true;
        } else { 
          String stopReason = session.get("stopReason").toString();
          if (stopReason.equals("CANCEL")) deleteFile = true;
        }
      }
      catch (Exception ex1) {
        log.error(ex1.getMessage(), ex1);
      }
      log.error(ex.getMessage(), ex);
    }
    finally {
      try { 
        if (input != null) input.close();
      }
      catch (IOException ex2) {
        log.error(ex2.getMessage(), ex2);
      }
      
      try { 
        if (output != null) output.close();
      }
      catch (IOException ex2)
      {
        log.error(ex2.getMessage(), ex2);
      }

      // Shutting down the connection manager also releases the connection after an abort or an
      // early return.
      if (httpClient != null) httpClient.getConnectionManager().shutdown();

      if(deleteFile==true) a_file.delete();
    }

    return ret;
  }
      
  /** 
   * <b>다운로드 중지</b>
   */
  public final void stop()
  {
    log.info("stopDownload(start)");
    // The flag only blocks a request that has not started. A request already running is ended by
    // abort, which makes the pending read throw.
    running = false;

    if(httpGet!=null){httpGet.abort();}

    log.info("stopDownload(end)");
  }
}
