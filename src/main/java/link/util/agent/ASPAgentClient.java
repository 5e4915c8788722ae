package link.util.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the tray agent, the desktop program that runs beside the server in the user's session.
 * One request is one JSON line {"command", "param"} on a local TCP connection; the answer is one JSON line
 * with at least "result" ("OK" or "ERROR").
 */
public class ASPAgentClient {
	private static Logger logger = LoggerFactory.getLogger(ASPAgentClient.class);

	private static final int TIMEOUT_MS = 10000;

	private static Socket socket = null;
	private static BufferedReader reader = null;
	private static Writer writer = null;
	private static Integer agentPort = null;

	static String getHost() {
		return System.getProperty("orbitshare.trayagent.host", "localhost");
	}

	static int getPort() {
		return agentPort != null ? agentPort : Integer.getInteger("orbitshare.trayagent.port", 16722);
	}

	// the port a tray agent registered with /api/pCloud/device/setAgentPort
	public static synchronized void setPort(int port) {
		agentPort = port;
		close();
	}

	public static synchronized boolean connect() {
		if (socket != null && socket.isConnected() && !socket.isClosed()) {
			return true;
		}
		close();
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(getHost(), getPort()), TIMEOUT_MS);
			s.setSoTimeout(TIMEOUT_MS);
			socket = s;
			reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			writer = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
			return true;
		} catch (IOException e) {
			logger.warn("Tray agent is not running: " + e.getMessage());
			close();
			return false;
		}
	}

	public static synchronized void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;
		reader = null;
		writer = null;
	}

	// sends a command to the tray agent and returns its answer, or null if no agent answers
	public static synchronized JSONObject sendtoTrayAgent(String command, String param) {
		for (int attempt = 0; attempt < 2; attempt++) {
			if (!connect()) {
				return null;
			}
			try {
				JSONObject request = new JSONObject();
				request.put("command", command);
				request.put("param", param == null ? "" : param);
				writer.write(request.toString());
				writer.write("\n");
				writer.flush();
				String line = reader.readLine();
				if (line == null) {
					close();
					continue;
				}
				return new JSONObject(line);
			} catch (Exception e) {
				logger.error("Tray agent request " + command + " failed: " + e.getMessage());
				close();
			}
		}
		return null;
	}
}
