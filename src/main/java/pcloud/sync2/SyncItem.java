/*
 * Carries one queued sync command from handleSyncResult to DeviceSynchronizer's worker: the
 * device, the media type, the item id and the command JSON.
 */
package pcloud.sync2;

import org.json.JSONObject;

final class SyncItem {
    String deviceId = null;
    String mediaType = null;
    String hash = null;
    JSONObject metadata = null;

    public SyncItem(DeviceSynchronizer synchronizer, String deviceId, String mediaType, String hash, JSONObject metadata) {
        this.deviceId = deviceId;
        this.mediaType = mediaType;
        this.hash = hash;
        this.metadata = metadata;
    }

}
