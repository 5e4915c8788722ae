/*
 * Keeps the current user's transfer history in a transmission table through TransmissionLogDao.
 * recordSession turns a session JSON object into a row and inserts or updates it, listSessions
 * reads one sorted page back as JSON, and the two delete methods remove rows by status or by
 * session id. Each method keys rows by the user id SignInManager returns at call time. Each
 * fetches the DAO singleton and skips the database work when it is null.
 */
package pcloud.transfer.log;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.dao.GenericDao;
import pcloud.dao.TypedMap;
import pcloud.dao.TransmissionLogDao;
import pcloud.device.DeviceInfo;
import pcloud.signin.SignInManager;

/**
 * 전송 목록
 */
public class TransferSessionLog {

    private static Logger log = LoggerFactory.getLogger(TransferSessionLog.class);

    /*-------------------------------------------------------------
     * [Transmission Table] 현재 세션 정보 변경
     *-------------------------------------------------------------*/
    public static void recordSession(String sessionId, JSONObject updateObj) {

        // Stays empty unless the object has no files entry, so only those session objects can
        // carry a status into the row.
        String status = "";
        TypedMap row = null;

        if (updateObj == null) {
            return;    // 불완전 정보 session : init/stopped 상태가 status 정보가 있는 것은 동기화 session이다.
        }

        // A missing or null files entry selects the status-bearing branch that fills the full row;
        // objects with a files list only contribute a FileName.
        boolean isSync = updateObj.isNull("files");
        if (isSync) {
            status = updateObj.getString("status");
            // Only INIT, STOPPED, DELETED, COMPLETED and CANCELED are recorded; any other status,
            // such as SENDING, returns without touching the table.
            if (!("INIT".equals(status) || "STOPPED".equals(status)
                    || "DELETED".equals(status)  || "COMPLETED".equals(status) || "CANCELED".equals(status))) {
                return;
            }
            // String.valueOf accepts the role whether it is stored as a number or as text, so 0
            // and "0" are both skipped.
            String role = String.valueOf(updateObj.get("role"));
            if ("0".equals(role)) {
                log.info(" session 3box");
                return;
            }
        }

        // 전송 session의 DELETED 상태값은 CANCELED 로 변환하여 저장한다.
        if ("DELETED".equals(status)) {
            status = "CANCELED";
        }

        row = new TypedMap();

        String userId = SignInManager.getCurrentUserId();
        row.putValue("UserId", userId);
        row.putValue("SessionId", sessionId);

        String lastFileName = "";
        if (!isSync) {
            // 0. total 파일 갯수
            JSONArray filesArray = updateObj.optJSONArray("files");
            int fileCount = filesArray.length();

            // 1. 첫 번째 파일 경로의 마지막 부분을 파일명으로 저장한다.
            StringBuffer fileName = new StringBuffer();
            // Doubled separators are collapsed first, then the path is split on the separator
            // quoted as a literal, since a backslash separator would otherwise act as a regex
            // escape. Example with "/": "/data//docs/a.txt" becomes "/data/docs/a.txt" and the
            // last part, "a.txt", is kept. An empty files array makes getString(0) throw.
            String file = filesArray.getString(0).replace(File.separator + File.separator, File.separator);
            String[] fileParts = file.split(java.util.regex.Pattern.quote(File.separator));
            fileName.append(fileParts[fileParts.length - 1]).append(",");
            // The buffer always ends with the appended comma, which the substring strips, leaving
            // just the last path part.
            if (fileName.length() > 0) {
                lastFileName = fileName.substring(0, fileName.length() - 1);
            }

            row.putValue("FileName", lastFileName);
        } else {
            // The pending file name is recorded once and then set to the text NULL in the caller's
            // object, so a later call on the same object does not record it again; NULL itself is
            // never stored as a name.
            if (!updateObj.isNull("pendingTransferFile")) {
                lastFileName = updateObj.getString("pendingTransferFile");
                if (!lastFileName.equals("NULL"))
                    row.putValue("FileName", lastFileName);
                updateObj.put("pendingTransferFile", "NULL");
            }

            row.putValue("Status", status);
            row.putValue("NoOfTotalFiles", updateObj.getInt("noOfTotalFiles"));

            // A completed session reports all files as sent; for example, with noOfTotalFiles 5
            // and indexOfFile 4, COMPLETED stores 5 and any other status stores 4.
            if (!"COMPLETED".equals(status)) {
                row.putValue("NoOfFilesSent", String.valueOf(updateObj.get("indexOfFile")));
            } else {
                row.putValue("NoOfFilesSent", String.valueOf(updateObj.get("noOfTotalFiles")));
            }

            row.putValue("TotalBytesSent", String.valueOf(updateObj.get("totalBytesSent")));
            row.putValue("TotalBytes", String.valueOf(updateObj.get("totalBytes")));
            row.putValue("CurrentTab", updateObj.getString("currentTab"));

            row.putValue("SourceId", updateObj.getString("sourceId"));
            row.putValue("TargetId", updateObj.getString("targetId"));
            row.putValue("ControllerId", updateObj.getString("controllerId"));

            // A stop reason code of NULL is blanked in the caller's object before being copied, so
            // the row stores an empty string instead.
            String stopReason = updateObj.getString( "stopReasonCode" );
            if( stopReason != null && "NULL".equals( stopReason ) ) {
                updateObj.put( "stopReasonCode", "" );
            }

            row.putValue("StopReason", updateObj.getString("stopReasonCode"));
            // Epoch milliseconds; listSessions reads this column back with Long.parseLong.
            row.putValue("Date", System.currentTimeMillis());

            // The display names are read by position: controller at index 0, source at 1 and
            // target at 2, each an object holding the matching key.
            JSONArray displayNameArray = updateObj.getJSONArray("displayName");
            JSONObject nameObj = displayNameArray.getJSONObject(0);
            row.putValue("ControllerName", nameObj.getString("controllerName"));
            nameObj = displayNameArray.getJSONObject(1);
            row.putValue("SourceName", nameObj.getString("sourceName"));
            nameObj = displayNameArray.getJSONObject(2);
            row.putValue("TargetName", nameObj.getString("targetName"));

            row.putValue("Role", String.valueOf(updateObj.get("role")));
            row.put("TransferType", updateObj.getString("transferType"));

            // Skipped counts are optional in the session object and default to 0.
            row.put("NoOfSkippedFiles", updateObj.isNull("noOfSkippedFiles") ? 0 : updateObj.getInt("noOfSkippedFiles"));
            row.put("SkippedBytes", updateObj.isNull("skippedBytes") ? 0 : updateObj.getLong("skippedBytes"));
        }

        TransmissionLogDao logDao = TransmissionLogDao.getInstance();
        if (logDao != null) {
            // An existing row is updated unless its stored Status is COMPLETED, which freezes
            // finished rows; with no row a new one is inserted. Only the insert result is kept, so
            // the logged count is 0 on the update path.
            TypedMap savedRow = logDao.selectTransmission(userId, sessionId);
            int rtnCnt = 0;
            if (savedRow != null) {
                Object keys[] = savedRow.keyArray();
                if (keys.length > 0) {
                    // 기존 table 에 filename 값이 없을 경우 업데이트 filename으로 저장
                    if (!"".equals(updateObj.optString("currentFile")) && savedRow.getString("FileName").length() <= 1) {
                        row.putString("FileName", updateObj.optString("currentFile"));
                    }
                    if (!"COMPLETED".equals(savedRow.getString("Status"))) {
                        logDao.updateTransmission(row);
                    }
                }
            } else {
                rtnCnt = logDao.insertTransmission(row);
            }
            log.info("+ affectedRowCount:" + rtnCnt);
        } else {
            log.error("logDao==null");
        }

    }

