package app.didl;

/**
 * Type of UPnP content directory item.
 */
public enum ItemType {

	/**
	 * Ordinals follow declaration order; appending constants keeps existing ordinals stable.
	 */
	Container, Image, Video, Audio, Unknown
}
