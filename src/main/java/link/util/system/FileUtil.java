package link.util.system;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;

public class FileUtil {
	// size for the log: bytes, KB, MB or GB with one decimal
	public static String formatSize(long size) {
		if (size < 1024) {
			return size + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = size;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.1f %s", value, units[unit]);
	}

	// sets the hidden attribute where the file system has one (elsewhere a leading dot hides a file)
	public static boolean setHidden(File file, boolean hidden) {
		try {
			DosFileAttributeView view = Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class);
			if (view == null) {
				return false;
			}
			view.setHidden(hidden);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// true when the path or one of its parent folders is hidden
	public static boolean isHiddenPath(String path) {
		if (path == null || path.isEmpty()) {
			return false;
		}
		Path p = new File(path).getAbsoluteFile().toPath().normalize();
		while (p != null && p.getFileName() != null) {
			String name = p.getFileName().toString();
			if (name.startsWith(".")) {
				return true;
			}
			try {
				if (Files.exists(p) && Files.isHidden(p)) {
					return true;
				}
			} catch (Exception e) {
			}
			p = p.getParent();
		}
		return false;
	}
}
