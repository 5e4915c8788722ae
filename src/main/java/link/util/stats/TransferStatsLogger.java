/*
 * Writes each finished transfer as a single info-level log line through one shared instance, with
 * the fields separated by tabs.
 */
package link.util.stats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records one line of usage statistics per finished device-to-device transfer.
 */
public final class TransferStatsLogger {
	private static final Logger logger = LoggerFactory.getLogger(TransferStatsLogger.class);
	private static final TransferStatsLogger instance = new TransferStatsLogger();

	private TransferStatsLogger() {
	}

	public static TransferStatsLogger getInstance() {
		return instance;
	}

	public void log(String from, String to, String category, String action, String subAction, String network,
			String totalFiles, String sentFiles, String result, String elapsedSeconds, String media, String extra) {
		StringBuilder line = new StringBuilder();
		// Fields are joined in this fixed order, and a null field is appended as an empty string.
		for (String field : new String[] { from, to, category, action, subAction, network, totalFiles, sentFiles, result, elapsedSeconds, media, extra }) {
			if (line.length() > 0) {
				line.append('\t');
			}
			line.append(field == null ? "" : field);
		}
		// The line appears only when this logger's configured level lets info through.
		logger.info(line.toString());
	}
}
