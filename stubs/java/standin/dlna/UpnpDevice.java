// Stand-in for a UPnP device on the LAN (base of the DLNA renderer and server stand-ins): its own HTTP server on a loopback port with the device description, the service descriptions, SOAP control with UPnP faults and GENA event subscriptions.
package standin.dlna;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public abstract class UpnpDevice {
	/** A UPnP error that an action answers with (a SOAP fault with UPnPError) */
	public static class UpnpError extends Exception {
		public final int code;

		public UpnpError(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	/** One NOTIFY this device sent: to whom, with which SEQ, and the HTTP status that came back (0: no answer) */
	public static final class Delivery {
		public final String service, sid, callback, body;
		public final int seq, status;

		Delivery(String service, String sid, String callback, int seq, int status, String body) {
			this.service = service;
			this.sid = sid;
			this.callback = callback;
			this.seq = seq;
			this.status = status;
			this.body = body;
		}
	}

	private static final class Subscription {
		final String sid = "uuid:" + UUID.randomUUID();
		final List<String> callbacks;
		long expires;
		int seq;

		Subscription(List<String> callbacks) {
			this.callbacks = callbacks;
		}
	}

	protected static final class ServiceSpec {
		final String name, type;
		final String[][] actions;
		final String[] evented;
		final Map<String, Subscription> subscriptions = new ConcurrentHashMap<String, Subscription>();

		ServiceSpec(String name, String type, String[][] actions, String[] evented) {
			this.name = name;
			this.type = type;
			this.actions = actions;
			this.evented = evented;
		}
	}

	public final String udn = "uuid:" + UUID.randomUUID();
	public final String friendlyName;
	public final String deviceType;
	public final List<Delivery> deliveries = Collections.synchronizedList(new ArrayList<Delivery>());
	private final Map<String, ServiceSpec> services = new LinkedHashMap<String, ServiceSpec>();
	private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "GENA notify");
		t.setDaemon(true);
		return t;
	});
	private HttpServer server;

	protected UpnpDevice(String friendlyName, String deviceType) {
		this.friendlyName = friendlyName;
		this.deviceType = deviceType;
	}

	/**
	 * A service: name (its path), type, actions as {name, "in:Arg:StateVariable" / "out:Arg:StateVariable"...}, evented variables.
	 */
	protected final void addService(String name, String type, String[][] actions, String... evented) {
		services.put(name, new ServiceSpec(name, type, actions, evented));
	}

	/** Runs an action on the named service with its in-arguments; returns the out-arguments in order */
	protected abstract Map<String, String> invoke(String service, String action, Map<String, String> in) throws UpnpError;

	/** The current values of the service's evented variables */
	protected abstract Map<String, String> eventedState(String service);

	protected void serve(HttpServer server) {
	}

	public synchronized UpnpDevice start() throws IOException {
		// This stub binds only the loopback address on a free port, so only clients on this
		// machine can reach it, unlike a UPnP device on the LAN, which answers on an address other
		// hosts can reach.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/description.xml", ex -> {
			if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) {
				reply(ex, 405, null, null);
				return;
			}
			reply(ex, 200, "text/xml; charset=\"utf-8\"", description());
		});
		for (ServiceSpec s : services.values()) {
			server.createContext("/" + s.name + "/scpd.xml", ex -> reply(ex, 200, "text/xml; charset=\"utf-8\"", scpd(s)));
			server.createContext("/" + s.name + "/control", ex -> control(s, ex));
			server.createContext("/" + s.name + "/event", ex -> subscription(s, ex));
		}
		serve(server);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, friendlyName + " HTTP");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return this;
	}

	public synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
		notifier.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public String location() {
		return baseUrl() + "/description.xml";
	}

	/** The SSDP notification types of this device: root device, its UDN, device type and service types */
	public List<String> notificationTypes() {
		List<String> types = new ArrayList<String>();
		types.add("upnp:rootdevice");
		types.add(udn);
		types.add(deviceType);
		for (ServiceSpec s : services.values())
			types.add(s.type);
		return types;
	}

	public int subscriptionCount(String service) {
		return services.get(service).subscriptions.size();
	}

	private String description() {
		StringBuilder b = new StringBuilder();
		b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">")
				.append("<specVersion><major>1</major><minor>0</minor></specVersion><device>")
				.append("<deviceType>").append(deviceType).append("</deviceType>")
				.append("<friendlyName>").append(esc(friendlyName)).append("</friendlyName>")
				.append("<manufacturer>Orbit Share stand-in</manufacturer><modelName>").append(getClass().getSimpleName())
				.append("</modelName><modelNumber>1.0</modelNumber><serialNumber>").append(udn.substring(5, 13)).append("</serialNumber>")
				.append("<UDN>").append(udn).append("</UDN><serviceList>");
		for (ServiceSpec s : services.values()) {
			b.append("<service><serviceType>").append(s.type).append("</serviceType>")
					.append("<serviceId>urn:upnp-org:serviceId:").append(s.name).append("</serviceId>")
					.append("<SCPDURL>/").append(s.name).append("/scpd.xml</SCPDURL>")
					.append("<controlURL>/").append(s.name).append("/control</controlURL>")
					.append("<eventSubURL>/").append(s.name).append("/event</eventSubURL></service>");
		}
		return b.append("</serviceList></device></root>").toString();
	}

	private static String scpd(ServiceSpec s) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">");
		b.append("<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
		Map<String, Boolean> variables = new LinkedHashMap<String, Boolean>();
		for (String[] action : s.actions) {
			b.append("<action><name>").append(action[0]).append("</name><argumentList>");
			for (int i = 1; i < action.length; i++) {
				String[] arg = action[i].split(":");
				b.append("<argument><name>").append(arg[1]).append("</name><direction>").append(arg[0])
						.append("</direction><relatedStateVariable>").append(arg[2]).append("</relatedStateVariable></argument>");
				variables.put(arg[2], Boolean.FALSE);
			}
			b.append("</argumentList></action>");
		}
		for (String v : s.evented)
			variables.put(v, Boolean.TRUE);
		b.append("</actionList><serviceStateTable>");
		for (Map.Entry<String, Boolean> v : variables.entrySet()) {
			String name = v.getKey();
			String type = name.equals("A_ARG_TYPE_InstanceID") || name.endsWith("UpdateID") || name.equals("A_ARG_TYPE_Count")
					|| name.equals("A_ARG_TYPE_Index") ? "ui4" : name.equals("Volume") ? "ui2" : name.equals("Mute") ? "boolean" : "string";
			b.append("<stateVariable sendEvents=\"").append(v.getValue().booleanValue() ? "yes" : "no").append("\"><name>").append(name)
					.append("</name><dataType>").append(type).append("</dataType></stateVariable>");
		}
		return b.append("</serviceStateTable></scpd>").toString();
	}

	private void control(ServiceSpec s, HttpExchange ex) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) {
			reply(ex, 405, null, null);
			return;
		}
		String name = null;
		Map<String, String> in = new LinkedHashMap<String, String>();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(readAll(ex.getRequestBody())));
			Element body = firstElement(doc.getDocumentElement(), "Body");
			Element action = body == null ? null : firstElement(body, null);
			if (action != null && s.type.equals(action.getNamespaceURI())) {
				name = action.getLocalName();
				for (Node n = action.getFirstChild(); n != null; n = n.getNextSibling())
					if (n.getNodeType() == Node.ELEMENT_NODE)
						in.put(n.getLocalName(), n.getTextContent());
			}
		} catch (Exception e) {
			name = null;
		}
		String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION");
		try {
			if (name == null || soapAction == null || !soapAction.replace("\"", "").equals(s.type + "#" + name))
				throw new UpnpError(401, "Invalid Action");
			String[] spec = null;
			for (String[] a : s.actions)
				if (a[0].equals(name))
					spec = a;
			if (spec == null)
				throw new UpnpError(401, "Invalid Action");
			// Only a missing in-argument gives 402 in this stub; extra arguments, a wrong order or
			// a wrong data type pass through to invoke, while a UPnP device answers those with 402
			// Invalid Args too.
			for (int i = 1; i < spec.length; i++)
				if (spec[i].startsWith("in:") && !in.containsKey(spec[i].split(":")[1]))
					throw new UpnpError(402, "Invalid Args");
			Map<String, String> out = invoke(s.name, name, in);
			StringBuilder b = new StringBuilder("<u:").append(name).append("Response xmlns:u=\"").append(s.type).append("\">");
			for (Map.Entry<String, String> e : out.entrySet())
				b.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
			b.append("</u:").append(name).append("Response>");
			reply(ex, 200, "text/xml; charset=\"utf-8\"", envelope(b.toString()));
		} catch (UpnpError e) {
			log(s.name + " " + name + " -> UPnP error " + e.code + " " + e.getMessage());
			reply(ex, 500, "text/xml; charset=\"utf-8\"", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
					+ "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + e.code + "</errorCode><errorDescription>"
					+ esc(e.getMessage()) + "</errorDescription></UPnPError></detail></s:Fault>"));
		}
	}

	private void subscription(ServiceSpec s, HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String sid = ex.getRequestHeaders().getFirst("SID");
		String callback = ex.getRequestHeaders().getFirst("CALLBACK");
		String nt = ex.getRequestHeaders().getFirst("NT");
		// An UNSUBSCRIBE that also carries CALLBACK or NT is accepted in this stub when its SID is
		// known, whereas a UPnP device answers it with 400 Bad Request, as the renewal branch
		// below does.
		if (method.equals("UNSUBSCRIBE")) {
			if (sid == null || s.subscriptions.remove(sid) == null) {
				reply(ex, 412, null, null);
				return;
			}
			log("unsubscribed " + sid + " from " + s.name);
			reply(ex, 200, null, null);
			return;
		}
		if (!method.equals("SUBSCRIBE")) {
			reply(ex, 405, null, null);
			return;
		}
		long seconds = timeout(ex.getRequestHeaders().getFirst("TIMEOUT"));
		if (sid != null) {
			Subscription sub = s.subscriptions.get(sid);
			if (callback != null || nt != null) {
				reply(ex, 400, null, null);
			} else if (sub == null || sub.expires < System.currentTimeMillis()) {
				s.subscriptions.remove(sid);
				reply(ex, 412, null, null);
			} else {
				sub.expires = System.currentTimeMillis() + seconds * 1000;
				ex.getResponseHeaders().add("SID", sid);
				ex.getResponseHeaders().add("TIMEOUT", "Second-" + seconds);
				reply(ex, 200, null, null);
			}
			return;
		}
		List<String> callbacks = new ArrayList<String>();
		if (callback != null)
			for (String part : callback.split(">")) {
				int start = part.indexOf('<');
				if (start >= 0 && part.substring(start + 1).startsWith("http://"))
					callbacks.add(part.substring(start + 1).trim());
			}
		if (!"upnp:event".equals(nt) || callbacks.isEmpty()) {
			reply(ex, 412, null, null);
			return;
		}
		Subscription sub = new Subscription(callbacks);
		sub.expires = System.currentTimeMillis() + seconds * 1000;
		s.subscriptions.put(sub.sid, sub);
		ex.getResponseHeaders().add("SID", sub.sid);
		ex.getResponseHeaders().add("TIMEOUT", "Second-" + seconds);
		reply(ex, 200, null, null);
		log("subscribed " + sub.sid + " to " + s.name + " for " + callbacks);
		notifier.execute(() -> send(s, sub, eventedState(s.name)));
	}

	/** Sends the changed evented variables of a service to its subscribers */
	protected final void changed(String service, Map<String, String> values) {
		ServiceSpec s = services.get(service);
		for (Subscription sub : s.subscriptions.values())
			try {
				notifier.execute(() -> send(s, sub, values));
			} catch (Exception e) {
			}
	}

	private void send(ServiceSpec s, Subscription sub, Map<String, String> values) {
		if (sub.expires < System.currentTimeMillis()) {
			s.subscriptions.remove(sub.sid);
			return;
		}
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
		for (Map.Entry<String, String> e : values.entrySet())
			b.append("<e:property><").append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append("></e:property>");
		String body = b.append("</e:propertyset>").toString();
		int seq = sub.seq++;
		for (String callback : sub.callbacks) {
			int status = 0;
			try {
				URL url = new URL(callback);
				int port = url.getPort() < 0 ? 80 : url.getPort();
				byte[] data = body.getBytes(StandardCharsets.UTF_8);
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(url.getHost(), port), 3000);
					socket.setSoTimeout(5000);
					OutputStream out = socket.getOutputStream();
					out.write(("NOTIFY " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.1\r\nHOST: " + url.getHost() + ":" + port
							+ "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: " + sub.sid + "\r\nSEQ: " + seq
							+ "\r\nCONTENT-LENGTH: " + data.length + "\r\nCONNECTION: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.write(data);
					out.flush();
					String line = readLine(socket.getInputStream());
					String[] parts = line.split(" ");
					status = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
				}
			} catch (Exception e) {
				status = 0;
			}
			deliveries.add(new Delivery(s.name, sub.sid, callback, seq, status, body));
			log("NOTIFY " + s.name + " SEQ " + seq + " to " + callback + " -> " + status);
			if (status == 200)
				break;
		}
	}

	private static long timeout(String header) {
		if (header != null && header.startsWith("Second-")) {
			String value = header.substring(7).trim();
			// This stub grants a requested Second-infinite as one day and clamps any other request
			// to 1 to 86400 seconds, using 1800 when the header is missing or unreadable, so it
			// never grants the infinite subscription a UPnP device may grant.
			if (value.equalsIgnoreCase("infinite"))
				return 86400L;
			try {
				return Math.max(1L, Math.min(86400L, Long.parseLong(value)));
			} catch (NumberFormatException e) {
			}
		}
		return 1800L;
	}

	protected static Element firstElement(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	protected static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Server", "Linux/1.0 UPnP/1.0 OrbitShareStandIn/1.0");
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, data.length == 0 || head ? -1 : data.length);
		if (!head && data.length > 0)
			ex.getResponseBody().write(data);
		ex.close();
	}

	protected static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				b.append((char) c);
		return b.toString();
	}

	public static String esc(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	protected void log(String message) {
		System.out.println("[" + friendlyName + "] " + message);
	}

	protected static Map<String, String> args(String... pairs) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			m.put(pairs[i], pairs[i + 1]);
		return m;
	}
}
