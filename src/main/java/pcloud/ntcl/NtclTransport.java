/*
 * Makes a SecLib peer connection look like a Socket: the input and output streams read and write
 * through SecLibManager on a ConnectionRecord, and closing either stream closes the whole
 * transport. An incoming transport gets its record from the constructor; an outgoing one gets it
 * in connect, which splits the host "peerId.groupId". Address getters report the relay address and
 * loopback, and most TCP options are accepted and ignored. close releases the record only once.
 */
package pcloud.ntcl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import pcloud.conn.ConnectionRecord;
import pcloud.conn.SecLibManager;
import pcloud.net.ReusableServerSocket;

/**
 * Connection that a peer opened through the NTS relay (the NTCL connector's sockets), or that this PC opens to a peer
 * for an ntcl:// URL: its bytes travel over a SecLib peer connection, and it knows the group it was opened in.
 * Its remote address is 0.0.0.0, the address of the relay.
 */
public class NtclTransport extends Socket {
	/**
	 * The relay address from the class comment; getByAddress fails only for a wrong address
	 * length, so the wrapping exception cannot occur with four bytes.
	 */
	private static final InetSocketAddress RELAY_ADDRESS = new InetSocketAddress(relayAddress(), 0);

	private String groupId;
	private ConnectionRecord record;
	/**
	 * Decides in close whether the record is invalidated and which flag releaseConnection
	 * receives.
	 */
	private boolean incoming;
	private int localPort;
	private int soTimeout;
	private boolean eof;
	/**
	 * Volatile because receive and send read it without holding the lock that close sets it under.
	 */
	private volatile boolean closed;
	private boolean inputShutdown;
	private boolean outputShutdown;

	/**
	 * A connection to a peer, opened by connect() with the address "peerId.groupId" and the port of the URL.
	 */
	public NtclTransport() {
		super();
	}

	/**
	 * A connection that a peer opened to this PC (accepted by the NTCL connector).
	 */
	public NtclTransport(String groupId, ConnectionRecord record) {
		super();
		this.groupId = groupId;
		this.record = record;
		this.incoming = true;
		this.localPort = ReusableServerSocket.PORT;
	}

	public String getGroupId() {
		return groupId;
	}

	private static InetAddress relayAddress() {
		try {
			return InetAddress.getByAddress(new byte[4]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		// An incoming transport already has its record, so it can never be connected again.
		if (record != null)
			throw new SocketException("already connected");
		InetSocketAddress address = (InetSocketAddress) endpoint;
		String host = address.getHostString();
		int dot = host.lastIndexOf('.');
		// Example: "abc.g1" splits at the last dot into peer "abc" and group "g1"; a host with no
		// dot, a leading dot or a trailing dot is refused.
		if (dot <= 0 || dot == host.length() - 1)
			throw new SocketException("not a peer address (peerId.groupId): " + host);
		groupId = host.substring(dot + 1);
		localPort = address.getPort();
		// The URL's port becomes the local port and goes to acquireConnection together with the
		// connect timeout, which is 0 when connect(endpoint) is used.
		record = SecLibManager.getInstance().acquireConnection(groupId, host.substring(0, dot), localPort, timeout);
		if (record == null)
			throw new SocketException("no connection to " + host);
	}

	@Override
	public void connect(SocketAddress endpoint) throws IOException {
		connect(endpoint, 0);
	}

	@Override
	public synchronized void close() throws IOException {
		if (closed)
			return;
		closed = true;
		// An outgoing connection is invalidated before release unless its output was shut down
		// first; an incoming one is only released.
		if (record != null) {
			// 받은 연결은 닫고, 보낸 연결은 풀로 돌려준다.
			if (!incoming && !outputShutdown)
				record.invalidate();
			SecLibManager.getInstance().releaseConnection(record, !incoming);
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (record == null || closed)
			throw new SocketException("Socket is not connected");
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				int n = read(b, 0, 1);
				// The mask turns a signed byte such as -1 into 255, so only end of stream gives
				// -1.
				return n < 0 ? -1 : b[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return receive(b, off, len);
			}

			@Override
			public void close() throws IOException {
				NtclTransport.this.close();
			}
		};
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (record == null || closed)
			throw new SocketException("Socket is not connected");
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				send(b, off, len);
			}

			@Override
			public void close() throws IOException {
				NtclTransport.this.close();
			}
		};
	}

