package link.util.system;

public class SystemSettings {
	public static String getLogDirectory() {
		return AppConfig.logDir;
	}

	// transcoder process priority class (0..2); -1 leaves it unset
	public static int getPriorityClass() {
		return -1;
	}
}
