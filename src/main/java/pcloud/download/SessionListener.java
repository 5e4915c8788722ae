package pcloud.download;

/**
 * Receives the state changes and the progress of a DownloadThread.
 */
public interface SessionListener {
	void onStateChanged(DownloadEvent event);

	/**
	 * bytes is the size of one chunk. contentLength is negative when unknown.
	 */
	void onProgress(int bytes, long contentLength);
}
