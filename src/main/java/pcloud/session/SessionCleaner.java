/*
 * Stops a user's active transfers. stopAndDeleteSessions first cancels each SENDING upload
 * session: it asks the target device over HTTP to delete its matching save session, marks the
 * local session STOPPED, queues it for writing and waits for it to vanish. It then stops each
 * SENDING device-to-device session and deletes its session file. stopDownloadSessions cancels the
 * threads behind SENDING download-and-action sessions, taken from DownloadSessionManager's thread
 * registry. Errors are logged per session, so one failure does not end the loop.
 */
package pcloud.session;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.download.DownloadThread;
import pcloud.transfer.ExternalStorageDownloadThread;
import pcloud.net.http.client.ApiClient;

public class SessionCleaner {

    private static Logger log = LoggerFactory.getLogger(SessionCleaner.class);

    public static void stopAndDeleteSessions(String ownerDI) {
        JSONArray sessionArr;
        JSONObject uSession;
        String sessionID;
        String targetId;

        Object downloadSession = null;

        HttpClient httpclient = null;
        HttpDelete deleteURL;

        // Without an owner there is nothing to look up, so the method returns before touching any
        // store.
        if (ownerDI == null || ownerDI.isEmpty()) {
            return;
        }

        try {
            sessionArr = SessionManager.getFilteredSessions("SENDING", null, ownerDI);
            for (int i = 0; i < sessionArr.length(); i++) {
                if (sessionArr.getJSONObject(i).isNull("id")) {
                    continue;
                }

                try {
                    String url;

                    sessionID = sessionArr.getJSONObject(i).getString("id");

                    targetId = SessionManager.getSessionField(sessionID, "targetId", true, ownerDI);
                    // With no target device there is no remote session to delete, so this session
                    // is skipped and left untouched locally as well.
                    if (targetId == null || targetId.isEmpty()) {
                        continue;
                    }

                    // ApiClient.buildUrl resolves the target host with port 8080, and the session
                    // id is appended to the save-sessions path.
                    url = ApiClient.buildUrl(targetId, ownerDI, ":8080",
                            "/api/pCloud/transfer/save/sessions/" + sessionID);

                    log.info("URL : " + url);

                    // Ask the target to drop its save session
                    httpclient = null;
                    try {
                        try {
                            httpclient = new ApiClient();

                            deleteURL = new HttpDelete(url);
                            deleteURL.setHeader("Connection", "keep-alive");

                            HttpResponse response = httpclient.execute(deleteURL);
                            int statuscode = response.getStatusLine().getStatusCode();
                            // A non-200 answer is only logged; the local session is still stopped
                            // below.
                            if (statuscode != 200) {
                                log.error("Delete Error:" + statuscode);
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    } finally {
                        // Shutting down the connection manager in finally releases connections
                        // even when execute throws.
                        if (httpclient != null) {
                            httpclient.getConnectionManager().shutdown();
                        }
                    }

                    uSession = SessionManager.getSession(sessionID, true, ownerDI);
                    if (uSession != null) {
                        uSession.put("stopReason", "CANCEL");
                        uSession.put("stopReasonCode", "-910524");
                        uSession.put("status", "STOPPED");

                        // Queues the changed session for persisting through the same upload write
                        // queue that the progress timer uses.
                        SessionManager.queueUploadSessionWrite(sessionID, ownerDI);
                    }

                    // Wait up to four seconds for the session to be removed
                    for (int retryCount = 0; retryCount < 4; retryCount++) {
                        // Polls up to four times at one-second intervals, so the wait lasts at
                        // most about four seconds; an interrupt only ends that one sleep early.
                        uSession = SessionManager.getSession(sessionID, true, ownerDI);
                        if (uSession == null) {
                            log.info("*** Session Deleted !!!");
                            break;
                        } else {
                            try {
                                Thread.sleep(1 * 1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        try {
            // Second pass: SENDING device-to-device sessions are stopped locally with reason
            // DELETE, queued for save writing and have their session file deleted, all without any
            // remote call.
            sessionArr = SessionManager.getD2DSessions("SENDING", null, ownerDI);
            for (int i = 0; i < sessionArr.length(); i++) {
                if (sessionArr.getJSONObject(i).isNull("id")) {
                    continue;
                }

                try {
                    sessionID = sessionArr.getJSONObject(i).getString("id");
                    downloadSession = SessionManager.getSession(sessionID, false, ownerDI);

                    if (downloadSession != null) {
                        ((JSONObject) downloadSession).put("stopReason", "DELETE");
                        ((JSONObject) downloadSession).put("stopReasonCode", "-910524");
                        ((JSONObject) downloadSession).put("status", "STOPPED");

                        SessionManager.queueSaveSessionWrite(sessionID, ownerDI);
                    }

                    // File deletion has its own try, so a failure there is logged apart from the
                    // status change.
                    try {
                        SessionManager.deleteSessionFile(sessionID, false, ownerDI);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }

                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

    }

    /**
     * Returns the outcome of the last session it tried to cancel: true after a successful cancel,
     * and false after an exception. It also returns false when no SENDING download-and-action
     * session exists or the session list could not be read. For example, if session A cancels and
     * then B throws, the result is false.
     */
    public static boolean stopDownloadSessions(String userId) {
        boolean flag = false;
        JSONArray downloadSessionsArr = null;
        JSONObject thumbnailStatusResultJson = null;

        JSONObject currentSession;
        String status;
        String sessionID;
        boolean isDownloadAndAction;

        Object currentDownloadSession = null;

        try {
            thumbnailStatusResultJson = SessionManager.getDaaSessions(userId);
            if (thumbnailStatusResultJson.has("daaSessions")) {
                downloadSessionsArr = thumbnailStatusResultJson.getJSONArray("daaSessions");
                for (int i = 0; i < downloadSessionsArr.length(); i++) {
                    currentSession = downloadSessionsArr.getJSONObject(i);
                    status = currentSession.getString("status");
                    if (status.equalsIgnoreCase("SENDING")) {
                        sessionID = currentSession.get("id").toString();
                        isDownloadAndAction = false;
                        // A missing or null isDownloadAndAction flag counts as false, so such
                        // sessions are skipped.
                        if (!currentSession.isNull("isDownloadAndAction")) {
                            isDownloadAndAction = currentSession
                                    .getBoolean("isDownloadAndAction");
                            if (isDownloadAndAction == true) {
                                try {
                                    // Taking the thread out of the registry before cancelling
                                    // keeps later lookups from finding it.
                                    currentDownloadSession = DownloadSessionManager.removeDownloadThread(sessionID);
                                    if (currentDownloadSession != null) {
                                        // A DownloadThread is joined, so this call blocks until
                                        // that thread ends; an ExternalStorageDownloadThread is
                                        // only interrupted and not waited for.
                                        if (currentDownloadSession instanceof DownloadThread) {
                                            ((DownloadThread) currentDownloadSession).cancel();
                                            ((DownloadThread) currentDownloadSession).join();

                                        } else if (currentDownloadSession instanceof ExternalStorageDownloadThread) {
                                            ((ExternalStorageDownloadThread) currentDownloadSession).cancel();
                                            ((ExternalStorageDownloadThread) currentDownloadSession).interrupt();
                                        }
                                    }
                                    // Set even when no thread was registered for the id.
                                    flag = true;
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                    flag = false;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("getDownloadSession Exception : " + e.getMessage());
            flag = false;
        }
        return flag;
    }

}
