/*
 * Static access to platform details. Native JniSys calls supply the language code, tick count and
 * serial number. OS and JVM properties are read once from system properties during class
 * initialization. The OS type defaults to Windows and becomes MAC_OS_X only when os.name contains
 * "Mac OS". Getters return the cached strings, and info() logs them.
 */
package sconnect.system;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OS {
    private static Logger logger = LoggerFactory.getLogger(OS.class);

    static {
        System.loadLibrary("JniSys");
    }

    public enum OSType {
        MAC_OS_X,
        Windows
    };

    private static native String getLanguageCode();

    public OS(){
    }

    public static String getLanguage(){
        return getLanguageCode();
    }

    private static native long getTickCountTime();

    public static String getMainBoardSerialNumber(){
        return getSerialNumber();
    }

    private static native String getSerialNumber();

    public static long getTickCount(){
        return getTickCountTime();
    }

    /**
     * Default that stays in effect for every os.name lacking "Mac OS", including systems other
     * than Windows.
     */
    private static OSType type = OSType.Windows;

    private static String name = "";
    private static String arch = "";
    private static String version = "";

    private static String jvmArch = "";
    private static String jreVersion = "";
    private static String jreVendor = "";

    static {
        // Static initializers run in textual order, so this block runs after the empty-string
        // defaults above and is not overwritten by them. If os.name is absent, name.contains
        // throws; the exception is logged and later fields keep their defaults.
        try {
            final String keyOSName      = "os.name";
            final String keyOSVersion   = "os.version";
            final String keyOSArch      = "os.arch";
            final String keyJVMArch     = "sun.arch.data.model";
            final String keyJavaVersion = "java.version";
            final String keyJavaVendor  = "java.vendor";

            name = System.getProperty(keyOSName);

            if(name.contains("Mac OS")) {
                type = OSType.MAC_OS_X;
            }

            version = System.getProperty(keyOSVersion);
            arch = System.getProperty(keyOSArch);

            // getProperty returns null when a JVM lacks this key, so getJvmArch() can return null.
            jvmArch = System.getProperty(keyJVMArch);

            jreVersion = System.getProperty(keyJavaVersion);
            jreVendor = System.getProperty(keyJavaVendor);
        }
        catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    public static String getName(){
        return name;
    }

    public static String getArch(){
        return arch;
    }

    public static String getVersion() {
        return version;
    }

    /**
     * Parses the version as a double and falls back to 5.1 when it is empty or unparsable. For
     * example, "10.0" gives 10.0, while "10.15.7" fails parsing and gives 5.1.
     */
    public static double getOSVersion(){
        if(version.isEmpty()) {
            return 5.1;
        }
        try{
            return Double.valueOf(version);
        }
        catch(NumberFormatException nfe){
            return 5.1;
        }
    }

    public static String getJvmArch() {
        return jvmArch;
    }

    public static OSType getType() {
        return type;
    }

    public static void info()
    {
        logger.error("<<< The information about OS >>>");
        logger.error("Name of the OS         : "+name);
        logger.error("Version of the OS      : "+version);
        logger.error("Architecture of The OS : "+arch);

        logger.error("Version of JRE         : "+jreVersion);
        logger.error("Vendor of JRE          : "+jreVendor);

        logger.error("Version of The JVM \t : "+jvmArch);
    }
}
