package pcloud.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the cloud transfer threads (ExternalTransmitThread) and keeps them per group until they end.
 */
public final class ExternalGatewayService {
	private static final Logger logger = LoggerFactory.getLogger(ExternalGatewayService.class);

	private static final HashMap<String, LinkedHashMap<TransferProgress, ExternalTransmitThread>> transmitters = new HashMap<String, LinkedHashMap<TransferProgress, ExternalTransmitThread>>();

	private ExternalGatewayService() {
	}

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
