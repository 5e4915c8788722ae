/*
 * One download state change and its message, created only within this package and passed from
 * DownloadThread to its listener.
 */
package pcloud.download;

import java.util.HashMap;

public final class DownloadEvent {
	
	private DownloadState state = DownloadState.NONE;
	private String message = null;
	private HashMap extras = null;
	
	DownloadEvent(DownloadState state, String message) {
		this.state = state;
		this.message = message;
	}
	
	public final DownloadState getState() {
		return state;
	}
	public final String getMessage() {
		return message;
	}
}
