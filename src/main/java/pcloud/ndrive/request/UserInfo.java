/*
 * Holds a registered user's userId, userIdx and cmsDomain as plain strings filled through setters;
 * nothing checks or converts them, and each getter returns null until its setter runs.
 */
package pcloud.ndrive.request;

/**
 * NDrive registered user (extGetRegisterUserInfo.xml)
 */
public final class UserInfo {
	private String userId;
	private String userIdx;
	private String cmsDomain;

	public final String getUserId() {
		return userId;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final String getUserIdx() {
		return userIdx;
	}

	public final void setUserIdx(String userIdx) {
		this.userIdx = userIdx;
	}

	public final String getCmsDomain() {
		return cmsDomain;
	}

	public final void setCmsDomain(String cmsDomain) {
		this.cmsDomain = cmsDomain;
	}
}
