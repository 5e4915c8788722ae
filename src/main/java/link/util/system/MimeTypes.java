/*
 * Translates between file extensions and MIME types using two tables that a static block fills
 * once. fromPath takes the extension after the last slash or backslash and the last dot.
 * getExtension drops any parameters after a semicolon and returns the first extension registered
 * for that type.
 */
package link.util.system;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MimeTypes {
	private static final Map<String, String> byExtension = new HashMap<String, String>();
	private static final Map<String, String> byMime = new HashMap<String, String>();

	/**
	 * A later registration of an extension overwrites an earlier one, while a MIME type keeps its
	 * first extension, so image/jpeg maps back to jpg. At least one extension must be passed, or
	 * extensions[0] throws.
	 */
	private static void add(String mime, String... extensions) {
		for (String ext : extensions) {
			byExtension.put(ext, mime);
		}
		if (!byMime.containsKey(mime)) {
			byMime.put(mime, extensions[0]);
		}
	}

	static {
		add("image/jpeg", "jpg", "jpeg", "jpe");
		add("image/png", "png");
		add("image/gif", "gif");
		add("image/bmp", "bmp");
		add("image/tiff", "tif", "tiff");
		add("image/webp", "webp");
		add("audio/mpeg", "mp3");
		add("audio/mp4", "m4a");
		add("audio/x-ms-wma", "wma");
		add("audio/wav", "wav");
		// Two types share wav, so fromPath("a.wav") returns the later one, audio/x-wav, while both
		// types map back to wav.
		add("audio/x-wav", "wav");
		add("audio/flac", "flac");
		add("audio/ogg", "ogg");
		add("audio/aac", "aac");
		add("audio/x-ms-asf", "asf");
		add("video/mp4", "mp4", "m4v");
		add("video/x-msvideo", "avi");
		// Likewise, avi resolves to video/avi after this line.
		add("video/avi", "avi");
		add("video/x-ms-wmv", "wmv");
		add("video/x-matroska", "mkv");
		add("video/quicktime", "mov");
		add("video/mpeg", "mpg", "mpeg");
		add("video/mp2t", "ts");
		add("video/3gpp", "3gp");
		add("video/x-flv", "flv");
		add("video/webm", "webm");
		add("text/plain", "txt");
		add("text/html", "html", "htm");
		add("text/xml", "xml");
		add("application/pdf", "pdf");
		add("application/msword", "doc");
		add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
		add("application/vnd.ms-excel", "xls");
		add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
		add("application/vnd.ms-powerpoint", "ppt");
		add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
		add("application/zip", "zip");
		add("application/x-subrip", "srt");
		add("application/smil", "smi");
	}

	// mime type of the file's extension, or null if unknown
	public static String fromPath(String path) {
		if (path == null) {
			return null;
		}
		// Backslashes become slashes first so that Windows paths split too. A dot in a folder name
		// is then not read as the extension, so C:\x.d\file gives null.
		String name = path.replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		// The extension is lower-cased, so "PHOTO.JPG" finds image/jpeg. A trailing dot gives an
		// empty extension and null.
		return byExtension.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	// file extension for a mime type (without the dot), or null if unknown
	public static String getExtension(String mimeType) {
		if (mimeType == null) {
			return null;
		}
		String mime = mimeType;
		int semi = mime.indexOf(';');
		if (semi >= 0) {
			mime = mime.substring(0, semi);
		}
		// For example, "Text/Plain; charset=UTF-8" becomes "text/plain" and returns txt.
		return byMime.get(mime.trim().toLowerCase(Locale.ROOT));
	}
}
