package pcloud.session2;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.upnp.DeviceXmlParser;

/**
 * Process-wide store of encoding sessions, per-target reset flags and forced-stop keys. All three
 * are keyed by the same joinThree(fileId, profileId, peerId) string.
 */
public class SessionRegistry {

	private static Logger logger = LoggerFactory
			.getLogger(SessionRegistry.class);

	private static SessionRegistry instance = null;

	/**
	 * 세션들
	 */
	private Hashtable sessions = new Hashtable();

	/**
	 * 플래그들
	 */
	private Hashtable flags = new Hashtable();

	/**
	 * 강제 종료된 세션 구분값들
	 */
	private Vector forcedStops = new Vector();

	private SessionRegistry() {
	}

	public static synchronized SessionRegistry getInstance() {
		if (instance == null) {
			instance = new SessionRegistry();
		}
		return instance;
	}

	/**
	 * 세션이 존재하는가
	 * 
	 * @param peerId
	 * @param fileId
	 * @param profileId
	 * @return
	 */
	public final boolean hasSession(String peerId, String fileId,
			String profileId) {

		// Callers pass (peerId, fileId, profileId), but the key is always built as fileId,
		// profileId, peerId. Every method here keeps that order so all three maps share one key
		// format.
		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		Object value = sessions.get(key);

		if (value == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 세션을 생성한다.
	 * 
	 * @param peerId
	 * @param fileId
	 * @param profileId
	 * @return
	 */
	public final int createSession(String peerId, String fileId,
			String profileId) {

		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		synchronized (sessions) {
			// put replaces any session already stored under this key. Creating a session again
			// therefore resets its use count and priority to 0.
			sessions.put(key, new Session(fileId, profileId, peerId, 0,
					System.currentTimeMillis()));
		}

		// This always returns 0, whether or not a session was replaced.
		return 0;
	}

	/**
	 * 지정한 파일 Id와 프로파일 Id로 관리되고 있는 모든 세션을 삭제한다.
	 * 
	 * @param fileId
	 * @param profileId
	 * @return
	 */
	public final boolean removeSessions(String fileId, String profileId) {

		// Matches are collected first and removed after the scan, so the values view is never
		// changed while it is being iterated.
		Vector vector = new Vector();

		// Hashtable methods lock on the table itself. Holding the same monitor keeps other puts
		// and removes from interleaving with the scan and removal.
		synchronized (sessions) {
			Collection collection = sessions.values();

			Iterator iterator = collection.iterator();

			while (iterator.hasNext()) {
				Session session = (Session) iterator.next();
				// This match ignores case. Key lookups elsewhere go through Hashtable.get, which
				// matches the joined key exactly.
				if (session.getFileId().equalsIgnoreCase(fileId)
						&& session.getProfileId().equalsIgnoreCase(profileId)) {
					vector.add(session);
				}
			}

			Iterator iterator2 = vector.iterator();

			while (iterator2.hasNext()) {
				Session session = (Session) iterator2.next();
				sessions.remove(session.getKey());
			}
		}
		return true;
	}

	/**
	 * 인코딩 작업의 우선 순위를 반환한다.
	 * 
	 * @param peerId
	 * @param fileId
	 * @param profileId
	 * @return
	 */
	public final int getPriority(String peerId, String fileId,
			String profileId) {

		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		Session session = (Session) sessions.get(key);

		if (session != null) {
			return session.getPriority();
		} else {
			logger.info("file id : [" + fileId + "], profile id : ["
					+ profileId + "], peer id : [" + peerId + "] - no session");
		}
		// -1 means there is no session for these ids. Any other value is whatever setPriority
		// stored.
		return -1;
	}

	/**
	 * 인코딩 작업의 우선 순위를 설정한다.
	 * 
	 * @param peerId
	 * @param fileId
	 * @param profileId
	 * @param value
	 */
	public final void setPriority(String peerId, String fileId,
			String profileId, int value) {

		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		Session session = (Session) sessions.get(key);

		if (session != null) {
			session.setPriority(value);
		} else {
			logger.info("file id : [" + fileId + "], profile id : ["
					+ profileId + "], peer id : [" + peerId + "] - no session");
		}
	}

	/**
	 * 지정한 파일 Id를 관리하는 세션을 설정한다.
	 * 
	 * @param peerId
	 * @param fileId
	 * @param profileId
	 * @param priority
	 */
	public final void setUseCount(String peerId, String fileId,
			String profileId, int priority) {

		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		Session session = (Session) sessions.get(key);

		session.setLastAccessTime(System.currentTimeMillis());
		session.setUseCount(0);

	}

	/**
	 * 지정한 파일 Id를 관리하는 세션의 사용 횟수를 반환한다.
	 * 
	 * @param peerId
	 * @param fileId
	 * @param profileId
	 * @return
	 */
	public final int getUseCount(String peerId, String fileId,
			String profileId) {

		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		Session session = (Session) sessions.get(key);

		if (session != null) {
			session.setLastAccessTime(System.currentTimeMillis());
			return session.getUseCount();
		}

		logger.info("file id : [" + fileId + "], profile id : [" + profileId
				+ "], peer id : [" + peerId + "] - no session");

		// -1 means there is no session, which keeps it distinct from a real count of 0.
		return -1;
	}

	/**
	 * 지정한 파일 Id를 관리하는 세션의 사용 횟수를 1회 증가시킨다.
	 * 
	 * @param peerId
	 * @param fileId
	 * @param profileId
	 */
	public final void incrementUseCount(String peerId, String fileId,
			String profileId) {

		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		Session session = (Session) sessions.get(key);

		if (session != null) {
			session.incrementUseCount();
		} else {
			logger.info("file id : [" + fileId + "], profile id : ["
					+ profileId + "], peer id : [" + peerId + "] - no session");
		}
	}

	/**
	 * 접속 대상의 플래그를 설정한다.
	 * 
	 * @param fileId
	 * @param profileId
	 * @param peerId
	 * @param flag
	 */
	public final void setReset(String fileId, String profileId, String peerId,
			boolean flag) {

		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);
		// Flags are stored as the strings "true" and "false". getFlag compares them ignoring case
		// and treats a missing key as false.
		flags.put(key, flag == true ? "true" : "false");
	}

	/**
	 * 접속 대상의 플래그를 반환한다.
	 * 
	 * @param fileId
	 * @param profileId
	 * @param peerId
	 * @return
	 */
	public final boolean getFlag(String fileId, String profileId,
			String peerId) {

		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		String value = (String) flags.get(key);

		if (value == null) {
			return false;
		}

		return value.equalsIgnoreCase("true");
	}

	/**
	 * 인코딩 강제 종료 정보 추가
	 * 
	 * @param fileId
	 * @param profileId
	 * @param peerId
	 */
	public final void addForcedStop(String fileId, String profileId,
			String peerId) {
		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		// Vector keeps duplicates. Adding the same key twice needs two clearForceStopped calls,
		// because remove drops only the first match.
		forcedStops.add(key);
	}

	/**
	 * 인코딩 강제 종료 정보 제거
	 * 
	 * @param fileId
	 * @param profileId
	 * @param peerId
	 */
	public final void clearForceStopped(String fileId, String profileId,
			String peerId) {
		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		// remove returns true only when the key was present, so unknown keys are not logged.
		if (forcedStops.remove(key)) {
			logger.info("Remove Forcing Stopped Session Key :" + key);
		}
	}

	/**
	 * 지정한 문자열을 포함하는 강제 종료 정보 제거
	 * 
	 * @param volume
	 */
	public final void removeForcedStopsContaining(String volume) {

		// Matches are gathered first and removed in a second pass. Removing through forcedStops
		// while iterating it would throw ConcurrentModificationException.
		Vector vector = new Vector();

		Iterator iterator = forcedStops.iterator();

		while (iterator.hasNext()) {
			String compare = (String) iterator.next();
			// This is a substring test on the whole joined key. A key containing volume in any of
			// its three parts is removed.
			if (compare.contains(volume)) {
				vector.add(compare);
			}
		}

		iterator = vector.iterator();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();

			forcedStops.remove(key);
		}
	}

	/**
	 * 인코딩 강제 종료 정보 확인
	 * 
	 * @param fileId
	 * @param profileId
	 * @param peerId
	 * @return
	 */
	public final boolean isForceStopped(String fileId, String profileId,
			String peerId) {
		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);
		// This is an exact, case-sensitive match on the joined key.
		return forcedStops.contains(key);
	}
}