    /*-------------------------------------------------------------
     * transmission 목록 조회
     *-------------------------------------------------------------*/
    public static JSONObject listSessions(String jObjStr, String direction, int curPage) {

        JSONObject jObj = new JSONObject();
        JSONArray transmissions = new JSONArray();
        TypedMap row = null;
        boolean isFirstpage = false;
        boolean isLastpage = false;

        String userId = SignInManager.getCurrentUserId();
        String deviceGUID = DeviceInfo.getComputerName();

        TransmissionLogDao logDao;

        // An unrecognised or null sort key keeps Date with isDesc false; OLD and the ASC_ keys set
        // isDesc true, the DESC_ keys set it false, and the flag goes unchanged to
        // selectTransmissionList.
        String orderField = "Date";

        boolean isDesc = false;

        if ("OLD".equals(jObjStr)) {
            orderField = "Date";
            isDesc = true;
        } else if ("ASC_STATUS".equals(jObjStr)) {
            orderField = "Status";
            isDesc = true;
        } else if ("DESC_STATUS".equals(jObjStr)) {
            orderField = "Status";
            isDesc = false;
        } else if ("ASC_SIZE".equals(jObjStr)) {
            orderField = "TotalBytes";
            isDesc = true;
        } else if ("DESC_SIZE".equals(jObjStr)) {
            orderField = "TotalBytes";
            isDesc = false;
        } else if ("ASC_FROMTO".equals(jObjStr)) {
            orderField = "FromTo";
            isDesc = true;
        } else if ("DESC_FROMTO".equals(jObjStr)) {
            orderField = "FromTo";
            isDesc = false;
        }

        logDao = TransmissionLogDao.getInstance();
        // Without a DAO the result is an empty object, with no transmission, totalCount or page
        // flag keys.
        if (logDao == null) {
            return jObj;
        }

        // 전송 세션 총계 count (실패 포함)
        int totalCnt = logDao.selectTransmissionCount(userId);

        List<TypedMap> rows = logDao.selectTransmissionList(userId, deviceGUID, orderField, isDesc, direction, curPage);

        if (rows != null) {

            for (TypedMap r : rows) {
                // Numeric columns come back as decimals and are narrowed to int or long; Date is
                // stored as text and parsed, so a non-numeric value throws NumberFormatException.
                int noOfTotalFiles = r.getDecimal("NoOfTotalFiles").intValue();
                int noOfFilesSent = r.getDecimal("NoOfFilesSent").intValue();
                long totalBytesSent = r.getDecimal("TotalBytesSent").longValue();
                long totalBytes = r.getDecimal("TotalBytes").longValue();
                long date = Long.parseLong(r.getString("Date"));
                int role = r.getDecimal("Role").intValue();
                int skippedFileCount = r.getDecimal("NoOfSkippedFiles").intValue();
                long skippedBytes = r.getDecimal("SkippedBytes").longValue();
                log.debug("transmission : ", r);

                JSONObject childObj = new JSONObject();

                childObj.put("id", r.getString("SessionId"));
                childObj.put("noOfTotalFiles", noOfTotalFiles);
                childObj.put("noOfFilesSent", noOfFilesSent);
                childObj.put("totalBytesSent", totalBytesSent);
                childObj.put("totalBytes", totalBytes);
                childObj.put("currentTab", r.getString("CurrentTab"));

                childObj.put("sourceId", r.getString("SourceId"));
                childObj.put("targetId", r.getString("TargetId"));
                childObj.put("controllerId", r.getString("ControllerId"));

                childObj.put("status", r.getString("Status"));
                childObj.put("stopReason", r.getString("StopReason"));
                childObj.put("fileName", r.getString("FileName"));
                childObj.put("date", date);

                childObj.put("controllerName", r.getString("ControllerName"));
                childObj.put("sourceName", r.getString("SourceName"));
                childObj.put("targetName", r.getString("TargetName"));
                childObj.put("role", role);

                childObj.put("noOfSkippedFiles", skippedFileCount);
                childObj.put("skippedBytes", skippedBytes);

                transmissions.put(childObj);
            }
        }

        // The page flags stay false when the query returns no list.
        if (rows != null) {
            isFirstpage = GenericDao.isPageStart(direction, null, curPage, rows, totalCnt);
            isLastpage = GenericDao.isPageEnd(direction, null, curPage, rows, totalCnt);
        }

        jObj.put("transmission", transmissions);
        jObj.put("totalCount", totalCnt);
        jObj.put("isFirstpage", isFirstpage);
        jObj.put("isLastpage", isLastpage);

        return jObj;
    }

