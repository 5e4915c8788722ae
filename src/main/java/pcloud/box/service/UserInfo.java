/*
 * Carries one Box account record, its id, login and storage total and used, as plain strings
 * behind getters and setters; nothing here parses or checks them, so the space figures keep
 * whatever text the caller set.
 */
package pcloud.box.service;

/**
 * Box account (users/me): login and storage space
 */
public final class UserInfo {
	private String id;
	private String login;
	private String spaceAmount;
	private String spaceUsed;

	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final String getLogin() {
		return login;
	}

	public final void setLogin(String login) {
		this.login = login;
	}

	public final String getSpaceAmount() {
		return spaceAmount;
	}

	public final void setSpaceAmount(String spaceAmount) {
		this.spaceAmount = spaceAmount;
	}

	public final String getSpaceUsed() {
		return spaceUsed;
	}

	public final void setSpaceUsed(String spaceUsed) {
		this.spaceUsed = spaceUsed;
	}
}
