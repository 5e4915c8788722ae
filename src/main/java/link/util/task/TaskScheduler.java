package link.util.task;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Scheduler of the server's background tasks: set up when Program loads, stopped by haltServer.
 */
public class TaskScheduler {
	private static ScheduledThreadPoolExecutor executor = null;

	public static synchronized void init() {
		if (executor == null || executor.isShutdown()) {
			executor = new ScheduledThreadPoolExecutor(1, r -> {
				Thread t = new Thread(r, "TaskScheduler");
				t.setDaemon(true);
				return t;
			});
		}
	}

	public static synchronized void start() {
		if (executor != null) {
			executor.prestartAllCoreThreads();
		}
	}

	public static synchronized void stop() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}
}
