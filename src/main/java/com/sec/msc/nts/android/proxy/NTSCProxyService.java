/*
 * Holds one public, mutable static flag, LOG_SHOW, which starts as true.
 */
package com.sec.msc.nts.android.proxy;

public class NTSCProxyService {

    public static boolean LOG_SHOW = true;
}
