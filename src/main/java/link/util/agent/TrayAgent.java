/*
 * Caches, per user, the folder paths the tray agent reports. get returns one shared instance per
 * user id and maps a null id to the empty id. Each folder getter calls refresh while its value is
 * null. refresh sends GET_FOLDERS with the user id through ASPAgentClient and, on an OK result,
 * replaces all five paths together. A failure leaves the paths as they were and records a reason
 * in lastError.
 */
package link.util.agent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The user's known folders (pictures, videos, music, documents, home) as the tray agent reads them
 * from the user's desktop settings.
 */
public class TrayAgent {
	/**
	 * Entries are only ever added, so each user's instance stays for the life of the program.
	 */
	private static final HashMap<String, TrayAgent> agents = new HashMap<String, TrayAgent>();

	private final String userId;
	private String photoFolder = null;
	private String videoFolder = null;
	private String musicFolder = null;
	private String filesFolder = null;
	private String myHomeFolder = null;
	/**
	 * Empty after a successful refresh, "agent_not_running" when no agent answers, and otherwise
	 * the agent's error text or "agent_error".
	 */
	private String lastError = "";

	private TrayAgent(String userId) {
		this.userId = userId;
	}

	public static synchronized TrayAgent get(String userId) {
		String key = userId == null ? "" : userId;
		TrayAgent agent = agents.get(key);
		if (agent == null) {
			agent = new TrayAgent(key);
			agents.put(key, agent);
		}
		return agent;
	}

	// asks the tray agent again for the folders
	public synchronized boolean refresh() {
		JSONObject answer = ASPAgentClient.sendtoTrayAgent("GET_FOLDERS", userId);
		if (answer == null) {
			lastError = "agent_not_running";
			return false;
		}
		if (!"OK".equalsIgnoreCase(answer.optString("result"))) {
			lastError = answer.optString("error", "agent_error");
			return false;
		}
		// A missing key leaves its field null, so the matching getter asks the agent again on its
		// next call.
		photoFolder = answer.optString("photo", null);
		videoFolder = answer.optString("video", null);
		musicFolder = answer.optString("music", null);
		filesFolder = answer.optString("files", null);
		myHomeFolder = answer.optString("home", null);
		lastError = "";
		return true;
	}

	public synchronized String getPhotoFolder() {
		if (photoFolder == null) {
			// A failed refresh leaves the field null, and null is returned.
			refresh();
		}
		return photoFolder;
	}

	public synchronized String getVideoFolder() {
		if (videoFolder == null) {
			refresh();
		}
		return videoFolder;
	}

	public synchronized String getMusicFolder() {
		if (musicFolder == null) {
			refresh();
		}
		return musicFolder;
	}

	public synchronized String getFilesFolder() {
		if (filesFolder == null) {
			refresh();
		}
		return filesFolder;
	}

	public synchronized String getMyHomeFolder() {
		if (myHomeFolder == null) {
			refresh();
		}
		return myHomeFolder;
	}

	public synchronized String getLastError() {
		return lastError;
	}
}
