package pcloud.sync2;

/**
 * When each media type of a peer's library last changed (milliseconds).
 */
final class MediaTimes {
	/**
	 * Zero means no change has been recorded yet for that type.
	 */
	long imageTime = 0;
	long videoTime = 0;
	long audioTime = 0;
	long documentTime = 0;
}
