package link.util.file;

import java.io.File;

import link.util.media.MediaTypes;

// the files the media library takes in: those whose extension is of a known media kind
public class FileTypes {
	public static boolean isSupported(File file) {
		if (file == null) {
			return false;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot <= 0 || dot == name.length() - 1) {
			return false;
		}
		return MediaTypes.fromExtension(name.substring(dot + 1)) != null;
	}
}
