package pcloud.onedrive;

/**
 * OneDrive API를 통해서 사용자의 계정을 정보를 보유한다.
 */
public final class UserInfo {
	/**
	 * email: String
	 */
	private String email;

	public final String getEmail() {
		return email;
	}

	public final void setEmail(String email) {
		this.email = email;
	}
}
