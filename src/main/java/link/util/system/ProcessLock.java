/*
 * Holds one exclusive lock on a named file for the whole process, so another process that asks for
 * the same file is refused.
 */
package link.util.system;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessLock {
	private static Logger logger = LoggerFactory.getLogger(ProcessLock.class);
	private static FileChannel channel;
	private static FileLock lock;

	public static synchronized boolean acquire(String dir, String name) {
		// After a success, repeated calls return true without reopening the file.
		if (lock != null && lock.isValid()) {
			return true;
		}
		try {
			new File(dir).mkdirs();
			channel = new RandomAccessFile(new File(dir, name), "rw").getChannel();
			// tryLock returns null at once when another process holds the lock. The channel and
			// the lock stay in static fields, so the lock holds as long as they stay open.
			lock = channel.tryLock();
			if (lock == null) {
				channel.close();
				channel = null;
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}
}
