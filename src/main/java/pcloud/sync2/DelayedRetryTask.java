/*
 * Runnable that only pauses its thread for a fixed time chosen by operating system: one second on
 * Windows, otherwise fifty seconds. Interrupts are ignored, and any exception is logged.
 */
package pcloud.sync2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sconnect.system.OS;

public class DelayedRetryTask implements Runnable {
	private static Logger log = LoggerFactory.getLogger(DelayedRetryTask.class);
	
	private String path = null;

	private DelayedRetryTask(String path) {
		this.path = path;
	}
	
	public static DelayedRetryTask create(String path) {
		return new DelayedRetryTask(path);
	}
	
	@Override
	public void run() {
		try {
			OS.OSType type = OS.getType();
			if (type == OS.OSType.Windows) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
				return;
			}

			// wait 50 seconds 
			for (int n = 10; n > 0; n--) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}

				String currentPath = path;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
