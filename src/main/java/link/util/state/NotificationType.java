package link.util.state;

/**
 * Notifications the server asks the tray agent to show to the user.
 */
public enum NotificationType {
	INVALID_TOKEN
}
