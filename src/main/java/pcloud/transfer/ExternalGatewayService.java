/*
 * Starts cloud transfer threads and keeps each running one in a map keyed by group id and then by
 * its TransferProgress session. startTransfer and startDownloadAndPlay build tasks from the
 * request parameters, create sessions and threads, and pass each one to startTransmitter, which
 * registers it and then starts it; resumeTransfer rebuilds a thread from a stored session.
 * removeTransmitter drops an entry, and the group's map once it is empty, so isTransmitThreadIdle
 * is true only when no group has a registered thread. Every access to the map holds its lock.
 */
package pcloud.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import link.util.crypto.CryptoUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.session.ExternalSessions;
import pcloud.signin.SignInManager;

/**
 * Starts the cloud transfer threads (ExternalTransmitThread) and keeps them per group until they end.
 */
public final class ExternalGatewayService {
	private static final Logger logger = LoggerFactory.getLogger(ExternalGatewayService.class);

	private static final HashMap<String, LinkedHashMap<TransferProgress, ExternalTransmitThread>> transmitters = new HashMap<String, LinkedHashMap<TransferProgress, ExternalTransmitThread>>();

	private ExternalGatewayService() {
	}

	/**
	 * Starts a transfer with a cloud storage: "Upload" sends the request's files or library contents to the storage
	 * SPName, "Download" fetches its Files into the save folder.
	 * @return {"OK", session id} or {error code}
	 */
	public static String[] startTransfer(String groupId, String command, JSONObject requestParams, String deleteAfterUpload, boolean useFallback)
			throws Exception {
		// This changes the caller's JSON object, so the group id also ends up in the requestParams
		// stored below.
		requestParams.put("GroupID", groupId);
		TransferTaskBuilder builder = new TransferTaskBuilder();
		String result = builder.buildTasks(requestParams, command, groupId);
		// Any result other than OK is returned alone as the error code, and no session or thread
		// is created.
		if (!result.equals("OK")) {
			return new String[] { result };
		}
		String deviceId = SignInManager.getCurrentDeviceId();
		String provider = requestParams.getString("SPName");
		boolean upload = command.equals("Upload");
		String tab = requestParams.optString("CurrentTab", requestParams.optString("currentTab"));
		// The direction sets both ends and the type: an upload goes from this device to the
		// provider with type 3, a download from the provider to this device with type 4; the task
		// count is the last argument.
		TransferProgress session = TransferProgress.createTransfer(deviceId, upload ? deviceId : provider, upload ? provider : deviceId, "", "", "",
				upload ? 3 : 4, tab, groupId, deleteAfterUpload, 0, 0L, builder.getTasks().size());
		ExternalTransmitThread thread = new ExternalTransmitThread(groupId);
		thread.setSession(session);
		thread.setDeleteAfterUpload(deleteAfterUpload);
		thread.setCategory(tab);
		thread.setUseFallback(useFallback);
		thread.initSession(builder.getTasks());
		JSONObject fileSession = ExternalSessions.getFileSession(session.getTransferId(), groupId);
		// The stored copy is rebuilt from the JSON text, so removing token from it leaves
		// requestParams intact; the token is stored only in encrypted form.
		JSONObject storedParams = new JSONObject(requestParams.toString());
		storedParams.remove("token");
		fileSession.put("requestParams", storedParams);
		fileSession.put("command", command);
		fileSession.put("token", CryptoUtil.getInstance().encrypt(requestParams.optString("token")));
		fileSession.put("deleteAfterUpload", deleteAfterUpload);
		// The thread is registered before it starts, so its session is already in the map while it
		// runs.
		startTransmitter(session, groupId, thread);
		return new String[] { "OK", session.getTransferId() };
	}

	/** Resumes a stopped cloud transfer of the group from the file it stopped at. */
	public static String resumeTransfer(String groupId, String sessionId, boolean useFallback) {
		JSONObject status = ExternalSessions.getSession(sessionId, groupId);
		if (status == null) {
			return "-80B303";
		}
		ExternalTransmitThread thread = new ExternalTransmitThread(groupId);
		thread.setUseFallback(useFallback);
		// A session the thread cannot resume gives the same error code as a session that is
		// missing.
		if (!thread.resumeSession(status)) {
			return "-80B303";
		}
		startTransmitter(thread.session, groupId, thread);
		return "OK";
	}

	/** Downloads each of the request's cloud Files into the download folder and hands it to the tray agent (action). */
	public static String startDownloadAndPlay(String groupId, JSONObject requestParams, boolean useFallback) {
		requestParams.put("GroupID", groupId);
		TransferTaskBuilder builder = new TransferTaskBuilder();
		String result = builder.buildTasks(requestParams, "DAA", groupId);
		if (!result.equals("OK")) {
			return result;
		}
		String deviceId = SignInManager.getCurrentDeviceId();
		// Each task gets its own compact download session and thread, so one request can start
		// several transmitters under the same group.
		for (Object task : builder.getTasks()) {
			TransferRequest request = (TransferRequest) task;
			TransferProgress session = TransferProgress.createTransferCompact(deviceId, request.getProvider(), deviceId, "", "", "", 4, groupId);
			ExternalStorageDownloadThread thread = new ExternalStorageDownloadThread(groupId);
			thread.setUseFallback(useFallback);
			thread.uploadAndDelete(request);
			startTransmitter(session, groupId, thread);
		}
		return "OK";
	}

	/**
	 * The session is set on the thread here too, so every started thread has the session it is
	 * registered under.
	 */
	public static void startTransmitter(TransferProgress session, String groupId, ExternalTransmitThread thread) {
		thread.setSession(session);
		synchronized (transmitters) {
			LinkedHashMap<TransferProgress, ExternalTransmitThread> group = transmitters.get(groupId);
			if (group == null) {
				group = new LinkedHashMap<TransferProgress, ExternalTransmitThread>();
				transmitters.put(groupId, group);
			}
			group.put(session, thread);
		}
		logger.info("start transmitter : " + session.getTransferId());
		thread.start();
	}

	public static void removeTransmitter(TransferProgress session, String groupId) {
		synchronized (transmitters) {
			LinkedHashMap<TransferProgress, ExternalTransmitThread> group = transmitters.get(groupId);
			// Removing the last session also drops the group's map, which keeps
			// isTransmitThreadIdle accurate.
			if (group != null && group.remove(session) != null && group.isEmpty()) {
				transmitters.remove(groupId);
			}
		}
	}

	public static void stopAllTransmitters(String groupId) {
		ArrayList<ExternalTransmitThread> threads;
		synchronized (transmitters) {
			LinkedHashMap<TransferProgress, ExternalTransmitThread> group = transmitters.remove(groupId);
			if (group == null) {
				return;
			}
			// The group is taken out and its threads are copied under the lock, so cancel runs
			// without holding it, and a later removeTransmitter for this group finds nothing.
			threads = new ArrayList<ExternalTransmitThread>(group.values());
		}
		for (Iterator<ExternalTransmitThread> it = threads.iterator(); it.hasNext();) {
			it.next().cancel();
		}
	}

	public static boolean isTransmitThreadIdle() {
		synchronized (transmitters) {
			return transmitters.isEmpty();
		}
	}
}
