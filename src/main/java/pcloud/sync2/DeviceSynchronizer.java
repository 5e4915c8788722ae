/*
 * Keeps this server's media database in step with remote devices, with one instance and one daemon
 * worker thread per group id. A sync loads the per-class sync keys from the last stored sync
 * history and posts them to the device's /v1/media/sync endpoint through request. It then stores
 * the request and response as the new history and queues each returned command as a SyncItem. The
 * worker thread in run takes those items one at a time, turns each command's metadata into a media
 * record, and upserts or deletes it along with its thumbnail. The syncing map, pending list and
 * queue are shared between callers and the worker, and together they answer isSyncing, hasWork and
 * isQueued. When the device reports a key of "0" or more available data, synchronize calls sync
 * again for another round.
 */
package pcloud.sync2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import javax.ws.rs.core.Response.Status;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.codecpack.CodecPackClient;
import link.util.codecpack.CodecPackInfo;
import link.util.date.DateFormatter;
import pcloud.signin.SignInManager;
import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;
import pcloud.net.http.client.ApiClient;

import sconnect.io.File;

public class DeviceSynchronizer implements Runnable {
    /**
     * Overwritten by every constructor call whose CodecPackClient lookup succeeds, so all
     * instances share the latest value; it tags stored sync history, is the filter loadSyncKeys
     * passes to find the last history, and is written into each media record as Version.
     */
    public static String ipAddress = "0.0.0.0";

    private static Logger logger = LoggerFactory.getLogger(DeviceSynchronizer.class);

    /**
     * Maps group id to its single synchronizer; only read and written inside the synchronized
     * getInstance.
     */
    private static HashMap instances = new HashMap();

    /**
     * Device info responses keyed by device id alone and shared by all groups; nothing in this
     * class removes entries, so the first response for a device is served from then on.
     */
    private static LinkedHashMap infoCache = new LinkedHashMap();

    private String groupId = null;

    /**
     * SyncItem work queue filled by handleSyncResult and drained by the worker thread in run; take
     * blocks while it is empty.
     */
    private BlockingDeque queue = new LinkedBlockingDeque();

    protected ThumbnailDownloader thumbnails = null;

    /**
     * Device id to Boolean, true while synchronize runs for that device; a true entry makes a
     * second synchronize call for that device return at once.
     */
    private HashMap syncing = new HashMap();

    /**
     * Device ids whose last sync response said MoreAvailable; synchronize removes the id when it
     * starts again.
     */
    private ArrayList pending = new ArrayList();

