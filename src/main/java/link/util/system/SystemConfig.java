/*
 * Gathers storage paths under AppConfig.homeDir, expiry periods in hours, and fixed streaming and
 * music transcoding settings. The path fields are computed once from AppConfig values when the
 * class loads, so changing dataPath later does not change tempPath, commonPath or userPath. The
 * work list and music cache getters, however, read dataPath on each call.
 */
package link.util.system;

import java.io.File;

public class SystemConfig {
	public static String dataPath = AppConfig.homeDir;
	public static String tempPath = dataPath + File.separator + "temp";
	public static String commonPath = dataPath + File.separator + "common";
	public static String userPath = dataPath + File.separator + "user";
	public static String logPath = AppConfig.logDir;
	public static String userLogPath = logPath + File.separator + "user";

	public static int tempExpiredHours = 24;
	public static int commonExpiredHours = 24;
	/**
	 * The log and session expiries are one week, 168 hours.
	 */
	public static int logExpiredHours = 24 * 7;
	public static int userLogExpiredHours = 24 * 7;
	public static int sessionExpiredHours = 24 * 7;

	// HLS streaming and transcoder settings
	public static int getSegmentDuration() {
		return 5;
	}

	public static int getBufferDuration() {
		return 10;
	}

	public static int getSegmentsForPlay() {
		return 2;
	}

	public static int getMaxTranscoderCount() {
		// Integer.getInteger reads a system property, not an environment variable, and a missing
		// or non-numeric value gives 2.
		return Integer.getInteger("orbitshare.maxTranscoders", 2);
	}

	public static int getCacheLimitCount() {
		return 10;
	}

	// music transcoding (kbps, channels, Hz)
	public static int getBitrate() {
		return 128;
	}

	public static int getChannels() {
		return 2;
	}

	public static int getSampleRate() {
		return 44100;
	}

	public static String getWorkListFilePath() {
		return dataPath + File.separator + "music_work_list.txt";
	}

	public static String getMusicCacheDir() {
		return dataPath + File.separator + "music";
	}

	// a bare name is looked up on PATH
	public static String getTranscoderPath() {
		return System.getProperty("orbitshare.transcoder", "transcoder");
	}

	public static String getTranscodeConfig() {
		return SystemPaths.getTemplatePath() + File.separator + "profile_pc_music.xml";
	}
}
