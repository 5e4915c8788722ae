/*
 * Downloads a batch of remote files on its own thread and mirrors its progress into a stored
 * session object, queueing each change with DmsSessions.enqueueDmsSave. The constructor either
 * builds a new batch from pod info or resumes an existing session at its saved file index. run
 * fetches each file into a temp file through HttpFileDownloader, cleans the file name, and hands
 * the file to LocalFileManager to move into the account's save folder. abortDownload2 can cancel
 * from another thread by clearing the running flag and stopping the current downloader. A static
 * map holds threads by session id, and run removes its own entry when it finishes.
 */
package pcloud.download2;

import java.io.File;
import java.util.HashMap;

import link.util.system.MimeTypes;
import link.util.system.SystemPaths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.files.LocalFileManager;
import pcloud.session.DmsSessions;
import pcloud.signin.SignInManager;
import pcloud.sync2.SharePlayLibraryManager;

/** 
 * <p/><b>추가 다운로드 스레드</b>
 */
public class DownloadThread extends Thread
{
  /** 로거 */
  private static Logger log = LoggerFactory.getLogger(DownloadThread.class);
  
  /** 그룹ID */
  private String accountId = "";

  /** 기기UDN */
  private String deviceUdn = null;
  /** 분류 탭타입 */
  private String tabType = null;
  /** 대상파일목록 */
  private JSONArray fileList = null;
  /** 세션ID */
  private String sessionId = null;
  /** 저장소식별자 */
  private String destination = null;

  /** 전체바이트 */
  private long totalBytes = 0L;
  /** 전체파일수 */
  private long totalFiles = 0L;

  /** 다운로드객체 */
  private HttpFileDownloader downloader = null;

  /** 활성(취소자를 통한 중지) */
  private boolean running = true;

  /** 시작번호 */
  private int startIndex = 0;
  /** 바이트발송 */
  private long bytesSent = 0L;
  
  /** 스레드보관소 */
  private static HashMap sessions = new HashMap();
  
  /**
   * A later register with the same session id replaces the thread stored under that id.
   */
  public static void register(String sessionId, DownloadThread thread) {
    sessions.put(sessionId, thread);
  }
  
  /**
   * Returns the removed thread, or null if none was stored under this id.
   */
  public static DownloadThread unregister(String sessionId) {
    return (DownloadThread)sessions.remove(sessionId);
  }

  /**
   * When a_isStart is false, the batch comes from a_podInfo's "items". When it is true, the state
   * is loaded from the stored session and file session, so the download resumes at "indexOfFile".
   */
  public DownloadThread(JSONObject a_podInfo, String a_sessionId, boolean a_isStart, String accountId) {
    this.accountId = accountId;
    if (!a_isStart) {
      this.sessionId = a_sessionId;
      deviceUdn = a_podInfo.getString("udn");
      tabType = a_podInfo.getString("type");
      fileList = a_podInfo.getJSONArray("items");
      totalFiles = (long)fileList.length();
      destination = SignInManager.getSaveFolder(tabType, accountId);

      // totalBytes is the sum of each item's "size"; for example, sizes 100 and 250 give
      // totalBytes 350 and totalFiles 2.
      for (int i = 0; i < fileList.length(); i++) {
        JSONObject fileInfo = fileList.getJSONObject(i);
        totalBytes += fileInfo.getLong("size");
      }

      JSONObject session = DmsSessions.getDmsSession(a_sessionId, accountId);
      if (session != null) {
        session.put("totalBytes", totalBytes);
        session.put("noOfTotalFiles", totalFiles);
        
        DmsSessions.enqueueDmsSave(a_sessionId, accountId);
      }
    }
    else {
      JSONObject session = DmsSessions.getDmsSession(a_sessionId, accountId);
      JSONObject fileInfo = DmsSessions.getDmsFileSession(a_sessionId, accountId);
      if ((session != null) && (fileInfo != null)) {
        this.sessionId = a_sessionId;
        deviceUdn = session.getString("sourceId");
        tabType = session.getString("currentTab");
        fileList = fileInfo.getJSONArray("files");
        totalFiles = fileList.length();
        startIndex = session.getInt("indexOfFile");
        destination = SignInManager.getSaveFolder(tabType, accountId);
        totalBytes = session.getLong("totalBytes");

        // Progress is rebuilt only from files before startIndex. With sizes 100, 250 and 400 and
        // startIndex 2, bytesSent is 350, and the file at index 2 restarts from zero.
        for (int i = 0; i < startIndex; i++) {
          JSONObject fileInfo1 = fileList.getJSONObject(i);
          bytesSent += fileInfo1.getLong("size");
        }
        session.put("totalBytesSent", bytesSent);
      }
      else {
        log.error("DmsDownloadThread - can't find a session for the " + a_sessionId);
      }
      // The save is queued even when the session lookup failed.
      DmsSessions.enqueueDmsSave(a_sessionId, accountId);
    }
  }

