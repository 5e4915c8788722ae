package pcloud.session2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.upnp.DeviceXmlParser;

/**
 * One encoding session. The key built in the constructor is what SessionRegistry uses to find,
 * replace and remove this entry.
 */
public class Session {

	private static Logger logger = LoggerFactory.getLogger(Session.class);

	/**
	 * 파일 Id
	 */
	private String fileId = "";

	/**
	 * 인코딩 프로파일 Id
	 */
	private String profileId = "";

	/**
	 * 세션 구분값 (파일 Id, 프로파일 Id, 피어 Id로 생성)
	 */
	private String key;

	/**
	 * 사용 횟수
	 */
	private int useCount = 0;

	/**
	 * 인코딩 작업의 우선 순위
	 */
	private int priority = 0;

	public Session(String fileId, String profileId, String peerId,
			int priority, long currentTimeMillis) {

		this.fileId = fileId;
		this.profileId = profileId;
		// The argument order fileId, profileId, peerId must match every joinThree call in
		// SessionRegistry. A different order makes lookups by the same three ids miss this
		// session.
		this.key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		logger.info("file id : [" + fileId + "], profile id : [" + profileId
				+ "], peer id : [" + peerId + "]");

		// initialize
		this.useCount = 0;
	}

	/**
	 * 파일 Id
	 * 
	 * @return
	 */
	public final String getFileId() {
		return fileId;
	}

	/**
	 * 인코딩 프로파일 Id
	 * 
	 * @return
	 */
	public final String getProfileId() {
		return profileId;
	}

	/**
	 * 구분값
	 * 
	 * @return
	 */
	public final String getKey() {
		return key;
	}

	/**
	 * 사용 횟수를 증가시킨다.
	 */
	public final void incrementUseCount() {
		// There is no locking here. Callers that share one session must serialize increments
		// themselves.
		useCount++;
	}

	/**
	 * 사용 횟수를 설정한다.
	 * 
	 * @param value
	 */
	public final void setUseCount(int value) {
		useCount = value;
	}

	/**
	 * 사용 횟수를 반환한다.
	 * 
	 * @return
	 */
	public final int getUseCount() {
		return useCount;
	}

	/**
	 * 최종 접속 시각 (저장하지 않는다.)
	 * 
	 * @param currentTimeMillis
	 */
	public final void setLastAccessTime(long currentTimeMillis) {
	}

	/**
	 * 인코딩 작업의 우선 순위
	 * 
	 * @param value
	 */
	public final void setPriority(int value) {
		this.priority = value;
	}

	/**
	 * 인코딩 작업의 우선 순위
	 * 
	 * @return
	 */
	public final int getPriority() {
		return priority;
	}

}
