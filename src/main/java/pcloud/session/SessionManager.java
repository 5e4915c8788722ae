/*
 * Keeps transfer session records as JSON objects in several singleton stores, each fetched per
 * store key, and answers create, update, lookup, delete and listing requests against them.
 * `selectSessionMap` picks one of three stores from the upload and session-file flags. The listing
 * methods instead walk the upload-list, save, download, external, download-list and DMS stores
 * directly, filtering by status and controller id. After most writes the stored object is passed
 * to `TransferSessionLog.recordSession`. Writes that go through the queue methods are handed to
 * two `SessionQueue` writers on daemon threads, and a timer runs `SessionProgressTimer` every
 * `flushIntervalMs`; all of these start when the class is first loaded.
 */
package pcloud.session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.system.SystemPaths;
import pcloud.transfer.log.TransferSessionLog;

/**
 * All members are static and work on shared stores. `createSessionId`, `createSession`,
 * `storeFileList`, `updateTransferStats`, `deleteSessionFile` and `sessionExists` are synchronized
 * on the class object. The lookup and listing methods are not synchronized.
 */
public class SessionManager {

    static Logger logger = LoggerFactory.getLogger(SessionManager.class);

    /**
     * Prepended to every id made by `createSessionId`. It stays in effect until
     * `setSessionIdPrefix` is called again.
     */
    private static String sessionIdPrefix = "";

    /**
     * Set SessionId prefix
     */
    public static void setSessionIdPrefix(String prefix) {
        // Later ids use the new prefix. Ids already created keep the prefix they were built with.
        sessionIdPrefix = prefix;
    }

    /**
     * Create sessionId
     */
    public static synchronized String createSessionId() {
        // The id is the prefix, a hyphen and the current wall-clock milliseconds. For example,
        // prefix "node" at 123456 ms gives "node-123456".
        String sessionId = sessionIdPrefix + '-' + System.currentTimeMillis();
        logger.debug("D2D session created : " + sessionId);
        return sessionId;
    }

