/*
 * Runnable that deletes one file, identified by peer and hash, from a cloud provider. On success
 * it removes the file's media record and thumbnail locally. A GatewayException triggers one retry
 * with a token fetched fresh from CloudStorageSyncManager. Any failure appends the hash to the
 * failures list passed in by the caller.
 */
package pcloud.sync2;

import java.util.ArrayList;

import pcloud.dao.MediaDao;
import pcloud.sync.AuthToken;
import pcloud.sync.CloudProvider;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync.GatewayException;

final class StorageFileDeleteTask implements Runnable {
	private SharePlayLibraryManager syncManager;
	private String providerName;
	private AuthToken token;
	private String peerId;
	private String hash;
	@SuppressWarnings("rawtypes")
	private ArrayList failures;

	@SuppressWarnings("rawtypes")
	StorageFileDeleteTask(SharePlayLibraryManager owner, String providerName, AuthToken token, String peerId, String hash, ArrayList failures) {
		super();
		this.syncManager = owner;
		this.providerName = providerName;
		this.token = token;
		this.peerId = peerId;
		this.hash = hash;
		this.failures = failures;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		try {
			CloudProvider provider = null;
			boolean updated = false;

			try {
				provider = CloudProvider.createProvider(this.providerName);
				if (provider != null) {
					updated = provider.deleteFile(this.syncManager.groupId, this.token, this.peerId, this.hash);
				}
			} catch (GatewayException de) {
				AuthToken refreshedToken = CloudStorageSyncManager.getInstance().getTokenInfo(this.syncManager.groupId, this.providerName, this.peerId);
				if (refreshedToken != null && refreshedToken.hasAccessToken() && provider != null) {
					updated = provider.deleteFile(this.syncManager.groupId, refreshedToken, this.peerId, this.hash);
				}
			} finally {
				// Delete file data record from DB
				if (updated && provider != null) {
					// Local cleanup runs only after the provider reports the deletion, so a failed
					// remote delete keeps the DB record.
					MediaDao.getInstance(this.syncManager.groupId).deleteMedia(this.peerId, this.hash);
					CloudProvider.deleteThumbnail(this.peerId, this.hash);
				} else {
					// Throwing here sends every unsuccessful outcome, including a null provider or
					// a false result, to the outer catch that records the hash.
					throw new Exception();
				}
			}
		} catch (Exception panic) {
			SharePlayLibraryManager.log.error("+ deleteStorageSyncFiles Error:" + this.hash);
			failures.add(this.hash);
		}
	}
};
