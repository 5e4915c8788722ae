// Stand-in for the outside hosts that link.util.system.HttpClientFactory sends to -Dorbitshare.outsideHost:
// one local HTTP server that hands each request to the stand-in registered for its Host header.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class OutsideHosts implements HttpHandler {
	private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<String, HttpHandler>();
	private final HttpServer server;
	public final File dataDir;

	public OutsideHosts(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		dataDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	public OutsideHosts register(String hostName, HttpHandler handler) {
		hosts.put(hostName.toLowerCase(), handler);
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public OutsideHosts start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
		HttpHandler handler = hosts.get(host);
		try {
			if (handler == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				handler.handle(ex);
			}
		} finally {
			ex.close();
		}
	}

	// java -cp target/test-classes:... standin.OutsideHosts PORT DATA_DIR
	public static void main(String[] args) throws IOException {
		OutsideHosts hosts = new OutsideHosts(Integer.parseInt(args[0]), new File(args[1]));
		hosts.register("portal.example", new SignInServer(hosts.dataDir));
		new standin.cloud.StorageGatewayHost(hosts.dataDir).registerWith(hosts);
		hosts.start();
	}
}
