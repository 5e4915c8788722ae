/*
 * Renames a directory to a temporary path and then deletes that path recursively. It retries the
 * rename once a second, and after 61 failed waits it stops retrying and clears the path anyway.
 */
package pcloud.streamcache;

import java.io.File;

final class DelayedRenameTask implements Runnable {
	private String tempPath     = null;
	private File   targetDir    = null;

	DelayedRenameTask(String newPath, File f) {
		tempPath  = newPath;
		targetDir = f;
	}

	public final void run() {
		File     f   = new File(tempPath);
		int      i   = 0;

		while(targetDir.renameTo(f) == false) {
			try {
				Thread.sleep(1000);
				i += 1;
			} catch (InterruptedException e) {
				FileUtil.log.info(e.getMessage(), e);
			}

			if (i > 60) {
				FileUtil.log.error("Fail to delete ");
				break;
			}
		}

		FileUtil.clearDirectory(tempPath, true);
	}

}
