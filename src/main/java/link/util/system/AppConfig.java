/*
 * Holds process-wide settings that are computed when the class loads. The home folder comes from
 * the orbitshare.home system property, or else a .OrbitShare folder under the user's home. The log
 * paths are derived from homeDir only once, so assigning homeDir later does not move them.
 */
package link.util.system;

import java.io.File;

public class AppConfig {
	public static String homeDir = System.getProperty("orbitshare.home",
			System.getProperty("user.home") + File.separator + ".OrbitShare");
	public static String logDir = homeDir + File.separator + "Logs";
	public static String log4jConfigPath = homeDir + File.separator + "log4j.properties";

	// 로그 레벨 값: 2 = error, 4 = info, 5 = debug
	public static int logLevel = 2;

	/**
	 * Returns the raw logLevel system property, or null when it is unset. It does not read the
	 * logLevel field above.
	 */
	public static String getLogLevelOption() {
		return System.getProperty("logLevel");
	}

	// the updater program in the install folder
	public static final String UPDATER_FILE = "Updater.exe";

	public static final java.awt.Font KOREAN_FONT = new java.awt.Font("Malgun Gothic", java.awt.Font.PLAIN, 12);
	public static final java.awt.Font KOREAN_FONT_LARGE = new java.awt.Font("Malgun Gothic", java.awt.Font.PLAIN, 18);
	public static final java.awt.Font ENGLISH_FONT = new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12);
	public static final java.awt.Font ENGLISH_FONT_LARGE = new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 18);
	public static final java.awt.Font DEFAULT_FONT = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 12);
	public static final java.awt.Font DEFAULT_FONT_LARGE = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 18);

	// languages that put the title after the message (subject-object-verb order)
	public static boolean isReversedWordOrder() {
		// Only the language part of the default locale is compared, so both ko_KR and ko match.
		String language = LocaleManager.getLocale().getLanguage();
		return language.equals("ko") || language.equals("ja") || language.equals("tr");
	}
}
