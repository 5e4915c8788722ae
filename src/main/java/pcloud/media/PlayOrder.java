package pcloud.media;

/*
 * Playback sequence options.
 */

public enum PlayOrder {
	/**
	 * Declaration order fixes ordinal() and values(); inserting a constant shifts both.
	 */
	NORMAL,
	RANDOM
}
