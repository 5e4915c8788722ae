package pcloud.media;

/*
 * Where the items of a play list come from: a DLNA media server, a cloud storage,
 * this PC's library or a remote device of the group.
 */
public enum SourceType {
	DMS,
	STORAGE,
	LOCAL,
	REMOTE
}
