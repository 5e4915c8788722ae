package pcloud.ntcl;

import java.net.Socket;

/**
 * Connection that a peer opened through the NTS relay (the NTCL connector's sockets): it knows the group it was opened in.
 */
public class NtclTransport extends Socket {
	private final String groupId;

	public NtclTransport(String groupId) {
		super();
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}
}
