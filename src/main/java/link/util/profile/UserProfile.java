package link.util.profile;

// the operating system profile of the user the program runs as
public final class UserProfile {

	// the program runs as one user: every name has that user's profile
	public static UserProfile forName(String name) {
		return new UserProfile();
	}

	public final String getHomePath() {
		return System.getProperty("user.home");
	}
}
