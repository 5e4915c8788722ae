package link.util.notify;

import link.util.agent.ASPAgentClient;
import link.util.state.NotificationType;

import org.json.JSONObject;

/**
 * Tells the user, through the tray agent, about a change of the server's state (e.g. an expired sign-in token).
 */
public final class StatusNotifier {
	private StatusNotifier() {
	}

	/** @return true when the tray agent took the notification */
	public static boolean send(NotificationType type, boolean show, String userId) {
		JSONObject param = new JSONObject();
		param.put("type", type.name());
		param.put("show", show);
		param.put("userId", userId);
		JSONObject result = ASPAgentClient.sendtoTrayAgent("NOTIFY", param.toString());
		return result != null && "OK".equals(result.optString("result"));
	}
}
