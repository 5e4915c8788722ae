package pcloud.media;

/*
 * Indicator which defines what repeat mode the playlist should utilize.
 * @param None Do not repeat. End of current play action.
 * @param One Repeat current media file.
 * @param All Continue play until the end of list, then return to first item.
 */

public enum RepeatMode {
	/**
	 * Declaration order fixes ordinal() and values(); inserting a constant shifts both.
	 */
	NONE,
    ONE,
    ALL
}