    /**
     * Private so instances come only from getInstance; the constructor starts the worker thread
     * itself, so each new instance at once begins waiting on its queue.
     */
    private DeviceSynchronizer(String groupId) {
        this.groupId = groupId;
        try {
            CodecPackInfo ci = null;
            // A failing or null lookup leaves the previous ipAddress untouched, and the error is
            // only logged so construction still completes.
            if ((ci = CodecPackClient.getInfo()) != null) {
                DeviceSynchronizer.ipAddress = ci.toString();
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        this.thumbnails = ThumbnailDownloader.getInstance(groupId);
        // Daemon so the worker never keeps the JVM alive; it runs at minimum priority and loops
        // for the life of the instance.
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.setName("DeviceSynchronizer[" + groupId + "]");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Synchronized on the class so two callers with the same new group id cannot both construct an
     * instance and start two worker threads.
     */
    public static synchronized DeviceSynchronizer getInstance(String groupId) {
        if (!instances.containsKey(groupId)) {
            DeviceSynchronizer syncManager = new DeviceSynchronizer(groupId);
            instances.put(groupId, syncManager);
        }
        return (DeviceSynchronizer) instances.get(groupId);
    }

    /**
     * Lets the error logs print the text null instead of failing on a missing value.
     */
    private static String nullToString(String str) {
        if (str == null) {
            return "null";
        }
        return str;
    }

    /**
     * Matches by exact equals, unlike isQueued, which compares pending ids ignoring case.
     */
    public final boolean isPending(String deviceId) {
        if (pending.indexOf(deviceId) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * A failing request throws out of here before anything is cached, so the next call tries
     * again; a successful response is cached and reused from then on.
     */
    public final JSONObject getDeviceInfo(String deviceId) {
        if (!infoCache.containsKey(deviceId)) {
            JSONObject deviceInfo = request(deviceId, null, "/api/pCloud/device/info", "GET");
            infoCache.put(deviceId, deviceInfo);
        }
        return (JSONObject) infoCache.get(deviceId);
    }

    /**
     * The PeerId sent is this server's current device id; request neither reads a body nor throws
     * for this path, so failures stay silent.
     */
    public final void notifyContentChanged(String deviceId) {
        JSONObject param = new JSONObject();

        try {
            param.put("PeerId", SignInManager.getCurrentDeviceId());
            request(deviceId, param, "/v1/media/notification/contentChanged", "POST");
        } catch (Exception e) {
            return;
        }
    }

    @lombok.SneakyThrows
    private void synchronize(String groupId, String deviceId, String syncKeyPhoto, String syncKeyMusic, String syncKeyVideo, String syncKeyDocument, String osName, int nDepth) {
        logger.info("+ DeviceSynchronizer.synchronize:" + deviceId);

        JSONObject param = null;

        JSONObject syncResult = null;

        // Guards against re-entry for the same device; an absent entry counts as not syncing.
        if (syncing.containsKey(deviceId)) {
            if ((Boolean) syncing.get(deviceId)) {
                return;
            }
        }
        try {
            syncing.put(deviceId, true);

            // This round fetches the remaining data, so the device no longer counts as pending.
            pending.remove(deviceId);

            param = makeSyncParam("Sync", syncKeyPhoto, syncKeyMusic, syncKeyVideo, syncKeyDocument, osName);

            SharePlayLibraryManager manager = SharePlayLibraryManager.getInstance(groupId);

            // Each class is checked on its own: with Photo "0" and Music "5", only Image rows,
            // queued items and thumbnails are cleared.
            if ("0".equals(syncKeyPhoto)) {
                logger.info("syncKeyPhoto 0");
                removeQueued(deviceId, "Image");
                int count = MediaDao.getInstance(groupId).markAllUnused(deviceId, "Image");
                thumbnails.removeMatching(deviceId, "Image");
                if (count > 0) {
                    manager.markUpdated(SyncItemKind.IMAGE, deviceId);
                }
            }
            if ("0".equals(syncKeyMusic)) {
                logger.info("syncKeyMusic 0");
                removeQueued(deviceId, "Audio");
                int count = MediaDao.getInstance(groupId).markAllUnused(deviceId, "Audio");
                thumbnails.removeMatching(deviceId, "Audio");
                if (count > 0) {
                    manager.markUpdated(SyncItemKind.AUDIO, deviceId);
                }
            }
            if ("0".equals(syncKeyVideo)) {
                logger.info("syncKeyVideo 0");
                removeQueued(deviceId, "Video");
                int count = MediaDao.getInstance(groupId).markAllUnused(deviceId, "Video");
                thumbnails.removeMatching(deviceId, "Video");
                if (count > 0) {
                    manager.markUpdated(SyncItemKind.VIDEO, deviceId);
                }
            }
            if ("0".equals(syncKeyDocument)) {
                logger.info("syncKeyDocument 0");
                removeQueued(deviceId, "Document");
                int count = MediaDao.getInstance(groupId).markAllUnused(deviceId, "Document");
                thumbnails.removeMatching(deviceId, "Document");
                if (count > 0) {
                    manager.markUpdated(SyncItemKind.DOCUMENT, deviceId);
                }
            }

            // request throws on a network error, a non-200 status or an empty body, which skips
            // handleSyncResult and goes to the catch below.
            syncResult = request(deviceId, param, "/v1/media/sync", "POST");

            boolean morePeaddingsItemCount = handleSyncResult(groupId, deviceId, param, syncResult);

            // The flag is cleared first because otherwise the nested sync would find this device
            // still syncing and return at once; sync reloads the keys from the history
            // handleSyncResult just stored.
            if (morePeaddingsItemCount) {
                syncing.put(deviceId, false);
                sync(groupId, deviceId, osName);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw e;
        } finally {
            // Runs on success, on failure and after the nested sync, so the device is not left
            // marked as syncing.
            syncing.put(deviceId, false);
        }
    }

    public final void sync(String groupId, String deviceId, String osName) {
        doSync(groupId, deviceId, osName, false);
    }

    /**
     * Same round as sync, followed by a count check against the device that can fall back to a
     * full resync.
     */
    public final void forceSync(String groupId, String deviceId, String osName) {
        doSync(groupId, deviceId, osName, true);
    }

    private void doSync(String groupId, String deviceId, String osName, boolean forced) {
        // Defaults kept only if loadSyncKeys yields no map; a device with no stored history
        // already gets "0" for every class from loadSyncKeys itself.
        String syncKeyPhoto = "0";
        String syncKeyMusic = "0";
        String syncKeyVideo = "0";
        String syncKeyDocument = "0";

        HashMap keys = null;
        if ((keys = loadSyncKeys(groupId, deviceId)) != null) {
            syncKeyPhoto = (String) keys.get("syncKeyPhoto");
            syncKeyMusic = (String) keys.get("syncKeyMusic");
            syncKeyVideo = (String) keys.get("syncKeyVideo");
            syncKeyDocument = (String) keys.get("syncKeyDocument");
        }
        // The normal round runs first whether forced or not.
        this.synchronize(groupId, deviceId, syncKeyPhoto, syncKeyMusic, syncKeyVideo, syncKeyDocument, osName, 0);

        if (forced) {
            // isSyncing also returns true when any device of this group has queued or pending
            // work, so the count check runs only once the queue and pending list are empty.
            if (isSyncing(deviceId)) {
                return;
            }
            // All keys "0" means the round above was already a full resync, so there is nothing to
            // verify.
            if ("0".equals(syncKeyPhoto) && "0".equals(syncKeyMusic) && "0".equals(syncKeyVideo) && "0".equals(syncKeyDocument)) {
                return;
            }

            // stays false when the device reports no classes, which forces a full resync
            boolean isCountSame = false;
            try {
                // The Info command is sent with every key "0", and the response is read as one
                // Class and Count per item.
                JSONObject param = makeSyncParam("Info", "0", "0", "0", "0", osName);
                JSONObject syncResult = null;

                syncResult = request(deviceId, param, "/v1/media/sync", "POST");
                if (syncResult == null) {
                    throw new Exception("syncResult is null");
                }
                JSONArray syncResultItems = syncResult.getJSONArray("Items");

                // Stops at the first class whose local count differs or has no local summary;
                // isCountSame is set true only after a class matches, so it ends true only if
                // every listed class matched.
                int syncResultItemsLength = syncResultItems.length();
                for (int i = 0; i < syncResultItemsLength; i++) {
                    JSONObject syncResultItem = syncResultItems.getJSONObject(i);
                    String mediaClass = syncResultItem.getString("Class");
                    int mediaTotalCount = syncResultItem.getInt("Count");

                    String mediaType = toMediaType(mediaClass);
                    TypedMap mediaInfo = null;
                    if (mediaType != null) {
                        mediaInfo = MediaDao.getInstance(groupId).getMediaTypeSummary(deviceId, mediaType);
                    } else {
                        // Classes outside the four known ones are looked up with an empty media
                        // type.
                        mediaInfo = MediaDao.getInstance(groupId).getMediaTypeSummary(deviceId, "");
                    }
                    logger.info("+ mediaInfo:" + mediaInfo);

                    if (mediaInfo != null) {
                        // Example: the device reports Count 120 for Photo while the local Image
                        // summary holds 118, so the loop breaks with isCountSame false and a full
                        // resync follows.
                        int contentsTotalCount = mediaInfo.getDecimal("Count").intValue();

                        if (contentsTotalCount != mediaTotalCount) {
                            isCountSame = false;
                            break;
                        }
                    } else {
                        isCountSame = false;
                        break;
                    }
                    isCountSame = true;
                }

                if (!isCountSame) {
                    // Clearing the stored history before the full round means that if the round
                    // fails, the next loadSyncKeys finds no keys and falls back to "0".
                    MediaDao.getInstance(groupId).deleteSyncHistory("REQ", deviceId, "");
                    this.synchronize(groupId, deviceId, "0", "0", "0", "0", osName, 0);
                }
            } catch (Exception e) {
                // Errors from this verification step are only logged; the first synchronize call
                // above is outside this try and can still throw.
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Queues the commands from a sync response, stores this request and response as the device's
     * REQ history, and reports whether another round is needed.
     */
    private boolean handleSyncResult(String groupId, String deviceId, JSONObject param, JSONObject syncResult) {
        boolean moreRemainedPeddings = false;

        int totalLength = 0;
        int status = 0;
        JSONArray syncResultItems = null;
        JSONObject syncResultItem = null;
        // A null response leaves status 0, so no commands are queued, yet a history entry is still
        // written with only the request.
        if (syncResult != null) {
            totalLength = 0;
            status = syncResult.getInt("Status");
            syncResultItems = syncResult.getJSONArray("Items");
        }

        // Status 1 on the whole response and on each item both gate queueing; items without
        // Commands are skipped.
        if (status == 1) {
            totalLength = syncResultItems.length();
            for (int i = 0; i < totalLength; i++) {
                syncResultItem = syncResultItems.getJSONObject(i);

                String mediaClass = syncResultItem.getString("Class");
                String syncType = toMediaType(mediaClass);

                int itemStatus = syncResultItem.getInt("Status");
                if (itemStatus == 1 && syncResultItem.has("Commands")) {
                    JSONArray commands = syncResultItem.getJSONArray("Commands");
                    // Walks commands from last to first and appends each one to the tail, so
                    // commands A, B, C end up queued as C, B, A.
                    for (int loop = commands.length() - 1; loop >= 0; loop--) {
                        JSONObject command = commands.getJSONObject(loop);

                        String hash = command.getString("id");

                        // Drops any queued command for the same device, type and id so the item is
                        // processed only with the newest command; the deque's weakly consistent
                        // iterator allows removal while iterating.
                        Iterator it = queue.iterator();
                        while (it.hasNext()) {
                            SyncItem item = (SyncItem) it.next();

                            if (item.deviceId.equals(deviceId)) {
                                if (item.mediaType.equals(syncType)) {
                                    if (item.hash.equals(hash)) {
                                        queue.remove(item);
                                    }
                                }
                            }
                        }
                        // The whole command object becomes the item's metadata; run reads id,
                        // Command and the media fields from it.
                        SyncItem item = new SyncItem(this, deviceId, syncType, hash, command);
                        queue.add(item);
                    }
                }
            }
        }
        TypedMap syncHistory = new TypedMap();
        syncHistory.putValue("Request", param);
        // The command is stored beside the request; loadSyncKeys asks getLastSyncHistory for the
        // last entry with Sync.
        syncHistory.putValue("Command", param.has("Command") ? param.getString("Command") : null);
        if (syncResult != null) {
            syncHistory.putValue("Status", syncResult.has("Status") ? syncResult.getInt("Status") : 0);
            syncHistory.putValue("Response", syncResult);
        }
        MediaDao.getInstance(groupId).deleteSyncHistory("REQ", deviceId, "");
        // The new entry, tagged with ipAddress, is what loadSyncKeys reads next time, so the
        // SyncKey values in this response become the keys of the next round.
        MediaDao.getInstance(groupId).insertSyncHistory(DeviceSynchronizer.ipAddress, "REQ", deviceId, syncHistory);

        if (syncResult != null) {
            JSONArray items = syncResult.getJSONArray("Items");
            int ii = 0;
            int il = items.length();
            for (ii = 0; ii < il; ++ii) {
                JSONObject item = items.getJSONObject(ii);
                // optString yields an empty string for a missing key, which is not "0" and so does
                // not by itself trigger another round.
                String syncKey = item.optString("SyncKey");
                boolean moreAvailable = false;
                if (item.has("MoreAvailable")) {
                    moreAvailable = item.getBoolean("MoreAvailable");
                }
                // A returned key of "0" ends the scan and asks for another round; that round
                // reloads the key as "0" and so runs the reset for that class.
                if ("0".equalsIgnoreCase(syncKey)) {
                    moreRemainedPeddings = true;
                    break;
                }

                // MoreAvailable also adds the device to pending, so hasWork and isQueued report it
                // until synchronize starts again; because of the break, only the first qualifying
                // item counts.
                if (moreAvailable) {
                    moreRemainedPeddings = true;

                    pending.add(deviceId);
                    break;
                }
            }
        }
        return moreRemainedPeddings;
    }

    /**
     * Builds the body sent to /v1/media/sync: the command, a MaxRecords of 100, and one Class and
     * SyncKey entry per class in Photo, Music, Video, Document order.
     */
    private static JSONObject makeSyncParam(String command, String syncKeyPhoto, String syncKeyMusic, String syncKeyVideo, String syncKeyDocument, String osName) {
        JSONObject result = new JSONObject();
        result.put("Command", command);
        result.put("MaxRecords", 100);

        JSONObject itemPhoto = new JSONObject();
        itemPhoto.put("Class", "Photo");
        itemPhoto.put("SyncKey", syncKeyPhoto);

        JSONObject itemMusic = new JSONObject();
        itemMusic.put("Class", "Music");
        itemMusic.put("SyncKey", syncKeyMusic);

        JSONObject itemVideo = new JSONObject();
        itemVideo.put("Class", "Video");
        itemVideo.put("SyncKey", syncKeyVideo);

        JSONObject itemDocument = new JSONObject();
        itemDocument.put("Class", "Document");
        itemDocument.put("SyncKey", syncKeyDocument);

        JSONArray array = new JSONArray();
        array.put(itemPhoto);
        array.put(itemMusic);
        array.put(itemVideo);

        // Document is included when osName is null or does not start with "1.6."; for an osName
        // beginning "1.6." only Photo, Music and Video are sent.
        if(osName == null) {
            array.put(itemDocument);
        } else {
            if(!osName.startsWith("1.6.")) {
                array.put(itemDocument);
            }
        }

        result.put("Items", array);
        logger.info("+ DeviceSynchronizer.makeSyncJsonParam:" + result.toString());
        return result;
    }

    /**
     * Reads the per-class keys from the Response of the last stored Sync history for this
     * ipAddress and device; classes not found keep "0", a JSON error stops reading while keeping
     * keys already read, and a map with all four keys is always returned.
     */
    private static HashMap loadSyncKeys(String groupId, String deviceId) {
        String syncKeyPhoto = "0";
        String syncKeyMusic = "0";
        String syncKeyVideo = "0";
        String syncKeyDocument = "0";

        TypedMap syncHistory = null;
        if ((syncHistory = MediaDao.getInstance(groupId).getLastSyncHistory(DeviceSynchronizer.ipAddress, "REQ", deviceId, "Sync")) != null) {
            try {
                JSONObject response = new JSONObject(syncHistory.getString("Response"));
                JSONArray items = response.getJSONArray("Items");
                int ii = 0;
                int il = items.length();
                for (ii = 0; ii < il; ++ii) {
                    JSONObject item = items.getJSONObject(ii);
                    String mediaClass = item.getString("Class");
                    // A missing SyncKey yields an empty string, not "0", so that class is sent
                    // with an empty key.
                    String syncKey = item.optString("SyncKey");

                    if ("Photo".equalsIgnoreCase(mediaClass)) {
                        syncKeyPhoto = syncKey;
                    } else if ("Music".equalsIgnoreCase(mediaClass)) {
                        syncKeyMusic = syncKey;
                    } else if ("Video".equalsIgnoreCase(mediaClass)) {
                        syncKeyVideo = syncKey;
                    } else if ("Document".equalsIgnoreCase(mediaClass)) {
                        syncKeyDocument = syncKey;
                    }
                }
            } catch (Exception e) {
                logger.info("+ Last Synchist[Response] is invalid:" + syncHistory.getString("Response"));
            }
        }
        HashMap keys = new HashMap();
        keys.put("syncKeyPhoto", syncKeyPhoto);
        keys.put("syncKeyMusic", syncKeyMusic);
        keys.put("syncKeyVideo", syncKeyVideo);
        keys.put("syncKeyDocument", syncKeyDocument);
        return keys;
    }

    /**
     * Removes queued commands for one device and media type while the worker may be taking items
     * concurrently, which the blocking deque permits.
     */
    private void removeQueued(String deviceId, String type) {
        Iterator it = queue.iterator();
        while (it.hasNext()) {
            SyncItem item = (SyncItem) it.next();
            if (item.deviceId.equals(deviceId)) {
                if (item.mediaType.equals(type)) {
                    queue.remove(item);
                }
            }
        }
    }

    /**
     * Counts work for every device of this group, not just one.
     */
    public final boolean hasWork() {
        if (queue.size() > 0) {
            return true;
        }
        if (pending.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Queued items match the device id exactly, while pending ids match ignoring case.
     */
    public final boolean isQueued(String deviceId) {
        Iterator it = queue.iterator();
        while (it.hasNext()) {
            SyncItem item = (SyncItem) it.next();
            if (item.deviceId.equals(deviceId)) {
                return true;
            }
        }
        it = pending.iterator();
        while (it.hasNext()) {
            String peerId = (String) it.next();
            if (peerId.equalsIgnoreCase(deviceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while this device's round is running, or whenever hasWork finds any queued or pending
     * work in the group.
     */
    public final boolean isSyncing(String deviceId) {
        if (syncing.containsKey(deviceId)) {
            if ((Boolean) syncing.get(deviceId)) {
                return true;
            }
        }
        return this.hasWork();
    }

    public final int getQueueSize() {
        return queue.size();
    }

    /**
     * Sends one JSON request to a device and returns the parsed body; for contentChanged it
     * returns null and never throws, while for every other path any failure is logged and rethrown
     * unchecked through sneakyThrow.
     */
    public final JSONObject request(String deviceId, JSONObject parameter, String path, String method) {
        JSONObject resultJson = null;

        String jsonParameter = "";
        if (parameter != null) {
            jsonParameter = parameter.toString();
        }

        // Starts as the bare path so the contentChanged checks below still work when buildUrl
        // throws.
        String requesturl = path;
        boolean isExternal = true;
        ApiClient client = null;

        // buildUrl receives ":8080" as the port part of the URL.
        String port = "";
        if (isExternal) {
            port = ":8080";
        }

        try {
            requesturl = ApiClient.buildUrl(deviceId, groupId, port, path);
            logger.debug("+ DeviceSynchronizer.request[URL] : " + requesturl);
            logger.debug("+ DeviceSynchronizer.request[Request]:" + jsonParameter);
            // A new client is made for each call; the finally block shuts its connection manager
            // down whatever happens.
            client = new ApiClient();
            client.initialize();

            String remoteResult = null;

            HttpResponse response = null;
            // Any method other than POST or GET leaves response null, which the check below turns
            // into an error.
            if ("POST".equalsIgnoreCase(method)) {
                HttpPost httpPost = new HttpPost(requesturl);
                // The body is sent as application/json encoded in UTF-8.
                httpPost.setEntity(new StringEntity(jsonParameter, "application/json", "UTF-8"));
                response = client.execute(httpPost);
            } else if ("GET".equalsIgnoreCase(method)) {
                HttpGet httpGet = new HttpGet(requesturl);
                response = client.execute(httpGet);
            }

            StatusLine statusLine = null;

            if (response == null) {
                throw new Exception("response is null");
            }
            statusLine = response.getStatusLine();
            // Only 200 is accepted; any other code becomes an exception that carries the code.
            if (statusLine.getStatusCode() != Status.OK.getStatusCode()) {
                throw new Exception("+ StatusCode:" + statusLine.getStatusCode());
            }


            if (requesturl != null && requesturl.contains("/v1/media/notification/contentChanged")) {
                // no response body is read for content change notifications
            } else {
                remoteResult = EntityUtils.toString(response.getEntity(), "UTF-8");

                // An empty body is an error, so a normal return is non-null for every path except
                // contentChanged.
                if (remoteResult == null || remoteResult.isEmpty()) {
                    throw new Exception("+ remoteResult is null or empty:" + nullToString(remoteResult));
                }
                logger.debug("+ DeviceSynchronizer.Response:" + remoteResult);
                resultJson = new JSONObject(remoteResult);
            }
        } catch (Exception e) {
            if (requesturl != null && requesturl.contains("/v1/media/notification/contentChanged")) {
                // failures of content change notifications are ignored
            } else {
                logger.error("+ DeviceSynchronizer.request Error:" + e.getMessage());
                logger.error("+ DeviceSynchronizer.request[URL] : " + nullToString(requesturl));
                logger.error("+ DeviceSynchronizer.request[Request]:" + jsonParameter);
                throw sneakyThrow(e);
            }
        } finally {
            // Shutdown errors are ignored so they cannot hide the result or the original
            // exception.
            try {
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            } catch (Exception e) {}
        }
        return resultJson;
    }

    /**
     * Converts a UTC timestamp of the form yyyy-MM-dd'T'HH:mm:ss.SSS'Z' into yyyy-MM-dd
     * HH:mm:ss.SSS in the JVM's default time zone; null, empty or unparseable input yields null.
     */
    private static String formatDate(String date_) {
        if (date_ == null || date_.isEmpty()) {
            return null;
        }

        SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The quoted Z is matched only as a literal, so the parser's zone setting is what makes
        // the input read as UTC.
        sdf_.setTimeZone(TimeZone.getTimeZone("Zulu"));
        Date d_ = null;
        try {
            d_ = sdf_.parse(date_);
        } catch (Exception e) {
            logger.error(e.getMessage());
            return null;
        }

        String r_ = null;
        try {
            // No zone is set on this formatter, so the output is in the default zone.
            r_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(d_);
        } catch (Exception e) {
            logger.error(e.getMessage());
            return null;
        }
        return r_;
    }

    /**
     * Maps device classes to local media types ignoring case: Photo to Image, Music to Audio,
     * Video and Document unchanged; anything else gives null.
     */
    private static String toMediaType(String mediaClass) {
        String mediaType = null;
        if ("Photo".equalsIgnoreCase(mediaClass)) {
            mediaType = "Image";
        } else if ("Music".equalsIgnoreCase(mediaClass)) {
            mediaType = "Audio";
        } else if ("Video".equalsIgnoreCase(mediaClass)) {
            mediaType = "Video";
        } else if ("Document".equalsIgnoreCase(mediaClass)) {
            mediaType = "Document";
        }
        return mediaType;
    }

    @Override
    public void run() {
        // queue is assigned once at construction, so this loop does not end.
        while (queue != null) {
            try {
                // Blocks until handleSyncResult queues a command.
                SyncItem item = (SyncItem) queue.take();
                // Non-word characters are stripped from the logged metadata.
                logger.info("+ DeviceSynchronizer.run:" + item.metadata.toString().replaceAll("\\W", ""));
                String deviceId = item.deviceId;
                String mediaType = item.mediaType;
                JSONObject metadata = item.metadata;
                try {

                    TypedMap record = new TypedMap();
                    record.putValue("GroupId", groupId);
                    record.putValue("PeerId", deviceId);
                    record.putValue("Hash", metadata.getString("id"));
                    record.putValue("FilePath", null);
                    if (metadata.has("fileName")) {
                        String fileName = metadata.getString("fileName");
                        // Splits at the last dot, so "clip.final.mp4" gives FileName "clip.final"
                        // and FileExtension "mp4"; a name without a dot keeps the whole name and
                        // gets no extension.
                        int dotIndex = fileName.lastIndexOf(".");
                        record.putValue("FileName", dotIndex < 0 ? fileName : fileName.substring(0, dotIndex));
                        record.putValue("FileExtension", dotIndex < 0 ? null : fileName.substring(dotIndex + 1, fileName.length()));
                    } else {
                        record.putValue("FileName", null);
                        record.putValue("FileExtension", null);
                    }
                    // Version holds the shared ipAddress value, not anything from the metadata.
                    record.putValue("Version", DeviceSynchronizer.ipAddress);
                    record.putString("MediaType", mediaType);
                    record.putValue("InternetMediaType", metadata.has("mimeType") ? metadata.getString("mimeType") : null);
                    // Images, videos and documents take fileName as title, while audio uses title
                    // and the year text; only images read dateTaken and orientation.
                    if ("Image".equals(mediaType)) {
                        record.putValue("Title", metadata.has("fileName") ? metadata.getString("fileName") : null);
                        record.putValue("RecordedDate", formatDate(metadata.has("dateTaken") ? metadata.getString("dateTaken") : null));
                        record.putValue("Orientation", metadata.has("orientation") ? metadata.optString("orientation") : null);
                    } else if ("Audio".equals(mediaType)) {
                        record.putValue("Title", metadata.has("title") ? metadata.getString("title") : null);
                        record.putValue("RecordedDate", metadata.has("year") ? metadata.optString("year") : null);
                    } else if ("Video".equals(mediaType)) {
                        record.putValue("Title", metadata.has("fileName") ? metadata.getString("fileName") : null);
                        record.putValue("RecordedDate", null);
                    } else if ("Document".equals(mediaType)) {
                        record.putValue("Title", metadata.has("fileName") ? metadata.getString("fileName") : null);
                        record.putValue("RecordedDate", null);
                    }

                    record.putValue("FileSize", metadata.has("size") ? metadata.optString("size") : null);
                    record.putValue("FolderName", metadata.has("folderName") ? metadata.getString("folderName") : null);
                    String folderPath = metadata.has("folderPath") ? metadata.getString("folderPath") : null;
                    record.putValue("FolderPath", folderPath);
                    // Folder, album, artist and genre ids come from File.MD5 of the text, so equal
                    // text gives equal ids; absent text leaves the id null.
                    record.putValue("FolderId", folderPath == null ? null : File.MD5(folderPath));
                    // Each date goes through formatDate and then DateFormatter.toMillis, so a
                    // missing or unparseable value reaches toMillis as null.
                    record.putValue("FolderCreatedDateLocal", DateFormatter.toMillis(formatDate(metadata.has("folderCreatedDateLocal") ? metadata.getString("folderCreatedDateLocal") : null)));
                    record.putValue("FolderModifiedDateLocal", DateFormatter.toMillis(formatDate(metadata.has("folderModifiedDateLocal") ? metadata.getString("folderModifiedDateLocal") : null)));
                    record.putValue("FileModifiedDateLocal", DateFormatter.toMillis(formatDate(metadata.has("dateModified") ? metadata.getString("dateModified") : null)));
                    record.putValue("FileCreatedDateLocal", DateFormatter.toMillis(formatDate(metadata.has("dateAdded") ? metadata.getString("dateAdded") : null)));

                    String album = metadata.has("album") ? metadata.getString("album") : null;
                    record.putValue("Album", album);
                    record.putValue("AlbumId", album == null ? null : File.MD5(album));

                    record.putValue("Duration", metadata.has("duration") ? metadata.optString("duration") : null);
                    record.putValue("Format", null);
                    record.putValue("Width", metadata.has("width") ? metadata.optString("width") : null);
                    record.putValue("Height", metadata.has("height") ? metadata.optString("height") : null);

                    String artist = metadata.has("artist") ? metadata.getString("artist") : null;
                    record.putValue("Performer", artist);
                    record.putValue("PerformerId", artist == null ? null : File.MD5(artist));

                    record.putValue("Composer", metadata.has("composer") ? metadata.getString("composer") : null);

                    String genre = metadata.has("genre") ? metadata.getString("genre") : null;
                    record.putValue("Genre", genre);
                    record.putValue("GenreId", genre == null ? null : File.MD5(genre));

                    record.putValue("TrackPosition", null);
                    record.putValue("CheckSum", null);


                    record.putValue("ThumbnailUri", metadata.has("thumbUri") ? metadata.getString("thumbUri") : null);

                    record.putValue("Bookmark", metadata.has("bookmark") ? metadata.optString("bookmark") : null);

                    record.putValue("Latitude", metadata.has("latitude") ? metadata.optString("latitude") : null);
                    record.putValue("Longitude", metadata.has("longitude") ? metadata.optString("longitude") : null);
                    record.putValue("LocationId", null);

                    record.putValue("Uri", metadata.has("uri") ? metadata.getString("uri") : null);

                    // Caption fields are put only when captionInfo is present; otherwise the
                    // record has no caption keys at all.
                    if (metadata.has("captionInfo")) {
                        JSONObject captionInfo = metadata.getJSONObject("captionInfo");
                        record.putValue("CaptionType", captionInfo.has("captionType") ? captionInfo.getString("captionType") : null);
                        record.putValue("CaptionUrl", captionInfo.has("captionURL") ? captionInfo.getString("captionURL") : null);
                        record.putValue("CaptionSubIdxUrl", captionInfo.has("captionSubIdxURL") ? captionInfo.getString("captionSubIdxURL") : null);
                    }

                     try {
                         // The stored orientation is rotation text; if reading it as a number
                         // throws, the catch stores 0.
                         int orignalOrientation = record.getDecimal("Orientation").intValue();

                         // rotation degrees to EXIF orientation values
                         switch (orignalOrientation) {
                             case 90:
                                 orignalOrientation = 6;
                                 break;
                             case 180:
                                 orignalOrientation = 3;
                                 break;
                             case 270:
                                 orignalOrientation = 8;
                                 break;
                             // Any other angle, such as 45, is stored as 0.
                             case 0:
                             default:
                                 orignalOrientation = 0;
                                 break;
                         }

                         record.putValue("Orientation", orignalOrientation);
                     } catch (Exception e) {
                         record.putValue("Orientation", 0);
                     }

                    metadata.has("genreKey");

                    // A command without Command makes getString throw; the inner catch logs it and
                    // the item is dropped.
                    String command = metadata.getString("Command");
                    // Add and Update both upsert by hash and queue a 228x228 thumbnail when
                    // thumbUri is present.
                    if ("Add".equalsIgnoreCase(command) || "Update".equalsIgnoreCase(command)) {
                        MediaDao.getInstance(groupId).upsertMedia(deviceId, record.getString("Hash"), record);

                        if (metadata.has("thumbUri")) {
                            // If thumbUri is present without fileName, getString throws here after
                            // the upsert is already done.
                            thumbnails.enqueue(deviceId, mediaType, metadata.getString("id"), metadata.getString("thumbUri"), metadata.getString("fileName"), "228x228");
                        }
                    } else if ("Delete".equalsIgnoreCase(command)) {
                        MediaDao.getInstance(groupId).deleteMedia(deviceId, record.getString("Hash"));

                        if (metadata.has("thumbUri")) {
                            thumbnails.removeExact(deviceId, mediaType, metadata.getString("id"), metadata.getString("thumbUri"));
                        }
                    }
                    // Update is left out, so only additions and deletions mark the group's library
                    // DB as updated for this device.
                    if ("Add".equalsIgnoreCase(command) || "Delete".equalsIgnoreCase(command)) {
                        SharePlayLibraryManager manager = SharePlayLibraryManager.getInstance(groupId);
                        manager.markUpdated(SyncItemKind.DB, deviceId);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    // A failure skips only this item; the loop carries on with the next one.
                    continue;
                }
            } catch (Exception e) {
                // The outer catch also absorbs an interrupt from take, so the worker keeps
                // running.
                logger.error(e.getMessage());
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write throw sneakyThrow(e); the cast
        // is unchecked, so the original throwable is thrown unchanged and no value is ever
        // returned.
        throw (T) thrown;
    }
}
