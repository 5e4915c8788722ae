/*
 * Lists the kinds a media item can take, including folder variants.
 */
package pcloud.media;

public enum MediaType {
	Unknown, Image, Audio, Video, Document, File, Album,
			Artist, Genre, FolderImage,
					FolderAudio, FolderVideo, FolderDocument, FolderAll
}
