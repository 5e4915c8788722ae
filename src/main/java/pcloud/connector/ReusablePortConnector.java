/*
 * Jetty blocking socket connector that opens its listening socket as a ReusableServerSocket and
 * records its local port. Connections are created exactly as the parent connector creates them.
 */
package pcloud.connector;

import java.io.IOException;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.bio.SocketConnector;

import pcloud.net.ReusableServerSocket;

/**
 * Blocking socket connector whose server socket is created as a {@link ReusableServerSocket}.
 */
public final class ReusablePortConnector extends SocketConnector {
	
	public final void open() throws IOException {
		try {
			// An open socket is kept; a new one is made only when none exists or the old one is
			// closed.
			if (_serverSocket == null || _serverSocket.isClosed())
				_serverSocket = new ReusableServerSocket();
			_serverSocket.setReuseAddress(getReuseAddress());
			_localPort = _serverSocket.getLocalPort();
			// A port of zero or less means the socket is not bound, so opening fails here.
			if (_localPort <= 0)
				throw new IllegalStateException("port not allocated for " + this);
		} catch (IOException e) {
			throw e;
		}
	}
	
	@Override
	protected final Connection newConnection(EndPoint endpoint) {
		return super.newConnection(endpoint);
	}
}
