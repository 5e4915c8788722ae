/*
 * Returns an API key for this installation and caches it in memory once it is known. The key is
 * read from api.key in AppConfig.homeDir. When that file is missing or blank, 16 random bytes are
 * written there as 32 lower-case hex characters.
 */
package link.util.system;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// The key that local DMS clients send in the "key" header: made once, kept in the home folder
public class ApiKeyUtil {
	private static Logger logger = LoggerFactory.getLogger(ApiKeyUtil.class);
	private static String apiKey;

	public static synchronized String getApiKey() {
		if (apiKey != null) {
			return apiKey;
		}
		File file = new File(AppConfig.homeDir, "api.key");
		try {
			if (file.isFile()) {
				apiKey = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			}
			// A blank file counts as no key and is overwritten with a new one.
			if (apiKey == null || apiKey.isEmpty()) {
				byte[] bytes = new byte[16];
				new SecureRandom().nextBytes(bytes);
				StringBuilder sb = new StringBuilder();
				for (byte b : bytes) {
					sb.append(String.format("%02x", b));
				}
				apiKey = sb.toString();
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), apiKey.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// If the write fails, the generated key is still kept and returned, but only for this
			// run. If the read fails, the key stays null and the next call tries again.
			logger.error(e.getMessage(), e);
		}
		return apiKey;
	}
}
