/*
 * Gives the JVM temp directory from the java.io.tmpdir property.
 */
package link.util.system;

public class SystemUtil {
	public static String getJavaTempPath() {
		return System.getProperty("java.io.tmpdir");
	}
}
