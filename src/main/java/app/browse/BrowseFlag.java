package app.browse;

/**
 * A flag for what kind of information to retrieve when browsing a container.
 */


public enum BrowseFlag {
	/**
	 * Ordinals follow declaration order, so reordering these constants changes ordinal() values.
	 */
	BrowseMetadata, BrowseDirectChildren
}
