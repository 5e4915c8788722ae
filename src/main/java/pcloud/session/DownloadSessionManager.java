/*
 * Static registry and helpers for download sessions: session metadata lives per user in
 * DownloadListStore, file lists in DownloadSessionFile, and running download threads and URL-to-id
 * mappings in two shared maps. A caller creates an id, builds the session with
 * createDownloadSession, attaches its files with addFileList, and later removes it from both
 * stores with removeSession. The thread map and the URL map are each guarded by locking on the map
 * itself, while the session-changing methods lock on the class.
 */
package pcloud.session;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sconnect.io.File;

public class DownloadSessionManager {

    private static final Logger log = LoggerFactory.getLogger(DownloadSessionManager.class);

    private static DownloadSessionManager instance = null;

    public synchronized static DownloadSessionManager getInstance() {
        if (instance == null) {
            instance = new DownloadSessionManager();
        }
        return instance;
    }

    private static void logDebug(String msg) {
        log.debug(msg);
    }

    private static void logError(String msg, Throwable t) {
        log.error(msg, t);
    }

    /**
     * Maps session id to the thread object running it; SessionCleaner removes entries here to
     * cancel downloads.
     */
    private static final HashMap downloadThreads = new HashMap();

    public static void addDownloadThread(String sId, Object thread) {
        synchronized (downloadThreads) {
            logDebug("Add Download Thread:" + sId);
            downloadThreads.put(sId, thread);
        }
    }

    /**
     * Returns null when no thread was registered for the id, because HashMap.get yields null for a
     * missing key.
     */
    public static Object removeDownloadThread(String sId) {
        Object thread = "";
        synchronized (downloadThreads) {
            logDebug("Remove Download Thread:" + sId);
            thread = downloadThreads.get(sId);
            downloadThreads.remove(sId);
        }
        return thread;
    }

    /**
     * Maps a caller-chosen key to a session id; all access within this class locks on the map.
     */
    public static final HashMap urlMap = new HashMap();

    public static void putUrlMapping(String key, String id) {
        synchronized (urlMap) {
            urlMap.put(key, id);
        }
    }

    /**
     * Returns null for an unknown key, since remove gives null when nothing was mapped.
     */
    public static String removeUrlMapping(String key) {
        String sId = "";
        synchronized (urlMap) {
            sId = (String) urlMap.remove(key);
        }
        return sId;
    }

    /**
     * Linear scan of the user's list store that returns the first session whose contentUrl equals
     * the argument, or null if none does; a session lacking contentUrl makes getString throw
     * JSONException.
     */
    public static JSONObject findSessionByContentUrl(String contentUrl, String uid) {

        JSONObject session;
        final Collection sessions = DownloadListStore.getInstance(uid).values();

        for (Iterator iterator = sessions.iterator(); iterator.hasNext(); ) {
            session = (JSONObject) iterator.next();
            String contUrl = session.getString("contentUrl");
            if (contUrl.equals(contentUrl))
                return session;
        }
        return null;
    }

    public synchronized static String createDownloadSessionId() {
        // The id is the prefix plus the current time in milliseconds, for example DAA-123456.
        final String sessionId = "DAA-" + System.currentTimeMillis();
        logDebug("Download session created : " + sessionId);
        return sessionId;
    }

    public synchronized static boolean createDownloadSession(String sessionID, String controllerId, String sourceId, String targetId, String controllerName, String sourceName, String targetName, int role, String currentTab, String uid) {
        JSONObject session = null;

        try {
            // New sessions start with an empty contentUrl, so findSessionByContentUrl cannot match
            // them until that field is changed.
            session = new SessionBuilder().setId(sessionID).setSourceId(sourceId).setTargetId(targetId)
                    .setControllerId(controllerId).setCurrentTab(currentTab).setRole(role)
                    .setNames(controllerName, sourceName, targetName).setContentUrl("").build().toJson();
        } catch (Exception e) {
            logError(e.getMessage(), e);
            return false;
        }


        DownloadListStore.getInstance(uid).putSession(sessionID, session);
        return true;
    }

    public static JSONObject getSessionById(String sessionID, String uid) {
        return (JSONObject) DownloadListStore.getInstance(uid).get(sessionID);
    }

    public synchronized static boolean removeSession(String sessionID, String uid) {
        boolean success = true;

        // The non-short-circuit & makes both stores be cleared even when the first had no entry;
        // the result is true only if both removals returned a session.
        success = success & (DownloadListStore.getInstance(uid).removeSession(sessionID) != null);
        success = success & (DownloadSessionFile.getInstance(uid).removeSession(sessionID) != null);

        String msg = "Download session removed : " + sessionID;
        log.info(msg);

        return success;
    }

    public static JSONArray listSessions(String status, String uid) {
        JSONArray sessions = new JSONArray();
        DownloadListStore store = DownloadListStore.getInstance(uid);
        // A null or empty status returns every session; otherwise only sessions whose status
        // matches ignoring case are returned, so sending matches SENDING.
        if (status == null || status.isEmpty()) {

            for (Iterator iterator = store.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry currEntry = (Map.Entry) iterator.next();
                JSONObject session = (JSONObject) currEntry.getValue();
                sessions.put(session);
            }

        } else {

            Set keys = store.keySet();
            for (Iterator keyIterator = keys.iterator(); keyIterator.hasNext(); ) {
                String currKey = (String) keyIterator.next();
                JSONObject obj = (JSONObject) DownloadListStore.getInstance(uid).get(currKey);
                String sessionStatus = obj.getString("status");
                if (sessionStatus.equalsIgnoreCase(status)) {
                    sessions.put(obj);
                }
            }
        }
        return sessions;
    }

    public synchronized static boolean addFileList(String sessionID, List fileList, String uid) {
        final String filePathSeparator = java.io.File.separator;

        for (Iterator i = fileList.iterator(); i.hasNext(); ) {
            String path = (String) i.next();
            path = path.replace(filePathSeparator + filePathSeparator, filePathSeparator);
        }

        JSONObject filePathJSON = new JSONObject();
        try {
            // The list is stored under the key files as the session's entry in the per-user
            // file-list store.
            filePathJSON.put("files", fileList);
            DownloadSessionFile.getInstance(uid).putSession(sessionID, filePathJSON);
            return true;
        } catch (Exception e) {
            logError(e.getMessage(), e);
            return false;
        }
    }

    public static void clearSessionEntry(String sessionID, String uid) {
        DownloadListStore.getInstance(uid).saveSession(sessionID);
    }

}
