package com.solvalor.seclib.proxy;

/**
 * Called on presence-server connection changes. The int returned by presDisconnNotify goes back to
 * the native library as the retry flag.
 */
public interface ProxyCallbacks {

    /**
     * Notifies caller when the proxy is disconnected from presence server.
     * \param [in]  errorCode                       error code
     * \return retry flag passed back to the native library.
     */
    int presDisconnNotify(int errorCode);

    /**
     * Notifies caller when the proxy is connected to presence server.
     */
    void presConnNotify();
}
