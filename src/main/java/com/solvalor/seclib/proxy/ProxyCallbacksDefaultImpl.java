/*
 * Logs proxy connect and disconnect notifications only when NTSCProxyService.LOG_SHOW is true, and
 * always answers a disconnect with 0.
 */
package com.solvalor.seclib.proxy;

import android.util.Log;

import com.sec.msc.nts.android.proxy.NTSCProxyService;

public class ProxyCallbacksDefaultImpl implements ProxyCallbacks {

    @Override
    public int presDisconnNotify(int errorCode) {
        // Returned to ProxyLibJNI, which stores it in retry_flag_ and hands it back to the native
        // caller.
        int enableRetry = 0;

        if (NTSCProxyService.LOG_SHOW)
            Log.e("SCONEProxyService", "presDisconnNotify called. arg0: " + errorCode + ", return: " + enableRetry);

        return enableRetry;
    }

    @Override
    public void presConnNotify() {
        if (NTSCProxyService.LOG_SHOW)
            Log.e("SCONEProxyService", "presConnNotify called");
    }

}
