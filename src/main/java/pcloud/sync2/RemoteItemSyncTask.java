/*
 * Runnable that starts one sync for a path on behalf of a SharePlayLibraryManager's group. Cloud
 * provider paths go to CloudStorageSyncManager with a media-type label. Other paths are treated as
 * devices, which are synced only if their device info reports a sync server and no sync is already
 * running. Any exception is logged and swallowed.
 */
package pcloud.sync2;

import org.json.JSONObject;

import pcloud.media.MediaType;
import pcloud.sync.CloudProvider;
import pcloud.sync.CloudStorageSyncManager;

final class RemoteItemSyncTask implements Runnable {
	private SharePlayLibraryManager syncManager;
	private String path;
	private MediaType mediaType;

	RemoteItemSyncTask(SharePlayLibraryManager syncManager, String path, MediaType mediaType) {
		super();
		this.syncManager = syncManager;
		this.path = path;
		this.mediaType = mediaType;
	}

	@Override
	public final void run() {
		try {
			if (CloudProvider.isProvider(path)) {
				String spName = CloudProvider.extractSpName(path);
				String mediatype = null;
				// Album and Artist share the "Audio" label; a MediaType not listed here leaves
				// mediatype null.
				switch (mediaType) {
				case Image:
					mediatype = "Image";
					break;
				case Audio:
				case Album:
				case Artist:
					mediatype = "Audio";
					break;
				case Video:
					mediatype = "Video";
					break;
				case Document:
					mediatype = "Document";
					break;
				}

				CloudStorageSyncManager.getInstance().syncStorage3(syncManager.groupId, spName, mediatype, 0);
			} else {
				DeviceSynchronizer deviceSync = syncManager.deviceSynchronizer; 
				String group = syncManager.groupId;
				JSONObject remoteDevInfo = deviceSync.getDeviceInfo(path);
				boolean isZilSyncServer = remoteDevInfo.getJSONObject("zCapabilities").getBoolean("syncServer");
				// The isSyncing check keeps a device that is already syncing from being started a
				// second time.
				if (isZilSyncServer && !syncManager.deviceSynchronizer.isSyncing(path)) {
					String remoteZilDeviceList = SharePlayLibraryManager.extractVersion(remoteDevInfo);

					syncManager.deviceSynchronizer.sync(group, path, remoteZilDeviceList);
				}
			}
		} catch (Exception e) {
			SharePlayLibraryManager.log.error(new StringBuilder("***searchItemSortedList : synchronize Error after Remote DeviceInfo :").append(path).toString());
		}
	}
}
