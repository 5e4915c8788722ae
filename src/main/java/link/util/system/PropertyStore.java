/*
 * Wraps a Java properties file that the constructor loads. Reads and writes go through
 * synchronized methods. With encrypted set, values pass through CryptoUtil on the way in and on
 * the way out. Each setProperty rewrites the whole file, with the optional comment.
 */
package link.util.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import link.util.crypto.CryptoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// a properties file whose values may be kept encrypted; every change is written at once
public class PropertyStore {
	private static Logger logger = LoggerFactory.getLogger(PropertyStore.class);

	private final File file;
	private final Properties properties = new Properties();

	public PropertyStore(String path, boolean create) throws IOException {
		this.file = new File(path);
		// An existing file is loaded. A missing one is created empty only when create is true;
		// otherwise the constructor throws IOException.
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} else if (create) {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			save(null);
		} else {
			throw new IOException("No property file: " + path);
		}
	}

	public synchronized String getProperty(String key, boolean encrypted) {
		String value = properties.getProperty(key);
		// Null, empty and unencrypted values are returned as stored, so an empty value is never
		// sent to decrypt.
		if (value == null || value.isEmpty() || !encrypted) {
			return value;
		}
		try {
			return CryptoUtil.getInstance().decrypt(value);
		} catch (Exception e) {
			logger.error("Cannot decrypt property " + key + ": " + e.getMessage());
			// A value that cannot be decrypted reads as null, just like a missing key.
			return null;
		}
	}

	public synchronized void setProperty(String key, String value, String comment, boolean encrypted) {
		// Null is stored as an empty string, because Properties cannot hold null.
		String stored = value == null ? "" : value;
		if (encrypted && !stored.isEmpty()) {
			try {
				stored = CryptoUtil.getInstance().encrypt(stored);
			} catch (Exception e) {
				logger.error("Cannot encrypt property " + key + ": " + e.getMessage());
				// When encryption fails, nothing changes in memory or on disk.
				return;
			}
		}
		properties.setProperty(key, stored);
		try {
			// The new value stays in memory even if the save fails, and the next successful save
			// writes it.
			save(comment);
		} catch (IOException e) {
			logger.error("Cannot save " + file + ": " + e.getMessage());
		}
	}

	private void save(String comment) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// A null or empty comment writes no comment line.
			properties.store(out, comment == null || comment.isEmpty() ? null : comment);
		} finally {
			out.close();
		}
	}
}
