/*
 * Plain holder for an account's user id, quota and consumed amount; all three are kept as strings
 * just as they are set, with no parsing.
 */
package pcloud.vdisk.api;

/**
 * Vdisk account (account/info): user id and quota
 */
public final class UserInfo {
	private String userId;
	private String quota;
	private String consumed;

	public final String getUserId() {
		return userId;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final String getQuota() {
		return quota;
	}

	public final void setQuota(String quota) {
		this.quota = quota;
	}

	public final String getConsumed() {
		return consumed;
	}

	public final void setConsumed(String consumed) {
		this.consumed = consumed;
	}
}
