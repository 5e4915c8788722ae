package pcloud.core.account;

import java.net.InetAddress;

import app.upnp2.Folder;
import pcloud.conn.SecLibManager;
import pcloud.device.DlnaManager;

/**
 * Addresses of the account's devices: the LAN addresses of the group peers (registered)
 * and the renderer of the current DLNA play session (session).
 */
public class AccountManager {
	private static AccountManager instance = null;
	private SecLibManager peers = null;
	private DlnaManager dlna = null;

	private AccountManager() {
		peers = SecLibManager.getInstance();
		dlna = DlnaManager.getInstance();
	}

	public static synchronized void initialize() {
		getInstance();
	}

	public static synchronized AccountManager getInstance() {
		if (instance == null) {
			instance = new AccountManager();
		}
		return instance;
	}

	public boolean isRegisteredAddress(String address) {
		return peers.isLocalIpPresent(address);
	}

	public boolean isSessionAddress(String address) {
		if (!dlna.isEnabled()) {
			return false;
		}
		Folder renderer = dlna.findDmr(dlna.getDeviceId());
		if (renderer == null) {
			return false;
		}
		InetAddress rendererAddress = renderer.getAddress();
		return rendererAddress != null && rendererAddress.getHostAddress().equals(address);
	}
}
