/*
 * Downloads thumbnails for cloud media items on a shared pool of four worker threads. download
 * wraps its arguments in a task and queues it; a worker first checks that the media item for that
 * peer and file id still exists, then passes the work to the first provider whose name starts the
 * peer id. Errors inside tasks are logged, not passed back to the caller.
 */
package pcloud.sync;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.dao.MediaDao;

public class ThumbnailDownloader implements Runnable {
	private String guid = null;
	private String peerId = null;
	private String fileId = null;
	private String thumbnailUri = null;
	private AuthToken tokenInfo = null;
	private String mediaType = null;
	
	private final static Logger logger = LoggerFactory
			.getLogger(ThumbnailDownloader.class);
	
	private static void logInfo(String message){
		logger.info(message);
	}
	
	private static void logError(String message){
		logger.error(message);
	}
	
	private static void logException(String message, Throwable ex) {
		logger.error(message, ex);
	}
	
	private static BlockingDeque taskQueue = new LinkedBlockingDeque();
	/**
	 * Core and maximum size are both 4 and the queue is unbounded, so at most four downloads run
	 * at once and the rest wait in order.
	 */
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 10000, TimeUnit.SECONDS, taskQueue);
	
	public static synchronized void download(String guid, String peerId, String mediaType, String fileId, String thumbnailUri, AuthToken authInfo) {
		logInfo("+ CloudStorageThumbnailDownloader.download");
		try {
			ThumbnailDownloader down = new ThumbnailDownloader(guid, peerId, mediaType, fileId, thumbnailUri, authInfo);
			executor.execute(down);
		} catch (Exception e) {
			logError(e.getMessage());
			// Only submission errors reach here; they are logged and rethrown to the caller.
			throw e;
		}
	}
	
	public ThumbnailDownloader(String groupId, String peer, String mediaType, String superid, String thumbnailUri, AuthToken tokenInfo) {
		this.guid = groupId;
		this.peerId = peer;
		this.fileId = superid;
		this.thumbnailUri = thumbnailUri;
		this.tokenInfo = tokenInfo;
		this.mediaType = mediaType;
	}

	@Override
	public void run() {
		try {
			// Skips the download when the item was removed after the task was queued.
			if (MediaDao.getInstance(guid).getMediaItem(peerId, fileId) != null)
				downloadThumbnail();
		} catch (GatewayException ge) {
			// Gateway failures are logged as an expired token and dropped.
			logError("Token expired!");
		} catch (Exception e) {
			logException(e.getMessage(), e);
		}
	}

	public final boolean downloadThumbnail() {
		logInfo("+ CloudStorageThumbnailDownloader.downloadThumbnail");

		if (thumbnailUri == null || thumbnailUri.isEmpty())
			return false;
		
		if (peerId == null) {
			logInfo("mPeerId is null");
			return false;
		}
		try {
			for (String spName : CloudProvider.PROVIDERS) {
				// Providers are matched by peer id prefix; the first provider that matches and can
				// be created decides the result, and false is returned when none does.
				if (peerId.startsWith(spName)) {
					CloudProvider provider = CloudProvider.createProvider(spName);
					if (provider != null)
						return provider.downloadThumbnail(guid, peerId, thumbnailUri, tokenInfo, mediaType, fileId);
				}
			}
		} catch (Exception e) {
			logException(e.getMessage(),e);
		}
		return false;
	}
}
