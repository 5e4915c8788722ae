/*
 * Runs queued Runnables one after another on a single daemon thread that takes them from a shared
 * unbounded queue.
 */
package link.util.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs queued one-shot tasks on one daemon thread.
 */
public class TaskRunner {
	private static Logger logger = LoggerFactory.getLogger(TaskRunner.class);
	private static final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private static Thread worker = null;

	public static synchronized void start() {
		// A live worker makes this a no-op, so only one worker drains the queue; a dead one is
		// replaced.
		if (worker != null && worker.isAlive()) {
			return;
		}
		worker = new Thread(() -> {
			while (true) {
				try {
					queue.take().run();
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}, "TaskRunner");
		worker.setDaemon(true);
		worker.start();
	}
}
