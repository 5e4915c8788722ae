/*
 * Singleton bridge to the native scone_proxy library, loaded at class initialisation; startProxy
 * stores the callback statically before starting native code, whose connection events are
 * forwarded to it.
 */
package com.solvalor.seclib.proxy;

public class ProxyLibJNI {
    static {
        System.loadLibrary("scone_proxy");
    }

    private static ProxyLibJNI instance_ = new ProxyLibJNI();
    /**
     * A null callback passed to startProxy makes disconnects return 0 and drops connect notices.
     */
    private static ProxyCallbacks callback_ = new ProxyCallbacksDefaultImpl();
    /**
     * Stays -1 until a disconnect reaches a non-null callback.
     */
    private static int retry_flag_ = -1;

    private ProxyLibJNI() {
    }

    public static synchronized ProxyLibJNI getInstance() {
        return instance_;
    }

    // Called from native code
    private int presDisconnNotify(int arg) {
        if (callback_ == null) {
            return 0;
        }
        retry_flag_ = callback_.presDisconnNotify(arg);
        return retry_flag_;
    }

    private void presConnNotify() {
        if (callback_ != null) {
            callback_.presConnNotify();
        }
    }

    public int startProxy(ProxyConfig config, ProxyCallbacks callback) {
        // Set before the native start so events raised during startup reach this callback.
        callback_ = callback;
        return startProxy_i(config);
    }

    public native int startProxy_i(ProxyConfig config);

    public native void stopProxy();

    public native ProxyConfig getProxyConfig();

    public native int getProxyStatus();

    public native void networkChanged(char network_type);
}
