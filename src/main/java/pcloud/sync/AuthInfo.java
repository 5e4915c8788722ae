/*
 * Holds the access token, refresh token and user id of one account. Instances come only from the
 * static create factories and expose read-only getters, so values never change after creation.
 */
package pcloud.sync;

public class AuthInfo {

	private String accessToken = null;
	private String refreshToken = null;
	private String userId = null;

	private AuthInfo(String accessToken, String refreshToken, String userId, String info) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.userId = userId;
	}

	/**
	 * Both factories build the same object; this three-argument form passes null for info.
	 */
	public static AuthInfo create(String accessToken, String refreshToken, String userId) {
		return new AuthInfo(accessToken, refreshToken, userId, null);
	}
	public static AuthInfo create(String accessToken, String refreshToken, String userId, String info) {
		return new AuthInfo(accessToken, refreshToken, userId, info);
	}

	public final String getAccessToken() {
		return accessToken;
	}
	public final String getRefreshToken() {
		return refreshToken;
	}
	public final String getUserId() {
		return userId;
	}
}
