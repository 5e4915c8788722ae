/*
 * Discovers UPnP devices of one type over SSDP and keeps a map of the devices present. start opens
 * a unicast socket for M-SEARCH answers and, when the configured group is multicast, a socket
 * joined to it for NOTIFY messages. A daemon thread per socket passes each datagram to onMessage,
 * which drops other device types, removes a device on byebye, and otherwise starts a fetch thread.
 * That thread reads the description at LOCATION, builds the device through the subclass's
 * createDevice and registers it with handleDevice. The devices map and the pending set share one
 * lock, while start and reset use the instance lock.
 */
package app.handler;

import app.av.event.UpnpDevice;
import app.av.event.UpnpDeviceKind;
import app.event.EventDispatcher;
import app.upnp.Device;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * SSDP control point: finds the devices of one device type with M-SEARCH, follows their NOTIFY alive/byebye
 * messages, reads each new device's description at its LOCATION and keeps the list of devices present.
 * The SSDP group is 239.255.255.250:1900; the settings orbitshare.ssdp.address and orbitshare.ssdp.port point it elsewhere.
 */
public abstract class ControlPoint
{
	private static Logger log = LoggerFactory.getLogger(ControlPoint.class);

	/** Fired with an UpnpDevice event when a device has been found and handled */
	public final EventDispatcher discovered = new EventDispatcher();

	/** Fired with an UpnpDeviceKind event when a device has left */
	public final EventDispatcher left = new EventDispatcher();

	/**
	 * Sent as USER-AGENT in each M-SEARCH and as the User-Agent header of each description
	 * request.
	 */
	private final String userAgent;
	/**
	 * The full ST sent in searches, but isSearchedType accepts any type sharing its text up to the
	 * last colon.
	 */
	private final String searchTarget;
	/**
	 * Keyed by UDN in insertion order, so getDevices lists devices in the order they were found.
	 */
	private final Map devices = new LinkedHashMap();
	/**
	 * UDNs whose description is being fetched, so repeated alive or response messages for one
	 * device start a single fetch.
	 */
	private final Set pending = new HashSet();
	private DatagramSocket searchSocket;
	/**
	 * Stays null when the group address is not multicast or joining fails, and then only search
	 * answers are heard.
	 */
	private MulticastSocket notifySocket;

	protected ControlPoint(String userAgent, String searchTarget)
	{
		this.userAgent = userAgent;
		this.searchTarget = searchTarget;
	}

	/** Builds the device object from its description document */
	protected abstract Device createDevice(Document document, URL location, String deviceType);

	/** Registers a handled device and announces it */
	protected void handleDevice(Device device)
	{
		// The lock is held only for the put, so listeners run outside it, and a device with a UDN
		// already present replaces the earlier entry.
		synchronized (devices)
		{
			devices.put(device.getUdn(), device);
		}
		log.info("device found: " + device.getName() + " (" + device.getUdn() + ")");
		discovered.dispatch(this, new UpnpDevice(device));
	}

	public synchronized void start()
	{
		// A repeated start does nothing while the search socket exists; reset sets it to null
		// first.
		if (searchSocket != null)
			return;
		try
		{
			// The same socket sends each M-SEARCH and receives the unicast answers sent back to
			// its local port.
			searchSocket = new DatagramSocket();
			listen(searchSocket, "SSDP search");
		}
		catch (IOException e)
		{
			log.error("cannot open the SSDP search socket: " + e.getMessage());
			// Without a search socket nothing else is opened, and search returns at once.
			return;
		}
		try
		{
			InetAddress group = InetAddress.getByName(ssdpAddress());
			if (group.isMulticastAddress())
			{
				notifySocket = new MulticastSocket(ssdpPort());
				notifySocket.joinGroup(group);
				listen(notifySocket, "SSDP notify");
			}
		}
		catch (IOException e)
		{
			log.error("cannot join the SSDP group: " + e.getMessage());
			// Closes a socket that opened but could not join, so its port is freed, and searching
			// still goes ahead.
			if (notifySocket != null)
				notifySocket.close();
			notifySocket = null;
		}
		search();
	}

