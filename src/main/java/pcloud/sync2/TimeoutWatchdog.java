/*
 * Thread that waits up to a timeout on its own monitor, then calls pushSyncToPeers. A notify or an
 * interrupt ends the wait early, but the push still happens. A timeout of 0 waits until the thread
 * is woken.
 */
package pcloud.sync2;

final class TimeoutWatchdog extends Thread {
	private SharePlayLibraryManager syncManager;
	private long timeoutMillis;

	TimeoutWatchdog(SharePlayLibraryManager syncManager, long timeout) {
		super();
		this.syncManager = syncManager;
		this.timeoutMillis = timeout;
	}

	@Override
	public synchronized final void run() {
		try {
			wait(timeoutMillis);
		} catch (InterruptedException e) {
			SharePlayLibraryManager.log.error(e.getMessage());
		}

		syncManager.pushSyncToPeers();
	}

};
