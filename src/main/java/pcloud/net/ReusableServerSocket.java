package pcloud.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.solvalor.seclib.PeerInfo;

import pcloud.conn.ConnectionRecord;
import pcloud.conn.PeerHandler;
import pcloud.conn.SecLibManager;
import pcloud.ntcl.NtclTransport;

/**
 * Server socket of the NTCL connector, bound on creation (the connector does not bind it). It holds the relay port on
 * the loopback interface; what it accepts are the connections that peers open to this PC through the NTS relay
 * (SecLib peerConnNotify), each as an {@link NtclTransport} of the peer's group.
 */
public class ReusableServerSocket extends ServerSocket implements PeerHandler {
	private static Logger logger = LoggerFactory.getLogger(ReusableServerSocket.class);
	public static final int PORT = 30000;

	private final LinkedBlockingQueue<NtclTransport> incoming = new LinkedBlockingQueue<NtclTransport>(64);

	public ReusableServerSocket() throws IOException {
		super();
		setReuseAddress(true);
		bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		SecLibManager.getInstance().setPeerConnListener(this);
	}

	// 피어가 연결했을 때 (SecLib native thread)
	public int handle(PeerInfo peerInfo, int connId, char connType) {
		ConnectionRecord record = new ConnectionRecord(peerInfo.getGroup_id());
		record.setConn_id(connId);
		record.setConn_type(connType);
		record.setRemote_peer_id(peerInfo.getPeer_id());
		if (isClosed() || !incoming.offer(new NtclTransport(peerInfo.getGroup_id(), record))) {
			logger.error("NTCL connection refused (" + peerInfo.getPeer_id() + "." + peerInfo.getGroup_id() + ")");
			SecLibManager.getInstance().releaseConnection(record, false);
		}
		return 0;
	}

	@Override
	public Socket accept() throws IOException {
		while (!isClosed()) {
			NtclTransport transport;
			try {
				transport = incoming.poll(1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new SocketException("interrupted");
			}
			if (transport != null) {
				logger.debug("NTCL connection accepted: " + transport);
				return transport;
			}
		}
		throw new SocketException("Socket is closed");
	}

	@Override
	public void close() throws IOException {
		super.close();
		NtclTransport transport;
		while ((transport = incoming.poll()) != null) {
			transport.close();
		}
	}
}
