package link.util.system;

public class MacAddress {
	// version of the program, stored with each extracted media record
	public static String getVersion() {
		return VersionInfo.getVersion();
	}

	// the address reported to the peers stays the same once it was given out (isFixed)
	public static boolean isFixed = false;
	private static String fixedAddress = "";

	public static String getFixedAddress() {
		return fixedAddress;
	}

	public static void setFixedAddress(String address) {
		fixedAddress = address;
		isFixed = address != null && !address.isEmpty();
	}

	// hardware address of the first network interface that is up and has one, as XX-XX-XX-XX-XX-XX
	public static String getAddress() {
		try {
			for (java.util.Enumeration<java.net.NetworkInterface> e = java.net.NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();) {
				java.net.NetworkInterface ni = e.nextElement();
				byte[] mac = ni.getHardwareAddress();
				if (ni.isUp() && !ni.isLoopback() && mac != null && mac.length == 6) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
						sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
					}
					return sb.toString();
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
}