	/** Sends an M-SEARCH for the device type */
	public void search()
	{
		// A local copy keeps a concurrent reset that sets the field to null from failing between
		// the check and the send.
		DatagramSocket socket = searchSocket;
		if (socket == null)
			return;
		String message = "M-SEARCH * HTTP/1.1\r\n"
				+ "HOST: " + ssdpAddress() + ":" + ssdpPort() + "\r\n"
				+ "MAN: \"ssdp:discover\"\r\n"
				+ "MX: 3\r\n"
				+ "ST: " + searchTarget + "\r\n"
				+ "USER-AGENT: " + userAgent + "\r\n\r\n";
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		try
		{
			socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(ssdpAddress(), ssdpPort())));
		}
		catch (IOException e)
		{
			log.error("M-SEARCH failed: " + e.getMessage());
		}
	}

	/** Finds a device by its UDN (with or without "uuid:") or its friendly name */
	public Device findDevice(String id)
	{
		if (id == null)
			return null;
		synchronized (devices)
		{
			for (Iterator it = devices.values().iterator(); it.hasNext();)
			{
				Device device = (Device) it.next();
				String udn = device.getUdn();
				// Matches the exact UDN, the UDN with "uuid:" prefixed, or the friendly name; for
				// example, id "1234" finds udn "uuid:1234", and the first match in insertion order
				// wins.
				if (udn.equals(id) || udn.equals("uuid:" + id) || id.equals(device.getName()))
					return device;
			}
		}
		return null;
	}

	public boolean hasDevice(String id)
	{
		return findDevice(id) != null;
	}

	public ArrayList getDevices()
	{
		synchronized (devices)
		{
			return new ArrayList(devices.values());
		}
	}

	public void removeDevice(String id)
	{
		Device device = findDevice(id);
		if (device != null)
			deviceLeft(device.getUdn());
	}

	/** Forgets every device and searches again on new sockets (the local address has changed) */
	public void reset()
	{
		// Takes a snapshot first, because deviceLeft removes entries from the map.
		ArrayList present = getDevices();
		for (Iterator it = present.iterator(); it.hasNext();)
			deviceLeft(((Device) it.next()).getUdn());
		synchronized (this)
		{
			// Closing the sockets makes the reader threads' receive throw, which ends their loops.
			if (searchSocket != null)
				searchSocket.close();
			if (notifySocket != null)
				notifySocket.close();
			searchSocket = null;
			notifySocket = null;
		}
		start();
	}

	private void deviceLeft(String udn)
	{
		Device device;
		synchronized (devices)
		{
			// remove returns null for an unknown UDN, so a repeated byebye fires left only once.
			device = (Device) devices.remove(udn);
		}
		if (device != null)
		{
			log.info("device left: " + device.getName() + " (" + udn + ")");
			left.dispatch(this, new UpnpDeviceKind(device));
		}
	}

	private void listen(final DatagramSocket socket, String name)
	{
		Thread reader = new Thread(name)
		{
			@Override
			public void run()
			{
				// One 8192-byte buffer is reused, which is fine because each datagram is copied
				// into a String before the next receive.
				byte[] buffer = new byte[8192];
				while (!socket.isClosed())
				{
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try
					{
						socket.receive(packet);
					}
					catch (IOException e)
					{
						break;
					}
					onMessage(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private void onMessage(String message)
	{
		// Accepts both CRLF and bare LF line endings.
		String[] lines = message.split("\r?\n");
		if (lines.length == 0)
			return;
		String startLine = lines[0].toUpperCase();
		boolean notify = startLine.startsWith("NOTIFY");
		// Only NOTIFY messages and 200 search answers go on, so M-SEARCH requests from other
		// control points on the group are ignored.
		if (!notify && !startLine.startsWith("HTTP/1.1 200"))
			return;
		Map headers = new HashMap();
		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			// Header names are upper-cased so lookups ignore case, lines without a colon after the
			// first character are skipped, and a repeated header keeps its last value.
			if (colon > 0)
				headers.put(lines[i].substring(0, colon).trim().toUpperCase(), lines[i].substring(colon + 1).trim());
		}
		String type = (String) headers.get(notify ? "NT" : "ST");
		String usn = (String) headers.get("USN");
		if (type == null || usn == null || !isSearchedType(type))
			return;
		// A USN "uuid:abc::urn:schemas-upnp-org:device:MediaRenderer:1" gives udn "uuid:abc", and
		// a USN without "::" is used whole.
		String udn = usn.contains("::") ? usn.substring(0, usn.indexOf("::")) : usn;
		if (notify && "ssdp:byebye".equalsIgnoreCase((String) headers.get("NTS")))
		{
			deviceLeft(udn);
			return;
		}
		String location = (String) headers.get("LOCATION");
		if (location == null)
			return;
		synchronized (devices)
		{
			// The check and the add to pending happen under one lock, so two threads with the same
			// UDN cannot both fetch.
			if (devices.containsKey(udn) || !pending.add(udn))
				return;
		}
		fetch(udn, location, type);
	}

	private boolean isSearchedType(String type)
	{
		// "urn:schemas-upnp-org:device:MediaRenderer:1" gives base
		// "urn:schemas-upnp-org:device:MediaRenderer:", so version 2 also matches; with no colon
		// the base is empty and every type matches.
		String base = searchTarget.substring(0, searchTarget.lastIndexOf(':') + 1);
		return type.startsWith(base);
	}

	private void fetch(final String udn, final String location, final String type)
	{
		Thread worker = new Thread("SSDP device " + udn)
		{
			@Override
			public void run()
			{
				try
				{
					URL url = new URL(location);
					Device device = createDevice(readDescription(url), url, type);
					// The LOCATION address replaces the device URL, and the UDN from the
					// description is kept unless it is empty.
					device.setUrl(location);
					if (device.getUdn().isEmpty())
						device.setUdn(udn);
					handleDevice(device);
				}
				catch (Exception e)
				{
					log.error("cannot read the device description at " + location + ": " + e.getMessage());
				}
				finally
				{
					// Removing the UDN after success or failure lets a failed device be fetched
					// again on its next message.
					synchronized (devices)
					{
						pending.remove(udn);
					}
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	private Document readDescription(URL url) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// The 5 s connect and 10 s read limits keep a silent device from holding the worker thread
		// forever.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		connection.setRequestProperty("User-Agent", userAgent);
		try (InputStream in = connection.getInputStream())
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// External entities and external DTDs are switched off, so parsing the description
			// loads no further documents.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(in);
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static String ssdpAddress()
	{
		return System.getProperty("orbitshare.ssdp.address", "239.255.255.250");
	}

	private static int ssdpPort()
	{
		return Integer.getInteger("orbitshare.ssdp.port", 1900).intValue();
	}
}
