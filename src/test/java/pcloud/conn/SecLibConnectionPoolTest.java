/*
 * Starts a second peer process in the same group and waits until this process can resolve its
 * address. It then holds ten connections to that peer and asks for an eleventh while another
 * thread frees one after a second; that extra acquire must return a connection. Both processes
 * build their settings with config from the same group, token and proxy port, and the group and
 * token are first appended to the accounts file under the home folder.
 */
package pcloud.conn;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.solvalor.seclib.CoreConfig;
import com.solvalor.seclib.proxy.ProxyConfig;

import link.util.system.AppConfig;

class SecLibConnectionPoolTest {

	/**
	 * Settings both processes use; only group, peer id, token and proxy port vary, with a TCP
	 * connect timeout of 2 seconds.
	 */
	static CoreConfig config(String group, String peer, String token, int proxyPort) {
		CoreConfig config = new CoreConfig();
		config.setGroup_id(group);
		config.setPeer_id(peer);
		config.setInstance_id("YOUR_APP_ID");
		config.setAppid("YOUR_APP_ID");
		config.setToken(token);
		config.setService_port((char) 5058);
		config.setProxy_port_instance((char) proxyPort);
		config.setCtimeout_sec_tcp(2);
		return config;
	}

	@Test
	void acquireOpensANewConnectionWhenAPoolSlotIsFreed() throws Exception {
		// Random group and token keep a run from meeting peers or accounts left by earlier runs.
		String group = "pool-" + UUID.randomUUID();
		String token = "token-" + UUID.randomUUID();
		Path accounts = Paths.get(AppConfig.homeDir, "nts", "accounts");
		Files.createDirectories(accounts.getParent());
		// Appends so lines from other runs remain; the file is created if missing.
		Files.write(accounts, (group + "\t" + token + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);

		ProxyManager proxy = ProxyManager.getInstance();
		// ProxyManager is a process-wide instance initialised only once; a free port is found by
		// opening and closing a ServerSocket on port 0.
		if (!proxy.isInitialized()) {
			ProxyConfig proxyConfig = new ProxyConfig();
			try (ServerSocket free = new ServerSocket(0)) {
				proxyConfig.setBindport_app((char) free.getLocalPort());
			}
			proxy.initialize(proxyConfig);
		}
		int proxyPort = proxy.getPortInstance();

		// The child gets the same class path, library path and home folder, and writes to this
		// process's console.
		Process peer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dorbitshare.home=" + AppConfig.homeDir,
				SecLibPeerProcess.class.getName(), group, "peer-b", token, String.valueOf(proxyPort))
				.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		SecLibManager nts = SecLibManager.getInstance();
		List<ConnectionRecord> held = new ArrayList<>();
		try {
			nts.initialize(config(group, "peer-a", token, proxyPort));
			long deadline = System.currentTimeMillis() + 30000;
			// Asks for the group's peers every 200 ms for up to 30 seconds until peer-b has an
			// address.
			while (nts.resolveAddress("peer-b") == null && System.currentTimeMillis() < deadline) {
				nts.getGroupPeerList(group, new Vector());
				Thread.sleep(200);
			}
			assertNotNull(nts.resolveAddress("peer-b"), "the second instance did not sign in");

			// All ten are held, so the eleventh acquire below waits; the helper thread frees the
			// first after one second, less than the 2000 passed to that acquire.
			for (int i = 0; i < 10; i++) {
				held.add(nts.acquireConnection(group, "peer-b", 80, 2000));
			}
			// Taken out of held so the finally block does not release it again after the helper
			// thread has.
			ConnectionRecord first = held.remove(0);
			Thread release = new Thread(() -> {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				first.invalidate();
				nts.releaseConnection(first, true);
			});
			release.start();

			ConnectionRecord extra = nts.acquireConnection(group, "peer-b", 80, 2000);
			assertNotNull(extra);
			held.add(extra);
		} finally {
			for (ConnectionRecord record : held) {
				if (record != null) {
					nts.releaseConnection(record, false);
				}
			}
			nts.shutdown();
			// Closing the child's standard input ends its read loop so it shuts down and exits;
			// after 10 seconds it is killed.
			peer.getOutputStream().close();
			if (!peer.waitFor(10, TimeUnit.SECONDS)) {
				peer.destroyForcibly();
			}
		}
	}
}
