/*
 * Carries everything one queued thumbnail download needs, including the downloader it belongs to;
 * all fields are final and package-private, so a request is created once and then read directly.
 */
package pcloud.sync2;

/**
 * A peer's thumbnail waiting in ThumbnailDownloader's queue.
 */
final class DownloadRequest {
	final ThumbnailDownloader downloader;
	final String peerId;
	final String ownerId;
	final String hash;
	final String localPath;
	final String size;
	final String fileName;

	DownloadRequest(ThumbnailDownloader downloader, String peerId, String ownerId, String hash, String localPath, String size, String fileName) {
		this.downloader = downloader;
		this.peerId = peerId;
		this.ownerId = ownerId;
		this.hash = hash;
		this.localPath = localPath;
		this.size = size;
		this.fileName = fileName;
	}
}
