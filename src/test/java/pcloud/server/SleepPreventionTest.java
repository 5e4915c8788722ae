/*
 * Runs SleepPreventionTask on a daemon thread and watches its decisions through the messages an
 * added appender captures from PowerManager's logger. With power save OFF it must log "#BlockMode
 * : SleepMode"; after power save is turned ON and the thread is interrupted, it must log
 * "#BlockMode : None".
 */
package pcloud.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

import pcloud.signin.SignInManager;
import sconnect.system.PowerManager;

class SleepPreventionTest {
	/**
	 * Copy-on-write because the appender adds from the task's thread while the test thread reads.
	 */
	private final List<String> modes = new CopyOnWriteArrayList<String>();

	private boolean waitFor(String mode) throws InterruptedException {
		// Up to 100 waits of 50 ms, about 5 s.
		for (int i = 0; i < 100 && !modes.contains(mode); i++) {
			Thread.sleep(50);
		}
		return modes.contains(mode);
	}

	@Test
	void sleepIsBlockedWhilePowerSaveIsOff() throws Exception {
		Logger powerLog = Logger.getLogger(PowerManager.class);
		powerLog.setLevel(Level.INFO);
		powerLog.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				modes.add(String.valueOf(event.getMessage()));
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});

		SignInManager.setPowerSaveMode("OFF");
		Thread monitor = new Thread(new SleepPreventionTask());
		monitor.setDaemon(true);
		monitor.start();
		try {
			assertTrue(waitFor("#BlockMode : SleepMode"));

			SignInManager.setPowerSaveMode("ON");
			// After the mode change and the interrupt, the task must log None within the 5 s wait.
			monitor.interrupt();
			assertTrue(waitFor("#BlockMode : None"));
		} finally {
			// Leaves power save ON for later tests even when an assertion fails.
			SignInManager.setPowerSaveMode("ON");
		}
	}
}
