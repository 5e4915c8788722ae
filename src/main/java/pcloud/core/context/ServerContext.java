package pcloud.core.context;

import pcloud.media.StatusStore;
import pcloud.signin.SignInManager;

public class ServerContext {
	private static ServerLifecycle lifecycle = null;

	public static void setLifecycle(ServerLifecycle value) {
		lifecycle = value;
	}

	// 그룹 해제: 전송 중지, 세션 정리, NTS 종료
	public static void shutdown() {
		SignInManager.releaseAllGroups();
	}

	// 트레이에서 로그아웃된 그룹은 비활성 사용자로 남는다
	public static boolean isLoggedOutByTray(String guid) {
		return guid != null && StatusStore.getInstance().getInactiveUserId(guid) != null;
	}
}
