package link.util.system;

public class SystemInfo {
	public static String getInstallDir() {
		return System.getProperty("orbitshare.install", System.getProperty("user.dir"));
	}

	public static String getDataPath() {
		return SystemConfig.dataPath;
	}

	// music transcode jobs that may run at the same time
	public static int getMaxJobCount() {
		return 1;
	}

	// milliseconds after boot before the server starts
	public static long getLazyStartTime() {
		return Long.getLong("orbitshare.lazyStart", 0L);
	}
}
