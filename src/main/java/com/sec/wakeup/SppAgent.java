/*
 * Wraps native remote wake-up routines from the SppAgentSvc library in public Java methods. The
 * library loads once, during class initialization. Most wrappers catch Exception, print its stack
 * trace and return a fallback: -1 for int results and false for boolean results. GetRegistrationID
 * has no such guard.
 */
package com.sec.wakeup;

public class SppAgent {

	static {
		// If loading throws, the class cannot initialize, so no wrapper is ever reachable without
		// the library.
		System.loadLibrary("SppAgentSvc");
	}

	private native int SyncStatusWithHWModule(boolean bNeedProvision);
	private native int EnableRemoteWakeUpModule(boolean status);
	private native String GetRegistrationIDModule();

	private native boolean IsRemoteWakeUpEnabledModule();
	private native boolean IsRemoteWakeUpPossibleModule();
	private native boolean SetUpUpdateInfoModule(String strUrl, String strPhysicalAddress, String token, String strGroupId, String StrAuthType);
    private native void SetSuspendStateModule();
    private native boolean IsWifiRWPossibleModule();

	public String GetRegistrationID() {
		// With no try/catch, any exception from the native call propagates to the caller.
		return GetRegistrationIDModule();
	}

	public int EnableRemoteWakeUp(boolean status) {
		// -1 remains the result only when an Exception is thrown; Errors such as
		// UnsatisfiedLinkError bypass the catch.
		int nResult = -1;
		try {
			nResult = EnableRemoteWakeUpModule(status);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nResult;
	}
	
	public int SyncStatusWithHW(boolean bNeedProvision) {
		int nResult = -1;
		try {
			nResult = SyncStatusWithHWModule(bNeedProvision);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nResult;
	}
	
	public boolean IsRemoteWakeUpEnabled() {
		// A false result cannot tell disabled apart from a failed query.
		boolean bResult = false;
		try {
			bResult = IsRemoteWakeUpEnabledModule();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}

	public boolean SetUpUpdateInfo(String strUrl, String strPhysicalAddress, String token, String strGroupId, String StrAuthType) {
		boolean bResult = false;
		try {
			bResult = SetUpUpdateInfoModule(strUrl, strPhysicalAddress, token, strGroupId, StrAuthType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
	public boolean IsRemoteWakeUpPossible() {
		boolean bResult = false;
		try {
			bResult = IsRemoteWakeUpPossibleModule();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}

	public void SetSuspendState() {
		try {
			SetSuspendStateModule();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public boolean IsWifiRemoteWakeUpPossible() {
        boolean bResult = false;
        try {
            bResult = IsWifiRWPossibleModule();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bResult;
    }
}
