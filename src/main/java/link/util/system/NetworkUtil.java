package link.util.system;

public class NetworkUtil {
	// the folder the program is installed in (its helper programs live there)
	public static String getAppDir() {
		return SystemInfo.getInstallDir();
	}

	// folders no transfer may write into: the Windows ones where this is Windows, else their counterparts here
	public static String getWindowsDir() {
		String dir = System.getenv("SystemRoot");
		return dir != null ? dir : "/etc";
	}

	public static String getProgramFilesDir() {
		String dir = System.getenv("ProgramFiles");
		return dir != null ? dir : "/usr";
	}

	public static String getSystemDir() {
		String dir = System.getenv("SystemRoot");
		return dir != null ? dir + java.io.File.separator + "System32" : "/bin";
	}

	public static String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	// model name of this PC when its maker is Samsung (a "spc pc"), else ""
	public static String getModelName() {
		try {
			String vendor = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/sys/class/dmi/id/sys_vendor")), "UTF-8").trim();
			if (vendor.toUpperCase().contains("SAMSUNG")) {
				return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/sys/class/dmi/id/product_name")), "UTF-8").trim();
			}
		} catch (Exception e) {
		}
		return "";
	}
}
