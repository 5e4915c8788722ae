package pcloud.sync2;

import java.util.ArrayList;

import pcloud.dao.MediaDao;
import pcloud.sync.AuthToken;
import pcloud.sync.CloudProvider;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync.GatewayException;

final class StorageFileDeleteTask implements Runnable {
	private SharePlayLibraryManager syncManager;
	private String path;
	private AuthToken fileRecord;
	private String parentPath;
	private String fileName;
	@SuppressWarnings("rawtypes")
	private ArrayList failures;

	@SuppressWarnings("rawtypes")
	StorageFileDeleteTask(SharePlayLibraryManager owner, String path, AuthToken fileRecord, String parentPath, String fileName, ArrayList failures) {
		super();
		this.syncManager = owner;
		this.path = path;
		this.fileRecord = fileRecord;
		this.parentPath = parentPath;
		this.fileName = fileName;
		this.failures = failures;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		try {
			CloudProvider provider = null;
			boolean updated = false;

			try {
				provider = CloudProvider.createProvider(this.path);
				if (provider != null) {
					updated = provider.updateToken(this.syncManager.groupId, this.fileRecord, this.parentPath, this.fileName);
				}
			} catch (GatewayException de) {
				AuthToken refreshedToken = CloudStorageSyncManager.getInstance().getTokenInfo(this.syncManager.groupId, this.path, this.parentPath);
				if (refreshedToken != null && refreshedToken.hasAccessToken() && provider != null) {
					updated = provider.updateToken(this.syncManager.groupId, refreshedToken, this.parentPath, this.fileName);
				}
			} finally {
				// Delete file data record from DB
				if (updated && provider != null) {
					MediaDao.getInstance(this.syncManager.groupId).deleteMedia(this.parentPath, this.fileName);
					CloudProvider.deleteThumbnail(this.parentPath, this.fileName);
				} else {
					throw new Exception();
				}
			}
		} catch (Exception panic) {
			SharePlayLibraryManager.log.error("+ deleteStorageSyncFiles Error:" + this.fileName);
			failures.add(this.fileName);
		}
	}
};
