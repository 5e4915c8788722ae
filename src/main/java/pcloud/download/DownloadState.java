/*
 * Lifecycle states a download moves through, as reported to listeners.
 */
package pcloud.download;

public enum DownloadState {
	NONE,				//0
	STARTED,		//1
	RUNNING,		//2
	FAILED,			//3
	COMPLETED	//4
}
