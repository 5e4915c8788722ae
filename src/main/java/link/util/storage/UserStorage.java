package link.util.storage;

import link.util.agent.TrayAgent;

// the storage root of a user: the home folder the tray agent reports for that user
public class UserStorage {
	private final String userId;

	private UserStorage(String userId) {
		this.userId = userId;
	}

	public static UserStorage forUser(String userId) {
		return new UserStorage(userId);
	}

	public String getRootPath() {
		return TrayAgent.get(userId).getMyHomeFolder();
	}
}
