/*
 * Wraps a native wake-up agent behind one lazily created shared instance. The agent is built only
 * on Windows with an OS version of 6.2 or higher. On any other platform the agent stays null, so
 * every method either does nothing or returns a neutral value: an empty string, false, or -1.
 * Integer status codes from the agent count as success only when they equal 1000, and any other
 * code is turned into log text by getErrorMessage. Callers obtain the instance through getInstance
 * and then push update info, sync or toggle wake-up, or suspend.
 */
package app.wakeup;

import com.sec.wakeup.SppAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sconnect.system.OS;

public class RemoteWakeUpManager {
	private static Logger log = LoggerFactory
			.getLogger(RemoteWakeUpManager.class);

	private SppAgent sppAgent = null;

	private static RemoteWakeUpManager instance = null;
	private boolean remoteWakeUpPossible = false;

	/**
	 * Synchronized so that concurrent first calls still create a single instance, which means the
	 * constructor's platform check runs once per JVM.
	 */
	public static synchronized RemoteWakeUpManager getInstance() {
		if (instance == null) {
			instance = new RemoteWakeUpManager();
		}
		return instance;
	}

	private RemoteWakeUpManager() {
		// A version of 6.1, or any non-Windows type, fails this test, leaving sppAgent null for
		// the object's lifetime.
		if (OS.getType() == OS.OSType.Windows && OS.getOSVersion() >= 6.2) {
			log.info("initialize SppAgent");
			sppAgent = new SppAgent();
			remoteWakeUpPossible = sppAgent.IsRemoteWakeUpPossible();
		}
	}
	
	public final void syncStatus(boolean bSync) {
		if (sppAgent != null) {
			int iStatus = sppAgent.SyncStatusWithHW(bSync);
			// 1000 is the SppAgent success code
			if (iStatus == 1000) {
				log.info("SyncStatusWithHW success");
			} else {
				String errorMsg = getErrorMessage(iStatus);
				log.error("SyncStatusWithHW fail - " + errorMsg);
			}
		}
	}

	public final String getRegistrationId() {
		if (sppAgent != null) {
			return sppAgent.GetRegistrationID();
		}
		// Returns an empty string rather than null when there is no agent, so callers can use the
		// result without a null check.
		return "";
	}

	public final boolean isEnabled() {
		if (sppAgent != null) {
			return sppAgent.IsRemoteWakeUpEnabled();
		}
		return false;
	}

	public final boolean isRemoteWakeUpPossible() {
		if (sppAgent != null) {
			// Queries the agent again on every call and overwrites the value cached by the
			// constructor, so a change reported by the agent shows up here.
			remoteWakeUpPossible = sppAgent.IsRemoteWakeUpPossible();
			log.info("### isRemoteWakeUpPossible : " + remoteWakeUpPossible);
			return remoteWakeUpPossible;
		}
		log.info("### isRemoteWakeUpPossible : false (sppAgentLib == null)");
		return false;

	}

	public synchronized final int enableRemoteWakeUp(boolean bEnable) {
		// Stays -1 when there is no agent, which keeps that case apart from any code the agent
		// returns, such as 1000 or 4005.
		int iStatus = -1;
		if (sppAgent != null) {
			iStatus = sppAgent.EnableRemoteWakeUp(bEnable);
			if (iStatus == 1000) {
				if (bEnable) {
					log.info("RemoteWakeup enabled");
				} else {
					log.info("RemoteWakeup disabled");
				}
			} else {
				String errorMsg = getErrorMessage(iStatus);
				log.error("EnableRemoteWakeUp error - " + errorMsg);

			}
		}
		return iStatus;
	}

	/**
	 * Maps agent status codes to log text; a code missing from the table, such as 42, falls to the
	 * default and yields "42: Unkown ".
	 */
	private static String getErrorMessage(int error) {
		String errorMessage;
		switch (error) {
		case 3000:
			errorMessage = "3000 : Internet connection error ";
			break;
		case 4001:
			errorMessage = "4001 : Windows socket 초기화 실패 ";
			break;
		case 4002:
			errorMessage = "4002 : Windows socket 생성 실패 ";
			break;
		case 4003:
			errorMessage = "4003 : Windows socket 연결 실패 ";
			break;
		case 4004:
			errorMessage = "4004 : 인증서 파일 찾을 수 없음 ";
			break;
		case 4005:
			errorMessage = "4005 : SSL 생성 실패 ";
			break;
		case 4006:
			errorMessage = "4006 : SSL 연결 실패 ";
			break;
		case 4007:
			errorMessage = "4007 : Provisioning data 전송 실패";
			break;
		case 4008:
			errorMessage = "4008 : Provisioning reply data 수신 실패 ";
			break;
		case 4009:
			errorMessage = "4009 : Initialize data 전송 실패 ";
			break;
		case 4010:
			errorMessage = "4010 : Initialize reply data 수신 실패 ";
			break;
		case 4011:
			errorMessage = "4011 : Registration data 전송 실패 ";
			break;
		case 4012:
			errorMessage = "4012 : Registration reply data 수신 실패 ";
			break;
		case 4013:
			errorMessage = "4013 : Deregistration data 전송 실패 ";
			break;
		case 4014:
			errorMessage = "4014 : Deregistration reply data 수신 실패 ";
			break;
		case 5001:
			errorMessage = "5001 : Marvell Driver 열기 실패 ";
			break;
		case 5002:
			errorMessage = "5002 : Provisioning reply data 오류 ";
			break;
		case 2001:
			errorMessage = "2001 : Remote wakeup 하드웨어 미지원";
			break;
		case 2002:
			errorMessage = "2002 : DeviceID 설정 실패 -> MAC address를 가져올 수 없음.";
			break;
		case 2003:
			errorMessage = "2003 : Marvell Driver 데이터 삭제 실패 ";
			break;
		default:
			errorMessage = error + ": Unkown ";
			break;
		}

		return errorMessage;
	}

	public final void setUpdateInfo(String strUrl, String strPhysicalAddress,
			String token, String strGroupId, String StrAuthType) {

		log.info("### SppAgent SetUpUpdateInfo ###");
		log.info("### strUrl            : " + strUrl);
		log.info("### strPhysicalAddress: " + strPhysicalAddress);
		// Masks the token so the log records only whether it was null, never its value.
		log.info("### token             : " + (token == null ? null : "****"));
		log.info("### strGroupId        : " + strGroupId);
		log.info("### StrAuthType       : " + StrAuthType);

		if (sppAgent != null) {
			boolean result = sppAgent.SetUpUpdateInfo(strUrl,
					strPhysicalAddress, token, strGroupId,
					StrAuthType);
			if (result) {
				log.info("SetUpUpdateInfo success");
			} else {
				log.error("SetUpUpdateInfo fail");
			}
		}

	}

	public final void suspend() {
		if(sppAgent != null){
			// The start and end lines bracket the agent call, so its duration can be read from the
			// log timestamps.
			log.info("sleep (start)");
			sppAgent.SetSuspendState();
			log.info("sleep (end)");
		}
	}
}