  @Override
  public void run() {
    try {
      // Returning here still runs the finally block, which unregisters this thread and schedules
      // the sync.
      JSONObject session = DmsSessions.getDmsSession(sessionId, accountId);
      if (session == null) {
        log.error("Session is null");
        return; 
      }
      session.put("totalBytes", totalBytes);
      session.put("noOfTotalFiles", totalFiles);
      session.put("status", "SENDING");

      DmsSessions.enqueueDmsSave(sessionId, accountId);
      for (int i = startIndex; i < fileList.length(); i++) {
        JSONObject fileInfo = fileList.getJSONObject(i);
        File tempDir = new File(SystemPaths.tempPath);
        if (!tempDir.exists()) {
          tempDir.mkdirs();
        }
        // The temp name hashes the device UDN, the title and the current time, so repeated
        // attempts for the same title get different temp files.
        String tempFileUri = String.format("%s:%s:%s", new Object[] { deviceUdn, fileInfo.get("title"), Long.valueOf(System.currentTimeMillis()) });
        File tempFile = new File(tempDir, sconnect.io.File.MD5(tempFileUri));
        
        if (session != null) {
          // indexOfFile is stored before the download starts, so a resume restarts at this file.
          session.put("indexOfFile", i);
          session.put("currentBytes", fileInfo.getLong("size"));
          session.put("currentBytesSent", 0);
          session.put("tempFile", tempFile.getAbsolutePath());
          session.put("currentFile", fileInfo.get("fileName"));

          DmsSessions.enqueueDmsSave(sessionId, accountId);
        }

        // Cancellation is checked after progress is recorded and before a new downloader is
        // created. A download already in progress is stopped by abortDownload2 itself.
        if (!running) {
          return;
        }

        // A new downloader is created for each file and kept in the field, so abortDownload2 can
        // stop the one that is running.
        downloader = new HttpFileDownloader(sessionId, accountId);
        boolean b = downloader.download(fileInfo.getString("uri"), tempFile);

        if (b) {
          //액션:파일이동
          String filePath = tempFile.getAbsolutePath();
          String fileName = fileInfo.get("title").toString();
          String mimeType = fileInfo.getString("mimeType");
          // Separators are replaced first and then leading dots are removed; for example, "../a/b"
          // becomes ".._a_b" and then "_a_b".
          fileName = stripLeadingDots(replaceSeparators(fileName));
          
          //확장자(mimetype에서 확장자 지정시)
          String ext = MimeTypes.getExtension(mimeType);
          if(ext != null) {
            // The comparison ignores case. If ext is "mp3", "song" becomes "song.mp3", while
            // "Song.MP3" is left unchanged.
            if(!fileName.toLowerCase().endsWith("."+ext.toLowerCase())) {
              fileName = String.format("%s.%s", fileName, ext);
            }
          }
          LocalFileManager.getInstance().startMoveFile(filePath, destination, fileName);
        }
        else {
          if (session != null) {
            String status = session.getString("status");
            // An existing STOPPED or DELETED status is kept, so a cancel, or a stop reason the
            // downloader already recorded, is not overwritten.
            if (!status.equals("STOPPED") && !status.equals("DELETED")) {
              session.put("status", "STOPPED");
              session.put("stopReason", "NETWORK");
              session.put("stopReasonCode", "-708333");

              DmsSessions.enqueueDmsSave(sessionId, accountId);
            }
          }
          // The remaining files are not attempted, and the session stays stopped, so it can be
          // resumed from indexOfFile.
          return;
        }
      }

      // COMPLETED is reached only when every file from startIndex onward has downloaded. Exiting
      // through the running check skips this step.
      if (session != null) {
        session.put("status", "COMPLETED");
        DmsSessions.enqueueDmsSave(sessionId, accountId);
      }
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
      try {
        JSONObject session = DmsSessions.getDmsSession(sessionId, accountId);
        if (session != null) {
          String status = session.getString("status");
          // Any other exception marks the session STOPPED with reason ETC, unless it is already
          // stopped or deleted. A failure in this handling is ignored.
          if (!status.equals("STOPPED") && !status.equals("DELETED")) {
            session.put("status", "STOPPED");
            session.put("stopReason", "ETC");
            session.put("stopReasonCode", "-708331");

            DmsSessions.enqueueDmsSave(sessionId, accountId);
          }
        }
      }
      catch (Exception e1) {}
    }
    finally {
      // This runs on every exit path: normal end, early return or exception.
      unregister(sessionId);
      
      SharePlayLibraryManager manager = null;
      try {
        // A failure to get the manager is logged, and no sync is scheduled.
        manager = SharePlayLibraryManager.getInstance(accountId);
      }
      catch(Exception ex) { log.error(ex.getMessage(), ex); }
      if(manager != null) {
        manager.scheduleSync(2000L);
      }
    }
  }

  /** 
   * <b>추가 다운로드 중지</b>
   */
  public final void abortDownload2() {
    // The flag is set first, so the loop in run returns at its next check even if the session
    // update fails.
    running = false;

    try {
      JSONObject session = DmsSessions.getDmsSession(sessionId, accountId);
      if (session != null) {
        // The CANCEL reason is what HttpFileDownloader checks to delete a partial temp file. The
        // DELETED status also stops run from replacing this state with STOPPED.
        session.put("status", "DELETED");
        session.put("stopReason", "CANCEL");
        session.put("stopReasonCode", "-708331");

        DmsSessions.enqueueDmsSave(sessionId, accountId);
      }
    } catch (Exception ex) {
        log.error(ex.getMessage(), ex);
    }

    // Aborts the in-flight HTTP request, so the blocked read fails and download returns false.
    if (downloader != null) downloader.stop();

    log.info("abortDownload(end)");
  }

  private static String replaceSeparators(String a_fileTitle)
  {
    // Turns both '/' and '\' into '_', so a title cannot add path levels to the file name.
    return a_fileTitle.replace('/', '_').replace('\\', '_');
  }

  private static String stripLeadingDots(String a_fileTitle)
  {
    String ret = a_fileTitle;
    if (a_fileTitle.startsWith("."))
    {
      // Removes leading dots one at a time by recursion; "..x" becomes "x", and "..." becomes "".
      ret = stripLeadingDots(a_fileTitle.substring(1));
    }
    return ret;
  }
}
