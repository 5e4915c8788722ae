package link.util.system;

// the install folder that the installer records (the Windows registry on that host)
public class Reg {

	public static String getInstallPath() {
		return SystemInfo.getInstallDir();
	}
}
