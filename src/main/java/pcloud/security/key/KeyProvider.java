package pcloud.security.key;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// gives the host at which players on the network reach a device of this PC
public class KeyProvider {
	private static Logger logger = LoggerFactory.getLogger(KeyProvider.class);
	private static final KeyProvider instance = new KeyProvider();

	public static KeyProvider getInstance() {
		return instance;
	}

	public String getIv(String id) {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			logger.error("no address for [" + id + "]: " + e.getMessage());
			return null;
		}
	}
}
