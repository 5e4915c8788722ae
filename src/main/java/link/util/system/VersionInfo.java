/*
 * Reports the jar manifest's implementation version, else the built-in VERSION constant.
 */
package link.util.system;

public class VersionInfo {
	private static final String VERSION = "2.0";

	public static String getVersion() {
		String version = VersionInfo.class.getPackage().getImplementationVersion();
		return version != null ? version : VERSION;
	}
}
