/*
 * Static helpers for a streaming cache that write byte arrays to files, empty or delete
 * directories, build unique cache folder names, list cached files and copy a directory's files.
 * Failures are logged and reported as false or null rather than thrown. clearDirectory is the
 * shared recursive delete: makeDirectory and listCacheFiles reuse it, and removeDirectoryAsync
 * hands a directory to DelayedRenameTask, which renames it aside and then clears it on a daemon
 * thread. The guarded methods refuse paths of three characters or fewer, such as "C:\".
 */
package pcloud.streamcache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.upnp.DeviceXmlParser;

public class FileUtil {
	static Logger	log	= LoggerFactory.getLogger(FileUtil.class);

	private FileUtil() {
	}

	/**
	 * Writes the whole array and truncates any existing file.
	 */
	public static boolean writeFile(String fileName, byte[] data) {
		if (fileName == null)
			return false;
		if (fileName.length() <= 3)
			return false;
		if (data == null)
			return false;

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			fos.write(data);
			return true;
		} catch (FileNotFoundException exception) {
			log.error("FileName : " + exception.getMessage());
			log.error(exception.getMessage());
			return false;
		} catch (IOException e) {
			log.error(e.getMessage());
			return false;
		} finally {
			// A failed close replaces the try's true with false, because a return in finally
			// overrides it.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error(e.getMessage());
					return false;
				}
			}
		}
	}

	/**
	 * n must be positive and at most data.length, since a larger n makes write throw an unchecked
	 * exception that is not caught here.
	 */
	public static boolean saveBytesUpTo(String fileName, byte[] data, int n) {
		if (fileName == null)
			return false;
		if (fileName.length() <= 3)
			return false;
		if (data == null)
			return false;
		if (n <= 0)
			return false;

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			fos.write(data, 0, n);
			return true;
		} catch (FileNotFoundException exception) {
			log.error("FileName : " + exception.getMessage());
			log.error(exception.getMessage());
			return false;
		} catch (IOException e) {
			log.error(e.getMessage());
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
	}

	/**
	 * Removes entries depth-first and, when withDirectory is true, the directory itself. A missing
	 * path yields true, and a regular file makes listFiles return null, which ends in the catch
	 * with false. Failed deletes are only logged, so a true result does not mean everything was
	 * removed.
	 */
	public static boolean clearDirectory(String directoryName, boolean withDirectory) {
		if (directoryName == null)
			return false;
		if (directoryName.length() <= 3)
			return false;

		try {
			File f = new File(directoryName);
			if (f.exists() == true) {
				for (File elem : f.listFiles()) {
					log.info("File : [" + elem.getAbsolutePath() + "] is removed");
					if (elem.isDirectory() == true) {
						// Children are emptied first because File.delete refuses a non-empty
						// directory.
						clearDirectory(elem.getAbsolutePath(), true);
					}

					if (elem.delete() == false) {
						log.info("File : [" + elem.getAbsolutePath() + "] is not removed");
					}
				}

				if (withDirectory == true) {
					if (f.delete() == false) {
						log.info("Directory : [" + f.getAbsolutePath() + "] is removed");
					}
				}
			}
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Returns before any deletion happens, and returns true whether or not the path exists. For
	 * "/cache/a1" the worker renames the directory to "/cache/a1_temp" and clears that path.
	 */
	public static boolean removeDirectoryAsync(String directoryName) {
		if (directoryName == null)
			return false;
		if (directoryName.length() <= 3)
			return false;

		File f = new File(directoryName);
		if (f.exists() == true) {
			String newPath = directoryName + "_temp";
			Thread t = new Thread(new DelayedRenameTask(newPath, f));
			t.setName("StreamingCacheClearningThread");
			t.setDaemon(true);
			t.start();

			return true;
		}

		return true;
	}

	/**
	 * Removes anything already at the path, then creates a single level with mkdir. A missing
	 * parent, or a path that clearDirectory refuses, gives false.
	 */
	public static boolean makeDirectory(String targetFilePath) {
		try {
			File directory = new File(targetFilePath);
			if (clearDirectory(targetFilePath, true) == false)
				return false;

			return directory.mkdir();
		} catch (Exception exception) {
			return false;
		}
	}

	public static boolean exists2(String filePath) {
		try {
			File f = new File(filePath);
			return f.exists();
		} catch (Exception exception) {
			log.error(exception.toString());
			return false;
		}
	}

	/**
	 * Creates only cacheFilePath, and only if it is absent. With "/c", "7", "hls", a clock of 123
	 * and '/' as separator, the result is "/c/7_hls_123". If that path is taken, "(1)" is appended
	 * until the name is free, giving "/c/7_hls_123(1)" and then "/c/7_hls_123(1)(1)".
	 */
	public static String getOutputPath(String id, String txType, String cacheFilePath) {
		String cacheFolderPath = String.format("%s%s%s_%s_%s", cacheFilePath, File.separator, id, txType, "" + System.currentTimeMillis());

		File f = new File(cacheFilePath);
		if (f.exists() == false) {
			f.mkdir();
		}

		f = new File(cacheFolderPath);
		while (f.exists() == true) {
			cacheFolderPath += ("" + String.format("(%s)", 1));
			f = new File(cacheFolderPath);
		}

		log.info("Cache Folder Path : " + cacheFolderPath);
		return cacheFolderPath;
	}

	/**
	 * A missing file still returns true; only a failed delete or an exception returns false.
	 */
	public static boolean removeFile(String cachePath) {
		try {
			File f = new File(cachePath);
			if (f.exists() == true) {
				if (f.delete() == true) {
					log.info("[" + "]" + " - file: [" + cachePath + "] remove success.");
					return true;
				}
				log.error("[" + "RemoveFile" + "]" + " - file: [" + cachePath + "] remove fail.");
				return false;
			}
			log.error("[" + "RemoveFile" + "]" + " - file: [" + cachePath + "] is not existed.");
		} catch (Exception e) {
			log.error(e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Returns absolute paths of the top-level regular files not ending in ".csv", or null if the
	 * path is missing. Subdirectories are deleted rather than listed.
	 */
	public static List listCacheFiles(String cacheFilePath) {
		List		l	= null;
		try {
			File		f	= new File(cacheFilePath);
			if (f.exists() == true) {
				l = new ArrayList<String>();
				for (File elem : f.listFiles()) {
					log.debug("File : [" + elem.getAbsolutePath() + "]" );
					if (elem.isDirectory() == true) {
						clearDirectory(elem.getAbsolutePath(), true);
					} else if (elem.getAbsolutePath().endsWith(".csv") == false) {
						l.add(elem.getAbsolutePath());
					}
				}
			}
		} catch (Exception exception) {
			log.error(exception.getMessage());
		}
		return l;
	}

	/**
	 * Copies only top-level regular files into an existing targetPath and stops at the first
	 * failure, which leaves the earlier copies in place.
	 */
	public static boolean copyDirectory(String sourcePath, String targetPath) {
		if (sourcePath == null)
			return false;
		if (sourcePath.length() <= 3)
			return false;

		if (targetPath == null)
			return false;
		if (targetPath.length() <= 3)
			return false;

		char c;
		// With a trailing separator, file names can be appended directly, so "/a/src" becomes
		// "/a/src/".
		sourcePath = sourcePath.replace('/', File.separatorChar);
		c = sourcePath.charAt(sourcePath.length() - 1);
		if (c != File.separatorChar) {
			sourcePath = sourcePath + File.separatorChar;
		}

		targetPath = targetPath.replace('/', File.separatorChar);
		c = targetPath.charAt(targetPath.length() - 1);
		if (c != File.separatorChar) {
			targetPath = targetPath + File.separatorChar;
		}

		try {
			File dir = new File(sourcePath);

			if (dir.exists() == false) {
				return false;
			}

			File[] fileList = dir.listFiles();
			for (int i = 0; i < fileList.length; i += 1) {
				if (fileList[i].isDirectory() == false) {
					if (copyFile(fileList[i].getAbsolutePath(), targetPath + fileList[i].getName()) == false) {
						DeviceXmlParser.logWithCaller("Fail to copy [" + fileList[i].getAbsolutePath() + "] to [" + targetPath +  fileList[i].getName() + "]");
						return false;
					}
				}
			}
		} catch (Exception e) {
			DeviceXmlParser.logWithCaller(e.toString());
			return false;
		}

		return true;
	}

	private static boolean copyFile(String source, String target) {
		if (source == null)
			return false;
		if (source.length() <= 3)
			return false;
		if (target == null)
			return false;
		if (target.length() <= 3)
			return false;

		InputStream input = null;
		OutputStream output = null;

		try {
			byte[] buf  = new byte[8196];
			int nRead = 0;

			input  = new FileInputStream(source);
			output = new FileOutputStream(target);

			while (-1 != (nRead = input.read(buf))) {
				output.write(buf, 0, nRead);
			}

			output.flush();

			input.close();
			output.close();

			// Nulling the streams keeps the finally block from closing them a second time.
			input  = null;
			output = null;
		} catch (Exception e) {
			DeviceXmlParser.logWithCaller(e.toString());
			return false;
		} finally {
			try {
				if (input != null) {
					input.close();
				}

				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				DeviceXmlParser.logWithCaller(e.toString());
				return false;
			}

		}

		return true;
	}
}
