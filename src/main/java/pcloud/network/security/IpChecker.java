/*
 * Decides whether an address lies on the same IPv4 subnet as an up, non-loopback interface of this
 * PC. isAllowedAddress resolves the address once, then tests it against every interface address
 * with sameNetwork.
 */
package pcloud.network.security;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows addresses on the same local network (subnet) as one of this PC's interfaces.
 */
public class IpChecker {
	private static Logger logger = LoggerFactory.getLogger(IpChecker.class);
	private static IpChecker instance = null;

	public static synchronized IpChecker getInstance() {
		if (instance == null) {
			instance = new IpChecker();
		}
		return instance;
	}

	public boolean isAllowedAddress(String address) {
		try {
			// Host names are resolved too; any lookup or interface error is logged and yields
			// false.
			byte[] remote = InetAddress.getByName(address).getAddress();
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
					// IPv6 on either side never matches.
					if (ia.getAddress() instanceof Inet4Address && remote.length == 4
							&& sameNetwork(ia.getAddress().getAddress(), remote, ia.getNetworkPrefixLength())) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return false;
	}

	private static boolean sameNetwork(byte[] local, byte[] remote, int prefix) {
		for (int i = 0; i < local.length; i++) {
			// Bits of the prefix falling in byte i, clamped to 0..8: prefix 20 gives 8, 8, 4, 0,
			// so byte 2 is masked with 0xF0 and byte 3 is ignored.
			int bits = Math.max(0, Math.min(8, prefix - i * 8));
			int mask = (0xFF << (8 - bits)) & 0xFF;
			if ((local[i] & mask) != (remote[i] & mask)) {
				return false;
			}
		}
		return true;
	}
}
