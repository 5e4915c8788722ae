package pcloud.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Server socket of the NTCL connector, bound on creation (the connector does not bind it).
 */
public class ReusableServerSocket extends ServerSocket {
	public static final int PORT = 30000;

	public ReusableServerSocket() throws IOException {
		super();
		setReuseAddress(true);
		bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
	}
}
