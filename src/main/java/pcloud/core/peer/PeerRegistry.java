package pcloud.core.peer;

import java.util.Iterator;

import org.json.JSONObject;

import pcloud.signin.SignInManager;

/**
 * This PC's peer ids: one per signed-in group (server). A peer id of any group maps to the
 * device id (origin), and from there to the peer id the PC has in another group.
 */
public class PeerRegistry {
	private PeerRegistry() {
	}

	public static boolean isKnownPeer(String peerId) {
		return !toOriginPeerId(peerId).isEmpty();
	}

	public static String toOriginPeerId(String peerId) {
		for (Iterator it = SignInManager.getConnectionGroupIds().iterator(); it.hasNext();) {
			if (peerIdOf((String) it.next()).equalsIgnoreCase(peerId)) {
				return SignInManager.getCurrentDeviceId();
			}
		}
		return "";
	}

	public static PeerRegistry get(String originPeerId) {
		if (originPeerId == null || originPeerId.isEmpty() || !originPeerId.equals(SignInManager.getCurrentDeviceId())) {
			return null;
		}
		return new PeerRegistry();
	}

	public String getPeerIdFor(String serverId) {
		return peerIdOf(serverId);
	}

	private static String peerIdOf(String groupId) {
		JSONObject connection = SignInManager.getConnectionInfo(groupId);
		return connection == null ? "" : connection.optString("peerId", "");
	}
}