	private int receive(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		// After end of stream or shutdownInput, every read returns -1 without calling SecLib
		// again.
		if (eof || inputShutdown)
			return -1;
		if (closed)
			throw new SocketException("Socket closed");
		// receiveData2 takes no offset, so a nonzero offset reads into a scratch buffer that is
		// copied into place afterwards.
		byte[] buf = off == 0 ? b : new byte[len];
		// A timeout of 0 means no timeout, as on a Socket, so the wait is passed as
		// Integer.MAX_VALUE.
		int n = SecLibManager.getInstance().receiveData2(record, buf, len, soTimeout > 0 ? soTimeout : Integer.MAX_VALUE);
		// A negative count is remembered as end of stream, so later reads return -1 at once.
		if (n < 0) {
			eof = true;
			return -1;
		}
		if (buf != b)
			System.arraycopy(buf, 0, b, off, n);
		return n;
	}

	private void send(byte[] b, int off, int len) throws IOException {
		if (closed || outputShutdown)
			throw new SocketException("Socket closed");
		int sent = 0;
		while (sent < len) {
			byte[] buf = b;
			// sendData2 takes no offset, so any data not starting at index 0 is copied; from index
			// 0, b goes as is with the remaining length.
			if (off + sent != 0) {
				buf = new byte[len - sent];
				System.arraycopy(b, off + sent, buf, 0, buf.length);
			}
			// Partial sends are added up, and the loop sends the rest until len bytes have been
			// sent.
			sent += SecLibManager.getInstance().sendData2(record, buf, len - sent, false);
		}
	}

	@Override
	public InetAddress getInetAddress() {
		// The peer's real address is not known here, so the relay address stands in for the remote
		// end.
		return RELAY_ADDRESS.getAddress();
	}

	@Override
	public int getPort() {
		return 0;
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return RELAY_ADDRESS;
	}

	@Override
	public InetAddress getLocalAddress() {
		return InetAddress.getLoopbackAddress();
	}

	@Override
	public int getLocalPort() {
		return localPort;
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort);
	}

	@Override
	public synchronized void setSoTimeout(int timeout) {
		soTimeout = timeout;
	}

	@Override
	public synchronized int getSoTimeout() {
		return soTimeout;
	}

	@Override
	public void setTcpNoDelay(boolean on) {
	}

	@Override
	public boolean getTcpNoDelay() {
		return true;
	}

	@Override
	public void setSoLinger(boolean on, int linger) {
	}

	@Override
	public int getSoLinger() {
		return -1;
	}

	@Override
	public void setKeepAlive(boolean on) {
	}

	@Override
	public void setReuseAddress(boolean on) {
	}

	@Override
	public void setSendBufferSize(int size) {
	}

	@Override
	public void setReceiveBufferSize(int size) {
	}

	@Override
	public void shutdownInput() {
		inputShutdown = true;
	}

	@Override
	public void shutdownOutput() {
		outputShutdown = true;
	}

	@Override
	public boolean isInputShutdown() {
		return inputShutdown;
	}

	@Override
	public boolean isOutputShutdown() {
		return outputShutdown;
	}

	@Override
	public boolean isConnected() {
		return record != null;
	}

	@Override
	public boolean isBound() {
		// Bound and connected mean the same thing here: a record is present.
		return record != null;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public String toString() {
		return "NtclTransport[group=" + groupId + ",peer=" + (record == null ? null : record.getRemote_peer_id())
				+ ",conn=" + (record == null ? 0 : record.getConn_id()) + "]";
	}
}
