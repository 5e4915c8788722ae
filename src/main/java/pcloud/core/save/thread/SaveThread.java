package pcloud.core.save.thread;

/**
 * Worker that stores one incoming transfer (a save session) on the receiving side; TransferForwarder keeps it per session.
 */
public class SaveThread extends Thread {
	public SaveThread(String sessionId, Runnable job) {
		super(job, "SaveThread-" + sessionId);
		setDaemon(true);
	}
}
