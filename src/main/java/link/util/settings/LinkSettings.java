/*
 * Provides one shared instance that reports this PC's host name and a UPnP UDN. getUdn builds the
 * UDN on its first call and caches it, so later calls return the same text even if the interfaces
 * change. The seed is the host name followed by the hex digits of the first interface that has a
 * hardware address, and the seed is hashed into a name-based UUID.
 */
package link.util.settings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identity of this PC on the local network: its host name and the UPnP device UDN derived from it and its first hardware address.
 */
public final class LinkSettings {
	private static final Logger logger = LoggerFactory.getLogger(LinkSettings.class);
	private static final LinkSettings instance = new LinkSettings();

	private String udn = null;

	private LinkSettings() {
	}

	public static LinkSettings getInstance() {
		return instance;
	}

	public String getHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			logger.error(e.getMessage());
			// With an empty host name, the hardware digits alone form the seed.
			return "";
		}
	}

	public synchronized String getUdn() {
		if (udn == null) {
			StringBuilder seed = new StringBuilder(getHost());
			try {
				for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();) {
					byte[] mac = e.nextElement().getHardwareAddress();
					if (mac != null && mac.length > 0) {
						for (byte b : mac) {
							// Each byte becomes two upper-case hex digits, so bytes 0x0A and 0xFF
							// append "0AFF".
							seed.append(String.format("%02X", b));
						}
						break;
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
			// nameUUIDFromBytes is deterministic, so the same seed always gives the same UDN.
			// getBytes encodes the seed with the platform charset.
			udn = "uuid:" + UUID.nameUUIDFromBytes(seed.toString().getBytes()).toString();
		}
		return udn;
	}
}
