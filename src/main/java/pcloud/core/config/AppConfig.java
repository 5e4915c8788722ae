package pcloud.core.config;

import pcloud.media.StatusStore;

public class AppConfig {
	// this PC's peer id: the PeerId of its own media and the device part of its forward URLs
	public static String getToken() {
		return StatusStore.getInstance().getPeerId();
	}
}
