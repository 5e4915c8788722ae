package pcloud.security.key;

import pcloud.device.DlnaManager;

// gives the host at which players on the network reach a device of this PC
public class KeyProvider {
	private static final KeyProvider instance = new KeyProvider();

	public static KeyProvider getInstance() {
		return instance;
	}

	public String getIv(String id) {
		return DlnaManager.getLocalHostAddress();
	}
}
