/*
 * Walks a file tree once, at construction, counting the visible files that FileTypes accepts and
 * summing their byte lengths. Hidden directories are skipped with all their contents.
 */
package pcloud.sync2;

import java.io.File;

import link.util.file.FileTypes;

final class FolderSizeCalculator {
	long fileCount = 0;
	long totalSize = 0;

	public FolderSizeCalculator(File node) {
		scan(node);
	}

	private void scan(File node) {
		if (node.isDirectory()) {
			if (node.isHidden()) {
				// ignore hidden directories
				return;
			}

			// listFiles may return null, for example on an I/O error, and that is handled as an
			// empty directory.
			File[] childs = node.listFiles();
			if (childs != null) {
				for (File childNode : childs) {
					scan(childNode);
				}
			}
		} else {
			// ignore hidden files
			if (node.isHidden())
				return;

			if (!FileTypes.isSupported(node))
				return;

			fileCount++;
			totalSize += node.length();
		}
	}
}