    /*-------------------------------------------------------------
     * 전체 전송 session 목록 삭제
     *-------------------------------------------------------------*/
    public static int deleteSessions(String status) {
        int rtnCnt = 0;
        String userId = SignInManager.getCurrentUserId();
        // An empty status is sent to the DAO as ALL; null is passed through unchanged.
        if ("".equals(status)) {
            status = "ALL";
        }

        TransmissionLogDao dao = TransmissionLogDao.getInstance();
        if (dao == null) {
            // Returns 0 without deleting anything when no DAO is available.
            return 0;
        }
        rtnCnt = dao.deleteTransmissionByUserId(userId, status);
        log.info(" delete rtnCnt :" + rtnCnt);
        return rtnCnt;
    }

    /*-------------------------------------------------------------
     * 다중 전송 session 목록 삭제
     *-------------------------------------------------------------*/
    public static int deleteSessionIds(JSONArray sessions) {

        int rtnCnt = 0;
        String userId = SignInManager.getCurrentUserId();
        TypedMap row = null;

        // Each id is deleted with its own call and the affected counts are summed; an id whose DAO
        // lookup returns null adds nothing.
        for (int i = 0, cnt = sessions.length(); i < cnt; i++) {
            row = new TypedMap();
            row.putString("UserId", userId);
            row.putString("SessionId", sessions.getString(i));

            TransmissionLogDao dao = TransmissionLogDao.getInstance();
            if (dao != null) {
                rtnCnt += dao.deleteTransmission(row);
            }
        }
        log.info(" delete rtnCnt :" + rtnCnt);

        return rtnCnt;
    }


}
