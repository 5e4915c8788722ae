// Stand-in for the SSDP side of the DLNA devices on the LAN: answers M-SEARCH for the stand-in devices and sends their NOTIFY ssdp:alive / ssdp:byebye, on the address and port that -Dorbitshare.ssdp.address / -Dorbitshare.ssdp.port name (multicast there, and to every control point that searched).
package standin.dlna;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Answers M-SEARCH for the added devices and sends their alive and byebye NOTIFYs to the multicast
 * group and by unicast to every searcher seen.
 */
public class SsdpResponder {
	private final InetAddress address;
	private final int port;
	private final DatagramSocket socket;
	private final List<UpnpDevice> devices = new CopyOnWriteArrayList<UpnpDevice>();
	private final Set<SocketAddress> searchers = new CopyOnWriteArraySet<SocketAddress>();

	public SsdpResponder(String address, int port) throws IOException {
		this.address = InetAddress.getByName(address);
		this.port = port;
		if (this.address.isMulticastAddress()) {
			MulticastSocket multicast = new MulticastSocket(port);
			multicast.joinGroup(this.address);
			socket = multicast;
		} else {
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(this.address, port));
		}
		Thread reader = new Thread(this::receive, "SSDP responder");
		reader.setDaemon(true);
		reader.start();
	}

	/** The address and port the program's settings name, or SSDP's own group */
	public static SsdpResponder fromSettings() throws IOException {
		return new SsdpResponder(System.getProperty("orbitshare.ssdp.address", "239.255.255.250"), Integer.getInteger("orbitshare.ssdp.port", 1900));
	}

	public void add(UpnpDevice device) {
		devices.add(device);
		// ssdp:alive goes out once here and is never repeated, whereas real devices re-announce
		// before the 1800 s max-age expires.
		announce(device, "ssdp:alive");
	}

	/** Says byebye for the device and stops answering for it */
	public void remove(UpnpDevice device) {
		devices.remove(device);
		announce(device, "ssdp:byebye");
	}

	public void close() {
		for (UpnpDevice d : devices)
			remove(d);
		socket.close();
	}

	private void receive() {
		byte[] buffer = new byte[8192];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				break;
			}
			String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\r?\n");
			if (!lines[0].toUpperCase().startsWith("M-SEARCH * HTTP/1.1"))
				continue;
			String st = null, man = null;
			for (String line : lines) {
				int colon = line.indexOf(':');
				if (colon <= 0)
					continue;
				String name = line.substring(0, colon).trim().toUpperCase();
				if (name.equals("ST"))
					st = line.substring(colon + 1).trim();
				else if (name.equals("MAN"))
					man = line.substring(colon + 1).trim();
			}
			if (st == null || !"\"ssdp:discover\"".equals(man))
				continue;
			searchers.add(packet.getSocketAddress());
			// Replies go out at once, ignoring the MX random delay real devices observe.
			for (UpnpDevice d : devices)
				for (String type : d.notificationTypes())
					if (st.equals("ssdp:all") || st.equals(type))
						send("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + d.location()
								+ "\r\nSERVER: Linux/1.0 UPnP/1.0 OrbitShareStandIn/1.0\r\nST: " + type + "\r\nUSN: " + usn(d, type) + "\r\n\r\n",
								packet.getSocketAddress());
		}
	}

	private void announce(UpnpDevice d, String nts) {
		for (String type : d.notificationTypes()) {
			String message = "NOTIFY * HTTP/1.1\r\nHOST: " + address.getHostAddress() + ":" + port + "\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: "
					+ d.location() + "\r\nNT: " + type + "\r\nNTS: " + nts + "\r\nSERVER: Linux/1.0 UPnP/1.0 OrbitShareStandIn/1.0\r\nUSN: "
					+ usn(d, type) + "\r\n\r\n";
			if (address.isMulticastAddress())
				send(message, new InetSocketAddress(address, port));
			for (SocketAddress searcher : searchers)
				send(message, searcher);
		}
	}

	private static String usn(UpnpDevice d, String type) {
		return type.equals(d.udn) ? d.udn : d.udn + "::" + type;
	}

	private void send(String message, SocketAddress to) {
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
		}
	}
}
