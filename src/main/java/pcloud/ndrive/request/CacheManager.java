package pcloud.ndrive.request;

/**
 * The NDrive user of the current sync, kept after the user info request.
 */
public final class CacheManager {
	/**
	 * Volatile, so a value set on one thread is seen by the others. It is null until assigned.
	 */
	public static volatile UserInfo userInfo;

	private CacheManager() {
	}
}
