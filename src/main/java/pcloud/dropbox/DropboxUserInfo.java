package pcloud.dropbox;

/**
 * Mutable holder with no validation; every field stays null until its setter is called.
 */
public class DropboxUserInfo {
	private String token;
	private String email;
	/**
	 * Both capacities are kept as strings, so callers must parse them before any numeric
	 * comparison.
	 */
	private String limitCapacity;
	private String availableCapacity;

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the limitCapacity
	 */
	public String getLimitCapacity() {
		return limitCapacity;
	}

	/**
	 * @param limitCapacity the limitCapacity to set
	 */
	public void setLimitCapacity(String limitCapacity) {
		this.limitCapacity = limitCapacity;
	}

	/**
	 * @return the availableCapacity
	 */
	public String getAvailableCapacity() {
		return availableCapacity;
	}

	/**
	 * @param availableCapacity the availableCapacity to set
	 */
	public void setAvailableCapacity(String availableCapacity) {
		this.availableCapacity = availableCapacity;
	}

}
