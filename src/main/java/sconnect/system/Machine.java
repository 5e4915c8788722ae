/*
 * Native system helpers. The JniSys library is loaded when the class is first initialized, before
 * any of the four native methods can run.
 */
package sconnect.system;

public class Machine {

    static {
        System.loadLibrary("JniSys");
    }

    public static native void createShortCut(String targetPath, String shortCutPath, String iconPath);
    public static native int getDriveTypeW(String rootPath);
    public static native String getDriveLabel(String rootPath);
    public static native boolean isUserAnAdmin();
}
