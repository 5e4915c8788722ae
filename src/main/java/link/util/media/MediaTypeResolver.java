package link.util.media;

import java.io.File;

/**
 * Media kind of a file, from its extension.
 */
public final class MediaTypeResolver {

	private MediaTypeResolver() {
	}

	/** "Image", "Video", "Audio" or "Document"; null when the file is none of these */
	public static String getMediaType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		MediaTypes type = MediaTypes.fromExtension(name.substring(dot + 1));
		return type == null ? null : type.getName();
	}
}
