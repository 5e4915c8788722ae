/*
 * Keeps a list of the hardware addresses of the interfaces that are up and not loopback, and flush
 * rebuilds that list.
 */
package link.util.system;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemHelper {
	private static Logger logger = LoggerFactory.getLogger(SystemHelper.class);

	// MAC addresses of the network interfaces in use, refreshed by flush()
	public static volatile List<String> macAddresses = new ArrayList<String>();

	public static void flush() {
		List<String> list = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (ni.isLoopback() || !ni.isUp() || mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					// The hex is upper case with no separators, so bytes 0x00 and 0x1A give
					// "001A".
					sb.append(String.format("%02X", b));
				}
				list.add(sb.toString());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// One volatile write replaces the whole list, so readers see either the old list or the
		// new one, never one being filled. After an error, the list holds what was gathered before
		// it.
		macAddresses = list;
	}
}
