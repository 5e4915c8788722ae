/*
 * Changes fields of a user's session held in SessionManager and queues the session for writing
 * through queueUploadSessionWrite. Both methods look the session up with the true flag, do nothing
 * when it is absent, and log any exception instead of passing it on.
 */
package pcloud.session;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SessionStatusUpdater {

    private static Logger log = LoggerFactory.getLogger(LoggerFactory.class);

    /**
     * Sets status, stopReason and stopReasonCode together, so one queued write carries all three.
     */
    public static void updateSessionStatus(String sessionId, String status, String stopReason, String stopCode,
            boolean isUpload, String uid) {

        JSONObject sessionObject;
        try {
            sessionObject = SessionManager.getSession(sessionId, true, uid);
            if (sessionObject != null) {
                sessionObject.put("status", status);
                sessionObject.put("stopReason", stopReason);
                sessionObject.put("stopReasonCode", stopCode);
                SessionManager.queueUploadSessionWrite(sessionId, uid);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public static void setDeleteStatus(String sessionId, String deleteStatus, boolean isUpload, String uid) {
        JSONObject sessionObject;
        try {
            sessionObject = SessionManager.getSession(sessionId, true, uid);
            if (sessionObject != null) {
                sessionObject.put("deleteStatus", deleteStatus);
                SessionManager.queueUploadSessionWrite(sessionId, uid);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

}
