/*
 * Maps file extensions to four media kinds and gives a MIME type for each extension. Each constant
 * is built from a display name and a flat list of extension and MIME type pairs, which are loaded
 * into that constant's own map. Lookups lower-case the extension with the root locale, so the
 * stored keys must be lower case. fromExtension tries the kinds in declaration order and returns
 * the first one that holds the extension.
 */
package link.util.media;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Media kinds of the library with the file extensions (and their MIME types) that belong to each.
 */
public enum MediaTypes {
	/**
	 * The arguments after the name alternate between an extension and its MIME type, and several
	 * extensions may share one MIME type.
	 */
	IMAGE("Image",
			"jpg", "image/jpeg", "jpeg", "image/jpeg", "jpe", "image/jpeg", "png", "image/png", "gif", "image/gif",
			"bmp", "image/bmp", "tif", "image/tiff", "tiff", "image/tiff", "wbmp", "image/vnd.wap.wbmp", "webp", "image/webp"),
	VIDEO("Video",
			"mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "3g2", "video/3gpp2", "avi", "video/x-msvideo",
			"wmv", "video/x-ms-wmv", "asf", "video/x-ms-asf", "mkv", "video/x-mkv", "mov", "video/quicktime",
			"mpg", "video/mpeg", "mpeg", "video/mpeg", "ts", "video/mp2t", "tp", "video/mp2t", "trp", "video/mp2t",
			"m2ts", "video/mp2t", "mts", "video/mp2t", "flv", "video/x-flv", "webm", "video/webm", "divx", "video/divx",
			"vob", "video/mpeg"),
	AUDIO("Audio",
			"mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wma", "audio/x-ms-wma", "wav", "audio/wav",
			"ogg", "audio/ogg", "oga", "audio/ogg", "flac", "audio/flac", "amr", "audio/amr", "mid", "audio/midi",
			"midi", "audio/midi", "3ga", "audio/3gpp", "awb", "audio/amr-wb", "imy", "audio/imelody"),
	DOCUMENT("Document",
			"pdf", "application/pdf", "txt", "text/plain", "doc", "application/msword",
			"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"ppt", "application/vnd.ms-powerpoint",
			"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
			"hwp", "application/x-hwp", "rtf", "application/rtf", "odt", "application/vnd.oasis.opendocument.text",
			"ods", "application/vnd.oasis.opendocument.spreadsheet", "odp", "application/vnd.oasis.opendocument.presentation");

	private final String name;
	private final Map<String, String> mimeTypes = new LinkedHashMap<>();

	/**
	 * Pairs are read two at a time, and the i + 1 bound skips an odd trailing element that has no
	 * partner. A repeated extension keeps the later MIME type but stays at its first position in
	 * the LinkedHashMap.
	 */
	MediaTypes(String name, String... extensionsAndMimeTypes) {
		this.name = name;
		for (int i = 0; i + 1 < extensionsAndMimeTypes.length; i += 2) {
			mimeTypes.put(extensionsAndMimeTypes[i], extensionsAndMimeTypes[i + 1]);
		}
	}

	/** "Image", "Video", "Audio" or "Document" */
	public String getName() {
		return name;
	}

	public boolean contains(String extension) {
		// Null gives false rather than an exception, and "JPG" matches because it becomes "jpg".
		return extension != null && mimeTypes.containsKey(extension.toLowerCase(Locale.ROOT));
	}

	/** MIME type of the extension, or null when the extension is not of this kind */
	public String getMimeType(String extension) {
		return extension == null ? null : mimeTypes.get(extension.toLowerCase(Locale.ROOT));
	}

	/** The kind the extension belongs to, or null */
	public static MediaTypes fromExtension(String extension) {
		// Declaration order would decide a tie, but no extension in the lists above belongs to two
		// kinds, so the result is unique.
		for (MediaTypes type : values()) {
			if (type.contains(extension)) {
				return type;
			}
		}
		// A null extension also ends here, because contains rejects it for every kind.
		return null;
	}
}
