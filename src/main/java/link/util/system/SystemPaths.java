/*
 * Fixed paths of the server's folders, derived from SystemConfig's data and temp paths. The
 * constants are computed once when the class loads. Several are plain aliases of dataPath; the
 * others join sub-folders with the platform separator. It also holds a staging flag and builds the
 * HLS output and template paths on each call.
 */
package link.util.system;

// logLevel, homeDir and logDir are the fields of AppConfig, read through this class
public class SystemPaths extends AppConfig {
	public static final String dataPath = SystemConfig.dataPath;
	public static final String tempPath = SystemConfig.tempPath;
	public static final String dataRoot = dataPath;
	public static final String dataDir = dataPath;
	public static final String appDataDir = dataPath;
	public static final String appDataPath = dataPath;
	public static final String playlistDir = dataPath + java.io.File.separator + "playlist";
	// transfer sessions, cloud sessions and downloads
	public static final String baseDir = dataPath;
	public static final String tempDir = tempPath;
	public static final String daaTempDir = tempPath + java.io.File.separator + "daa";
	/**
	 * With dataPath /data on a Unix-like system this is /data/sessions/transfer; the two lines
	 * below differ only in the last folder.
	 */
	public static final String LogDirectory = dataPath + java.io.File.separator + "sessions" + java.io.File.separator + "transfer";
	public static final String ExternalDirectory = dataPath + java.io.File.separator + "sessions" + java.io.File.separator + "external";
	public static final String DmsDirectory = dataPath + java.io.File.separator + "sessions" + java.io.File.separator + "dms";
	public static final String CacheDirectory = dataPath + java.io.File.separator + "cache";
	public static final String downloadFolder = dataPath + java.io.File.separator + "download";

	// sign-in server is the staging one (set from the connection info)
	private static boolean staging = false;

	public static boolean isStaging() {
		return staging;
	}

	public static void setStaging(boolean value) {
		staging = value;
	}

	public static String getOutputPath() {
		return dataPath + java.io.File.separator + "hls";
	}

	/**
	 * Rooted at the install dir, not the data path.
	 */
	public static String getTemplatePath() {
		return SystemInfo.getInstallDir() + java.io.File.separator + "template";
	}
}
