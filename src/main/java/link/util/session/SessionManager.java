/*
 * Goes through the connection group ids that SignInManager reports and, one group at a time, stops
 * and deletes that group's sessions.
 */
package link.util.session;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.session.SessionCleaner;
import pcloud.signin.SignInManager;

public class SessionManager {
	private static Logger logger = LoggerFactory.getLogger(SessionManager.class);

	// 모든 그룹의 전송 중(SENDING)인 세션 중지
	public static void stopAll() {
		// A failure in one group ends the loop: the remaining groups are not visited and the error
		// is only logged.
		try {
			for (Iterator it = SignInManager.getConnectionGroupIds().iterator(); it.hasNext();) {
				SessionCleaner.stopAndDeleteSessions((String) it.next());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