    /**
     * Put session stats to map
     *
     * @param role 0:SENDER, 1:RECEIVER, 2:SAVE
     */
    public static synchronized boolean createSession(String sessionId,
            String controllerId,
            String sourceId,
            String targetId,
            String controllerName,
            String sourceName,
            String targetName,
            int role,
            String currentTab,
            String skipRule,
            String storeKey, int noOfSkippedFiles,
            long skippedBytes, int noOfTotalFiles, 
            String baseTarget, String trgPostfix, String dlgAge) {
        // Roles 0 and 1 go to the upload-list store and role 2 to the save store. Any other role
        // returns false before a session object is built.
        SessionStore map = null;
        switch (role) {
        case 0:
        case 1:
            map = selectSessionMap(true, false, storeKey);
            break;
        case 2:
            map = selectSessionMap(false, false, storeKey);
            break;
        default:
            return false;
        }

        // A sender (role 0) starts as "NULL", and receivers and save sessions start as "INIT".
        // `getInitSessions` and `getSendingSessions` match on these exact values.
        String status = "INIT";
        if (role == 0) {
            status = "NULL";
        }

        // save sessions start with an empty temp file name
        String tempFile = null;
        if (role == 2) {
            tempFile = "";
        }

        // The builder chain fills every field from the arguments and fixes the transfer type to
        // "D2D". If it throws a `JSONException`, the error is only logged and `session` stays
        // null.
        JSONObject session = null;
        try {
            SessionBuilder builder = new SessionBuilder();
            session = builder.setId(sessionId)
                    .setControllerId(controllerId)
                    .setSourceId(sourceId)
                    .setTargetId(targetId)
                    .setNames(controllerName, sourceName, targetName)
                    .setRole(role)
                    .setStatus(status)
                    .setCurrentTab(currentTab)
                    .setTransferType("D2D")
                    .setDeleteAfterUpload(skipRule)
                    .setDeleteStatus(dlgAge)
                    .setSkipped(noOfSkippedFiles, skippedBytes)
                    .setTotalFiles(noOfTotalFiles)
                    .setBaseTargetPath(baseTarget)
                    .setPostfix(trgPostfix)
                    .setTempFile(tempFile).build().toJson();
        } catch (JSONException ex) {
            logger.error(ex.getMessage(), ex);
        }

        // `selectSessionMap` returns whatever the store's `getInstance` gives for this key; a null
        // store makes the call report failure.
        if (null == map) {
            return false;
        }

        // The object is stored under the caller's session id. `createSessionId` is the usual
        // source of that id.
        map.putSession(sessionId, session);

        // A failure while recording the session is logged and not rethrown. The method still
        // returns true once the store write is done.
        try {
            TransferSessionLog.recordSession(sessionId, session);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return true;
    }

    /**
     * Three cases. Upload without the session-file flag gives the upload-list store, which holds
     * session records. Upload with the flag gives the upload-session store, which holds file
     * lists. Non-upload gives the save store, and `isSessionFile` is then ignored.
     */
    private static SessionStore selectSessionMap(boolean isUpload, boolean isSessionFile, String storeKey) {
        SessionStore map;
        if (isUpload) {
            if (!isSessionFile) {
                map = UploadListStore.getInstance(storeKey);
            } else {
                map = UploadSessionStore.getInstance(storeKey);
            }
        } else {
            map = SaveSessionStore.getInstance(storeKey);
        }
        return map;
    }

    /**
     * Put sender file list to map
     */
    public static synchronized boolean storeFileList(String sessionId, List fileList, int originMap, String storeKey) {

        for (String filePath : (List<String>) fileList) {
            filePath = filePath.replace(File.separator + File.separator,
                    File.separator);
        }

        // File lists go to the upload-session store, not to the upload-list store where
        // `createSession` put the session record.
        SessionStore map = selectSessionMap(true, true, storeKey);

        // The stored value has the shape {"files": [...]}, with the caller's list as given.
        JSONObject session = new JSONObject();

        try {

            session.put("files", fileList);
        } catch (JSONException ex) {
            logger.error(ex.getMessage(), ex);
        }

        if (null == map) {
            return false;
        }

        // Uses the same session id as the session record, so the two stores can be matched by id.
        map.putSession(sessionId, session);

        // Reads the entry back from the store, so the logged and recorded object is the one the
        // store holds.
        JSONObject obj = (JSONObject) map.get(sessionId);
        logger.info(" map.get(sessionId) " + obj);
        try {
            TransferSessionLog.recordSession(sessionId, obj);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return true;
    }

    /**
     * Stores the file list the same way as `storeFileList`, then writes the three counters onto
     * the entry read back from the upload-session store. Returns false if the store is null or the
     * counters cannot be written.
     */
    public static synchronized boolean updateTransferStats(String sessionId,
            List fileList,
            int originMap,
            String storeKey,
            int noOfTotalFiles,
            int noOfSkippedFiles,
            long skippedBytes) {

        for (String filePath : (List<String>) fileList) {
            filePath = filePath.replace(File.separator + File.separator,
                    File.separator);
        }

        // The same store and value shape as in `storeFileList`.
        SessionStore map = selectSessionMap(true, true, storeKey);

        JSONObject session = new JSONObject();

        try {

            session.put("files", fileList);
        } catch (JSONException ex) {
            logger.error(ex.getMessage(), ex);
        }

        if (null == map) {
            return false;
        }

        map.putSession(sessionId, session);

        // Session들이 이미 만들어져 있기 때문에. 여기서 값을 update해 줄 필요가 있다.
        JSONObject obj = (JSONObject) map.get(sessionId);
        try {
            // Each old value is removed and then put again with the new number. If the store
            // returns no object, the resulting `NullPointerException` is caught below and the
            // method returns false without recording anything.
            obj.remove("noOfTotalFiles");
            obj.remove("noOfSkippedFiles");
            obj.remove("skippedBytes");

            obj.put("noOfTotalFiles", noOfTotalFiles);
            obj.put("noOfSkippedFiles", noOfSkippedFiles);
            obj.put("skippedBytes", skippedBytes);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }

        logger.info(" map.get(sessionId) " + obj);

        try {
            TransferSessionLog.recordSession(sessionId, obj);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Looks up the session record in the upload-list store when `isUpload` is true, otherwise in
     * the save store. Returns null when the id is absent.
     */
    public static JSONObject getSession(String sessionId, boolean isUpload, String storeKey) {

        SessionStore map = selectSessionMap(isUpload, false, storeKey);

        JSONObject rtn = (JSONObject) map.get(sessionId);
        return rtn;
    }

    /**
     * Uses the static `saveAll` of the upload-list or save store class and hands its map back as
     * it is. No store key is involved.
     */
    public static HashMap getSessionMap(boolean isUpload) {

        HashMap map;
        if (isUpload) {
            map = UploadListStore.saveAll();
        } else {
            map = SaveSessionStore.saveAll();
        }
        return map;
    }

    /**
     * Uses the same store choice as `getSession`, so a true result means `getSession` with the
     * same arguments finds an entry.
     */
    public static boolean hasSession(String sessionId, boolean isUpload, String storeKey) {

        SessionStore map = selectSessionMap(isUpload, false, storeKey);

        return map.containsKey(sessionId);
    }

    /**
     * Puts every entry of the download-list store, unfiltered, into one array under "daaSessions".
     */
    public static JSONObject getDaaSessions(String storeKey) {

        JSONObject sessions = new JSONObject();
        JSONArray array = new JSONArray();

        DownloadListStore map = DownloadListStore.getInstance(storeKey);
        // The order of the array is the iteration order of the store's entry set.
        for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
            JSONObject session = entry.getValue();
            array.put(session);
        }
        sessions.put("daaSessions", array);
        return sessions;
    }

    /**
     * Returns the save session and updates its sent byte count from the resume or temp file.
     */
    public static JSONObject getResumableSession(String sessionId,
            String isResume,
            String useTemp,
            String storeKey) throws IOException {
        // Only the save store is consulted; a missing id returns null before any file is touched.
        // `isResume` and `useTemp` must not be null, because they are compared with
        // `equalsIgnoreCase` on the left side.
        SessionStore map = selectSessionMap(false, false, storeKey);

        JSONObject session = (JSONObject) map.get(sessionId);
        if (null == session) {
            return null;
        }

        // When neither flag is "TRUE" (any case), the session is returned without changes.
        if (isResume.equalsIgnoreCase("TRUE") || useTemp.equalsIgnoreCase("TRUE")) {
            // The lock file's name is computed from the string "resume_" + sessionId + ".res" by
            // the MD5 helper, and the file sits in the system temp directory. The same name is
            // used as the target of the move below.
            String lockFile = sconnect.io.File.MD5("resume_" + sessionId + ".res");
            File targetLockFile = new File(SystemPaths.tempDir, lockFile);
            // An existing lock file takes priority: its length becomes "currentBytesSent". For
            // example, a lock file of 4096 bytes sets currentBytesSent to 4096.
            if (targetLockFile.exists()) {
                session.put("currentBytesSent", targetLockFile.length());
            } else if (session.has("tempFile") && useTemp.equalsIgnoreCase("TRUE")) {
                // This branch is reached only when there is no lock file, the session has a
                // "tempFile" key and `useTemp` is "TRUE". It also needs an "interTempFile" entry
                // before anything is read.
                if (session.has("interTempFile")) {
                    String targetTempFile = session.getString("interTempFile");
                    File file = new File(SystemPaths.tempDir, targetTempFile);
                    if (file.exists()) {
                        session.put("currentBytesSent", file.length());
                        // Moving the intermediate file onto the lock file's name means a later
                        // call finds the lock file and takes the first branch. An `IOException`
                        // from the move propagates to the caller.
                        FileUtils.moveFile(file, targetLockFile);
                    }
                }
            } else {
                // Reached when a flag was "TRUE" but there is no lock file and the temp-file
                // branch does not apply. The session is returned without queueing a write.
                return session;
            }
            // The write is queued after either of the first two branches, even when no
            // intermediate file was found and nothing changed.
            queueSaveSessionWrite(sessionId, storeKey);
        }
        return session;
    }

    /**
     * Reads from the upload-session store, the one that holds the {"files": [...]} entries written
     * by `storeFileList` and `updateTransferStats`.
     */
    public static JSONObject getSessionFromStore(String sessionId, boolean isUpload, String storeKey) {
        SessionStore map = selectSessionMap(true, true, storeKey);

        JSONObject session = (JSONObject) map.get(sessionId);
        return session;
    }

    /**
     * Returns true if session status is passed in
     */
    public static boolean hasSessionStatus(String sessionId, String status, boolean isUpload, String storeKey) {
        // Store choice is the same as in `getSession`; an absent session gives false.
        SessionStore map = selectSessionMap(isUpload, false, storeKey);

        JSONObject session = (JSONObject) map.get(sessionId);
        if (null == session) {
            return false;
        }

        // The comparison ignores case. In org.json, `getString` throws a `JSONException` when the
        // session has no "status" key.
        return status.equalsIgnoreCase(session.getString("status"));
    }

    /**
     * Returns null when the session is absent. Otherwise it returns either a display name or the
     * string form of a top-level field.
     */
    public static String getSessionField(String sessionId, String field, boolean isUpload, String storeKey) {
        SessionStore map = selectSessionMap(isUpload, false, storeKey);

        JSONObject session = (JSONObject) map.get(sessionId);

        if (null == session) {
            return null;
        } else {

            // The three name fields match case-insensitively and map to indices 0, 1 and 2 of the
            // "displayName" array; any other field leaves the index at -1.
            int index = -1;
            if (field.equalsIgnoreCase("controllerName")) {
                index = 0;
            } else if (field.equalsIgnoreCase("sourceName")) {
                index = 1;
            } else if (field.equalsIgnoreCase("targetName")) {
                index = 2;
            }

            if (index != -1) {
                // Each element of "displayName" is an object keyed by the field name itself. For
                // example, "sourceName" reads displayName[1].getString("sourceName").
                JSONArray desplayNames = session.getJSONArray("displayName");
                JSONObject controllerName = desplayNames.getJSONObject(index);
                return controllerName.getString(field);
            }
        }
        // Non-name fields are turned into text with `String.valueOf`, so a numeric noOfTotalFiles
        // of 5 comes back as "5". `get` throws a `JSONException` when the key is missing.
        return String.valueOf(session.get(field));
    }

    /**
     * Removes the session record from the upload-list or save store. For uploads it also removes
     * the file-list entry from the upload-session store.
     */
    public static synchronized boolean deleteSessionFile(String sessionId, boolean isUpload, String storeKey) {

        boolean rtn = true;
        
        SessionStore map = selectSessionMap(isUpload, false, storeKey);
        // A null result from `removeSession` counts as a failed removal and clears `rtn`.
        rtn &= (map.removeSession(sessionId) != null);

        // Save sessions keep no separate file-list entry, so only uploads need the second removal.
        if ( isUpload ) {
            map = selectSessionMap(isUpload, true, storeKey);
            rtn &= (map.removeSession(sessionId) != null);
        }
        
        // A missing entry in either store produces only this log line.
        if (false == rtn) {
            logger.error("** Fail to deleteSessionFile. SSID:" + sessionId);
        }
        rtn = true;

        return rtn;
    }

    public static synchronized boolean sessionExists(String sessionId, boolean isUpload, String storeKey) {

        // The check is made in the upload-session store, where the file lists are kept.
        SessionStore map = selectSessionMap(true, true, storeKey);
        if (map.containsKey(sessionId)) {
            return true;
        }    
        
        return false;
    }

    /**
     * Builds three arrays: "d2dSessions" from the upload-list, save and download stores,
     * "d2sSessions" from the external and download-list stores, and "dmsSessions" from the DMS
     * store. Which stores are read, and how they are filtered, depends on which of status and
     * controllerId are non-empty.
     */
    public static JSONObject listSessions(String status, String controllerId, String storeKey) {
        JSONObject sessions = new JSONObject();
        JSONArray d2dArray = new JSONArray();
        JSONArray d2sArray = new JSONArray();
        JSONArray dmsArray = new JSONArray();

        // A null and an empty string both count as "no filter", so there are four cases: neither
        // filter, both, status only, and controllerId only.
        if (((status == null || status.isEmpty()) && (controllerId == null || controllerId.isEmpty()))) {
            UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                JSONObject session = entry.getValue();
                d2dArray.put(session);
            }

            SaveSessionStore dtsMap = SaveSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtsMap.entrySet()) {
                JSONObject session = entry.getValue();
                d2dArray.put(session);
            }

            DownloadSessionStore dtmMap = DownloadSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtmMap.entrySet()) {
                JSONObject session = entry.getValue();
                d2dArray.put(session);
            }

            // An external session is skipped if its status is exactly "DELETED" or its stopReason
            // is exactly "PAUSE". The match is case-sensitive, unlike the filters elsewhere.
            ExternalSessionStore dsMap = ExternalSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dsMap.entrySet()) {
                JSONObject session = entry.getValue();
                // If status is not "DELETED" and the session has no "stopReason", `getString`
                // throws. The empty catch then lets the session fall through and be added.
                try {
                    if (session.getString("status").equals("DELETED") 
                        || session.getString("stopReason").equals("PAUSE")) {
                        continue;
                    }
                } catch (Exception e) {
                }
                d2sArray.put(session);
            }

            // The download-list store is read only in this branch, when no filter is given.
            DownloadListStore dsScan = DownloadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dsScan.entrySet()) {
                JSONObject session = entry.getValue();
                d2sArray.put(session);
            }
        } else if ((status != null && !status.isEmpty()) && (controllerId != null && !controllerId.isEmpty())) {
            // With both filters, a session must match status and controllerId, each ignoring case.
            // Every store read here calls `getString` on both keys, so a session missing either
            // key throws.
            UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("status").equalsIgnoreCase(status)
                        && session.getString("controllerId")
                                .equalsIgnoreCase(controllerId)) {
                    d2dArray.put(session);
                }
            }

            SaveSessionStore dtsMap = SaveSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtsMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("status").equalsIgnoreCase(status)
                        && session.getString("controllerId")
                                .equalsIgnoreCase(controllerId)) {
                    d2dArray.put(session);
                }
            }

            DownloadSessionStore dtmMap = DownloadSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtmMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("status").equalsIgnoreCase(status)
                        && session.getString("controllerId")
                                .equalsIgnoreCase(controllerId)) {
                    d2dArray.put(session);
                }
            }

            ExternalSessionStore dsMap = ExternalSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dsMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("status").equalsIgnoreCase(status)
                        && session.getString("controllerId")
                                .equalsIgnoreCase(controllerId)) {
                    try {
                        if (session.getString("status").equals("DELETED") 
                            || session.getString("stopReason").equals("PAUSE")) {
                            continue;
                        }
                    } catch (Exception e) {
                    }
                    d2sArray.put(session);
                }
            }
        } else if (status != null && !status.isEmpty()) {
            // This check is always true here, because the case with both filters was handled by
            // the previous branch.
            if (controllerId == null || controllerId.isEmpty()) {
                UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
                for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                    JSONObject session = entry.getValue();
                    if (session.getString("status").equalsIgnoreCase(status)) {
                        d2dArray.put(session);
                    }
                }

                SaveSessionStore dtsMap = SaveSessionStore.getInstance(storeKey);
                for (Map.Entry<String, JSONObject> entry : dtsMap.entrySet()) {
                    JSONObject session = entry.getValue();
                    if (session.getString("status").equalsIgnoreCase(status)) {
                        d2dArray.put(session);
                    }
                }

                DownloadSessionStore dtmMap = DownloadSessionStore.getInstance(storeKey);
                for (Map.Entry<String, JSONObject> entry : dtmMap.entrySet()) {
                    JSONObject session = entry.getValue();
                    if (session.getString("status").equalsIgnoreCase(status)) {
                        d2dArray.put(session);
                    }
                }

                ExternalSessionStore dsMap = ExternalSessionStore.getInstance(storeKey);
                for (Map.Entry<String, JSONObject> entry : dsMap.entrySet()) {
                    JSONObject session = entry.getValue();
                    if (session.getString("status").equalsIgnoreCase(status)) {
                        try {
                            if (session.getString("status").equals("DELETED") 
                                || session.getString("stopReason").equals("PAUSE")) {
                                continue;
                            }
                        } catch (Exception e) {
                        }
                        d2sArray.put(session);
                    }
                }
            }
        } else {
            // Only controllerId is set in this branch. The upload-list, download and external
            // stores are filtered on it; the save store is not read.
            UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("controllerId").equalsIgnoreCase(controllerId)) {
                    d2dArray.put(session);
                }
            }

            DownloadSessionStore dtmMap = DownloadSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtmMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("controllerId").equalsIgnoreCase(controllerId)) {
                    d2dArray.put(session);
                }
            }

            ExternalSessionStore dsMap = ExternalSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dsMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("controllerId").equalsIgnoreCase(controllerId)) {
                    try {
                        if (session.getString("status").equals("DELETED") 
                            || session.getString("stopReason").equals("PAUSE")) {
                            continue;
                        }
                    } catch (Exception e) {
                    }
                    d2sArray.put(session);
                }
            }
        }

        sessions.put("d2dSessions", d2dArray);
        sessions.put("d2sSessions", d2sArray);

        // DMS sessions are filtered by status alone, and `controllerId` has no effect on them.
        if (status != null && !status.isEmpty()) {
            DmsSessionStore dmsMap = DmsSessionStore.getInstance(storeKey);
            for (JSONObject session : dmsMap.values()) {
                if (session.getString("status").equalsIgnoreCase(status)) {
                    dmsArray.put(session);
                }
            }
        } else {
            DmsSessionStore dmsMap = DmsSessionStore.getInstance(storeKey);
            for (JSONObject session : dmsMap.values()) {
                dmsArray.put(session);
            }
        }

        sessions.put("dmsSessions", dmsArray);

        return sessions;
    }

    /**
     * Gathers the same sessions as `listSessions` into one array and tags each with "type" ("D2D",
     * "D2S" or "DMS"), then orders it by `order`. `order` must not be null.
     */
    public static JSONObject listSortedSessions(String status, String controllerId, String storeKey, String order) {
        JSONObject sessions = new JSONObject();
        JSONArray sessionsArray = new JSONArray();

        if (((status == null || status.isEmpty()) && (controllerId == null || controllerId.isEmpty()))) {
            UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                JSONObject session = entry.getValue();
                // In org.json, `put` returns the object it was called on. So the "type" tag is
                // written onto the session object taken from the store, and that same object is
                // added to the array.
                sessionsArray.put(session.put("type", "D2D"));
            }

            SaveSessionStore dtsMap = SaveSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtsMap.entrySet()) {
                JSONObject session = entry.getValue();
                sessionsArray.put(session.put("type", "D2D"));
            }

            DownloadSessionStore dtmMap = DownloadSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtmMap.entrySet()) {
                JSONObject session = entry.getValue();
                sessionsArray.put(session.put("type", "D2D"));
            }

            ExternalSessionStore dsMap = ExternalSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dsMap.entrySet()) {
                JSONObject session = entry.getValue();
                try {
                    if (session.getString("status").equals("DELETED") 
                        || session.getString("stopReason").equals("PAUSE")) {
                        continue;
                    }
                } catch (Exception e) {
                }
                sessionsArray.put(session.put("type", "D2S"));
            }

            DownloadListStore dsScan = DownloadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dsScan.entrySet()) {
                JSONObject session = entry.getValue();
                sessionsArray.put(session.put("type", "D2S"));
            }
        } else if ((status != null && !status.isEmpty()) && (controllerId != null && !controllerId.isEmpty())) {
            UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("status").equalsIgnoreCase(status)
                        && session.getString("controllerId")
                                .equalsIgnoreCase(controllerId)) {
                    sessionsArray.put(session.put("type", "D2D"));
                }
            }

            SaveSessionStore dtsMap = SaveSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtsMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("status").equalsIgnoreCase(status)
                        && session.getString("controllerId")
                                .equalsIgnoreCase(controllerId)) {
                    sessionsArray.put(session.put("type", "D2D"));
                }
            }

            DownloadSessionStore dtmMap = DownloadSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtmMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("status").equalsIgnoreCase(status)
                        && session.getString("controllerId")
                                .equalsIgnoreCase(controllerId)) {
                    sessionsArray.put(session.put("type", "D2D"));
                }
            }

            ExternalSessionStore dsMap = ExternalSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dsMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("status").equalsIgnoreCase(status)
                        && session.getString("controllerId")
                                .equalsIgnoreCase(controllerId)) {
                    try {
                        if (session.getString("status").equals("DELETED") 
                            || session.getString("stopReason").equals("PAUSE")) {
                            continue;
                        }
                    } catch (Exception e) {
                    }
                    sessionsArray.put(session.put("type", "D2S"));
                }
            }
        } else if (status != null && !status.isEmpty()) {
            if (controllerId == null || controllerId.isEmpty()) {
                UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
                for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                    JSONObject session = entry.getValue();
                    if (session.getString("status").equalsIgnoreCase(status)) {
                        sessionsArray.put(session.put("type", "D2D"));
                    }
                }

                SaveSessionStore dtsMap = SaveSessionStore.getInstance(storeKey);
                for (Map.Entry<String, JSONObject> entry : dtsMap.entrySet()) {
                    JSONObject session = entry.getValue();
                    if (session.getString("status").equalsIgnoreCase(status)) {
                        sessionsArray.put(session.put("type", "D2D"));
                    }
                }

                DownloadSessionStore dtmMap = DownloadSessionStore.getInstance(storeKey);
                for (Map.Entry<String, JSONObject> entry : dtmMap.entrySet()) {
                    JSONObject session = entry.getValue();
                    if (session.getString("status").equalsIgnoreCase(status)) {
                        sessionsArray.put(session.put("type", "D2D"));
                    }
                }

                ExternalSessionStore dsMap = ExternalSessionStore.getInstance(storeKey);
                for (Map.Entry<String, JSONObject> entry : dsMap.entrySet()) {
                    JSONObject session = entry.getValue();
                    if (session.getString("status").equalsIgnoreCase(status)) {
                        try {
                            if (session.getString("status").equals("DELETED") 
                                || session.getString("stopReason").equals("PAUSE")) {
                                continue;
                            }
                        } catch (Exception e) {
                        }
                        sessionsArray.put(session.put("type", "D2S"));
                    }
                }
            }
        } else {
            UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("controllerId").equalsIgnoreCase(controllerId)) {
                    sessionsArray.put(session.put("type", "D2D"));
                }
            }

            DownloadSessionStore dtmMap = DownloadSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtmMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("controllerId").equalsIgnoreCase(controllerId)) {
                    sessionsArray.put(session.put("type", "D2D"));
                }
            }

            ExternalSessionStore dsMap = ExternalSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dsMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("controllerId").equalsIgnoreCase(controllerId)) {
                    try {
                        if (session.getString("status").equals("DELETED") 
                            || session.getString("stopReason").equals("PAUSE")) {
                            continue;
                        }
                    } catch (Exception e) {
                    }
                    sessionsArray.put(session.put("type", "D2S"));
                }
            }
        }

        if (status != null && !status.isEmpty()) {
            DmsSessionStore dmsMap = DmsSessionStore.getInstance(storeKey);
            for (JSONObject session : dmsMap.values()) {
                if (session.getString("status").equalsIgnoreCase(status)) {
                    sessionsArray.put(session.put("type", "DMS"));
                }
            }
        } else {
            DmsSessionStore dmsMap = DmsSessionStore.getInstance(storeKey);
            for (JSONObject session : dmsMap.values()) {
                sessionsArray.put(session.put("type", "DMS"));
            }
        }

        // The array is copied into a list so that `Collections.sort` and `Collections.reverse` can
        // reorder it.
        List<JSONObject> jsonList = new ArrayList<JSONObject>();
        for (int i = 0; i < sessionsArray.length(); i++) {
            jsonList.add(sessionsArray.getJSONObject(i));
        }

        // Ordered first with `SessionCreationComparator`. "OLD" keeps that order; every other
        // value of `order` reverses it.
        Collections.sort(jsonList, new SessionCreationComparator());
        if (!order.equals("OLD")) {
            Collections.reverse(jsonList);
        }

        // Any order other than "OLD" or "RECENT" is sorted again with `SessionOrderComparator`.
        // Because `Collections.sort` is stable, sessions that compare equal keep the reversed
        // creation order from the step before.
        if (!order.equals("OLD") && !order.equals("RECENT")) {
            Collections.sort(jsonList, new SessionOrderComparator(order));
            // Only "DESC_SIZE" and "DESC_FROMTO" are reversed after the second sort; other order
            // names keep the comparator's own order.
            if (order.equals("DESC_SIZE") || order.equals("DESC_FROMTO")) {
                Collections.reverse(jsonList);
            }
        }

        // The array is rebuilt from the list so the response follows the sorted order.
        sessionsArray = new JSONArray();
        for (int i = 0; i < jsonList.size(); i++) {
            sessionsArray.put(jsonList.get(i));
        }

        sessions.put("sessions", sessionsArray);
        return sessions;
    }

    /**
     * Collects role-0 sessions that are still waiting to start, from the upload-list, save and
     * external stores, into one array.
     */
    public static JSONArray getInitSessions(String storeKey) {
        JSONArray initArray = new JSONArray();

        UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
        for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
            JSONObject session = entry.getValue();
            // `&&` binds tighter than `||`, so the test reads: role is 0 and (status is INIT, or
            // status is NULL and controllerId differs from targetId). For example, a role-0 NULL
            // session with controllerId "A" and targetId "A" is left out, but an INIT one with the
            // same ids is included.
            if (session.getInt("role") == 0
                    && (session.getString("status")
                            .equalsIgnoreCase("INIT")
                            || (session.getString("status")
                                    .equalsIgnoreCase("NULL"))
                            && !session.getString("controllerId").equalsIgnoreCase(session
                                    .getString("targetId")))) {
                initArray.put(session);
            }
        }

        // In the save and external stores, only INIT matches; NULL sessions are not collected from
        // them.
        SaveSessionStore dtsMap = SaveSessionStore.getInstance(storeKey);
        for (Map.Entry<String, JSONObject> entry : dtsMap.entrySet()) {
            JSONObject session = entry.getValue();
            if (session.getString("status")
                    .equalsIgnoreCase("INIT")
                    && (session.getInt("role") == 0)) {
                initArray.put(session);
            }
        }

        ExternalSessionStore scm = ExternalSessionStore.getInstance(storeKey);
        for (Map.Entry<String, JSONObject> entry : scm.entrySet()) {
            JSONObject session = entry.getValue();
            if (session.getString("status")
                    .equalsIgnoreCase("INIT")
                    && (session.getInt("role") == 0)) {
                initArray.put(session);
            }
        }

        return initArray;
    }

    /**
     * Returns just the "id" values of upload-list sessions, using the same four filter cases as
     * `listSessions`.
     */
    public static JSONArray getSessionIds(String status, String controllerId, String storeKey) {
        JSONArray sessionIds = new JSONArray();

        // When no filter is given, every upload-list session's id is returned.
        if (((status == null || status.isEmpty()) && (controllerId == null || controllerId.isEmpty()))) {
            UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                JSONObject session = entry.getValue();
                sessionIds.put(session.getString("id"));
            }
        } else if ((status != null && !status.isEmpty()) && (controllerId != null && !controllerId.isEmpty())) {
            UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("status").equalsIgnoreCase(status)
                        && session.getString("controllerId")
                                .equalsIgnoreCase(controllerId)) {
                    sessionIds.put(session.getString("id"));
                }
            }
        } else if (status != null && !status.isEmpty()) {
            if (controllerId == null || controllerId.isEmpty()) {
                UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
                for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                    JSONObject session = entry.getValue();
                    if (session.getString("status").equalsIgnoreCase(status)) {
                        sessionIds.put(session.getString("id"));
                    }
                }
            }
        } else {
            UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("controllerId").equalsIgnoreCase(controllerId)) {
                    sessionIds.put(session.getString("id"));
                }
            }
        }

        return sessionIds;
    }

    /**
     * Returns the whole upload-list session objects, under the same four filter cases as
     * `getSessionIds`.
     */
    public static JSONArray getFilteredSessions(String status, String controllerId, String storeKey) {
        JSONArray filteredSessions = new JSONArray();

        if (((status == null || status.isEmpty()) && (controllerId == null || controllerId.isEmpty()))) {
            UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                JSONObject session = entry.getValue();
                filteredSessions.put(session);
            }
        } else if ((status != null && !status.isEmpty()) && (controllerId != null && !controllerId.isEmpty())) {
            UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("status").equalsIgnoreCase(status)
                        && session.getString("controllerId")
                                .equalsIgnoreCase(controllerId)) {
                    filteredSessions.put(session);
                }
            }
        } else if (status != null && !status.isEmpty()) {
            if (controllerId == null || controllerId.isEmpty()) {
                UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
                for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                    JSONObject session = entry.getValue();
                    if (session.getString("status").equalsIgnoreCase(status)) {
                        filteredSessions.put(session);
                    }
                }
            }
        } else {
            UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("controllerId").equalsIgnoreCase(controllerId)) {
                    filteredSessions.put(session);
                }
            }
        }

        return filteredSessions;
    }

    /**
     * The same four filter cases, applied to the save store instead of the upload-list store.
     */
    public static JSONArray getD2DSessions(String status, String controllerId, String storeKey) {
        JSONArray filteredSessions = new JSONArray();

        if (((status == null || status.isEmpty()) && (controllerId == null || controllerId.isEmpty()))) {
            SaveSessionStore dtsMap = SaveSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtsMap.entrySet()) {
                JSONObject session = entry.getValue();
                filteredSessions.put(session);
            }
        } else if ((status != null && !status.isEmpty()) && (controllerId != null && !controllerId.isEmpty())) {
            SaveSessionStore dtsMap = SaveSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtsMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("status").equalsIgnoreCase(status)
                        && session.getString("controllerId")
                                .equalsIgnoreCase(controllerId)) {
                    filteredSessions.put(session);
                }
            }
        } else if (status != null && !status.isEmpty()) {
            if (controllerId == null || controllerId.isEmpty()) {
                SaveSessionStore dtsMap = SaveSessionStore.getInstance(storeKey);
                for (Map.Entry<String, JSONObject> entry : dtsMap.entrySet()) {
                    JSONObject session = entry.getValue();
                    if (session.getString("status").equalsIgnoreCase(status)) {
                        filteredSessions.put(session);
                    }
                }
            }
        } else {
            SaveSessionStore dtsMap = SaveSessionStore.getInstance(storeKey);
            for (Map.Entry<String, JSONObject> entry : dtsMap.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.getString("controllerId").equalsIgnoreCase(controllerId)) {
                    filteredSessions.put(session);
                }
            }
        }

        return filteredSessions;
    }

    /**
     * Collects sessions that count as sending: upload-list sessions by role and status, and
     * download sessions with role 1 and status SENDING.
     */
    public static JSONArray getSendingSessions(String storeKey) {
        JSONArray filteredSessions = new JSONArray();

        UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
        for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
            JSONObject session = entry.getValue();
            // A sender (role 0) matches on SENDING or on NULL, the starting status `createSession`
            // gives senders.
            if (session.getInt("role") == 0
                    && (session.getString("status").equalsIgnoreCase("SENDING")
                            || session.getString("status").equalsIgnoreCase("NULL"))) {
                filteredSessions.put(session);
            }
            // Receivers (role 1) match only on SENDING. A session has one role, so it can pass at
            // most one of the two tests and is added at most once.
            if (session.getInt("role") == 1
                    && (session.getString("status").equalsIgnoreCase("SENDING"))) {
                filteredSessions.put(session);
            }
        }

        // Written with an explicit iterator, but nothing is removed; it filters like the loops
        // above.
        DownloadSessionStore dtmMap = DownloadSessionStore.getInstance(storeKey);
        Iterator<Map.Entry<String, JSONObject>> itr = dtmMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, JSONObject> entry = itr.next();
            JSONObject session = entry.getValue();
            if (session.getString("status").equalsIgnoreCase("SENDING")
                    && (session.getInt("role") == 1)) {
                filteredSessions.put(session);
            }
        }

        return filteredSessions;
    }

    /**
     * Asks the chosen store to save this session, then records the entry the store now holds. A
     * failure while recording is logged and not rethrown.
     */
    public static void refreshSession(String sessionId, boolean isUpload, String storeKey) {
        SessionStore map = selectSessionMap(isUpload, false, storeKey);

        map.saveSession(sessionId);

        JSONObject obj = (JSONObject) map.get(sessionId);
        logger.debug(" map.get(sessionId) " + obj);
        try {
            TransferSessionLog.recordSession(sessionId, obj);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Counts sessions whose status is SENDING, ignoring case, across the upload-list, save,
     * download, external, download-list and DMS stores.
     */
    public static int countTransmitSessions(String storeKey) {
        int NumOfSessions = 0;
        JSONArray dtdArray = new JSONArray();
        JSONArray dtsArray = new JSONArray();
        JSONArray dmsArray = new JSONArray();
        String targetStatus = "SENDING";

        logger.info(" getNumOfAllTransmitSessions() start!!");
        UploadListStore dtdMap = UploadListStore.getInstance(storeKey);
        for (Map.Entry<String, JSONObject> entry : dtdMap.entrySet()) {
            JSONObject session = entry.getValue();
            if (session.getString("status").equalsIgnoreCase(targetStatus)) {
                dtdArray.put(session);
            }
        }
        // `NumOfSessions` is added to only after the third, fifth and sixth stores, so these
        // earlier log lines show the running total from before those points.
        logger.info(" dtdArray.length() => " + dtdArray.length());
        logger.info(" NumOfSessions => " + NumOfSessions);

        SaveSessionStore dtsMap = SaveSessionStore.getInstance(storeKey);
        for (Map.Entry<String, JSONObject> entry : dtsMap.entrySet()) {
            JSONObject session = entry.getValue();
            if (session.getString("status").equalsIgnoreCase(targetStatus)) {
                dtdArray.put(session);
            }
        }
        logger.info(" dtdArray.length() => " + dtdArray.length());
        logger.info(" NumOfSessions => " + NumOfSessions);

        DownloadSessionStore dtmMap = DownloadSessionStore.getInstance(storeKey);
        for (Map.Entry<String, JSONObject> entry : dtmMap.entrySet()) {
            JSONObject session = entry.getValue();
            if (session.getString("status").equalsIgnoreCase(targetStatus)) {
                dtdArray.put(session);
            }
        }
        // The first three stores share `dtdArray`. For example, 2, 1 and 0 sending sessions in
        // them add 3 here.
        NumOfSessions += dtdArray.length();
        logger.info(" dtdArray.length() => " + dtdArray.length());
        logger.info(" NumOfSessions => " + NumOfSessions);

        ExternalSessionStore dsMap = ExternalSessionStore.getInstance(storeKey);
        for (Map.Entry<String, JSONObject> entry : dsMap.entrySet()) {
            JSONObject session = entry.getValue();
            if (session.getString("status").equalsIgnoreCase(targetStatus)) {
                dtsArray.put(session);
            }
        }
        logger.info(" dtsArray.length() => " + dtsArray.length());
        logger.info(" NumOfSessions => " + NumOfSessions);

        DownloadListStore dsScan = DownloadListStore.getInstance(storeKey);
        for (Map.Entry<String, JSONObject> entry : dsScan.entrySet()) {
            JSONObject session = entry.getValue();
            if (session.getString("status").equalsIgnoreCase(targetStatus)) {
                dtsArray.put(session);
            }
        }
        // The external and download-list stores share `dtsArray`, so their count is added in one
        // step.
        NumOfSessions += dtsArray.length();
        logger.info(" dtsArray.length() => " + dtsArray.length());
        logger.info(" NumOfSessions => " + NumOfSessions);

        DmsSessionStore dmsMap = DmsSessionStore.getInstance(storeKey);
        for (JSONObject session : dmsMap.values()) {
            if (session.getString("status").equalsIgnoreCase(targetStatus)) {
                dmsArray.put(session);
            }
        }
        // DMS sessions are counted last; the return value is the sum of the three array lengths.
        NumOfSessions += dmsArray.length();
        logger.info(" dmsArray.length() => " + dmsArray.length());
        logger.info(" NumOfSessions => " + NumOfSessions);

        return NumOfSessions;
    }

    // Background writers that persist session files, each run on its own daemon thread
    private static SessionQueue uploadWriter = new SessionQueue(TransferMode.D2D_UPLOAD);
    /**
     * Save-session writes go to their own queue, separate from upload writes, and each queue is
     * run by its own thread started below.
     */
    private static SessionQueue saveWriter = new SessionQueue(TransferMode.D2D_SAVE);

    /**
     * Passes the id and store key to the upload writer. Any exception from `enqueue` is logged and
     * not passed to the caller.
     */
    public static void queueUploadSessionWrite(String sessionId, String storeKey) {

        try {
            uploadWriter.enqueue(sessionId, storeKey);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * `getResumableSession` uses this after it changes "currentBytesSent". Failures are logged and
     * not passed to the caller.
     */
    public static void queueSaveSessionWrite(String sessionId, String storeKey) {

        try {
            saveWriter.enqueue(sessionId, storeKey);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The period, in milliseconds, between runs of the progress timer scheduled in the static
     * block.
     */
    private static long flushIntervalMs = 2000;
    /**
     * Created with `new Timer()`, so its thread is not a daemon, unlike the two writer threads.
     */
    private static Timer timer = new Timer();

    static {
        // Static initializers run in textual order, and the writer and timer fields are declared
        // above this block. That order is what makes them non-null when the threads and the timer
        // start here.
        Thread upload = new Thread(uploadWriter);
        upload.setName("UploadSessionFileWriteThread");
        // As daemon threads, the writers do not keep the JVM running on their own.
        upload.setDaemon(true);
        upload.start();

        Thread save = new Thread(saveWriter);
        save.setName("SaveSessionFileWriteThread");
        save.setDaemon(true);
        save.start();

        // A delay of 0 runs `SessionProgressTimer` right away. After that, `Timer.schedule` runs
        // it again `flushIntervalMs` after each run began, with fixed delay.
        timer.schedule(new SessionProgressTimer(), 0, flushIntervalMs);
    }
}
