/*
 * Holds a named transfer's byte counters and a sliding window of speed samples, whose mean is
 * reported as the current rate. The sample methods are synchronized, while the counters are plain
 * fields set and read without locking.
 */
package pcloud.session;

import java.util.ArrayList;

/**
 * Utility to measure the speed of a transfer operation
 */
public final class SpeedMeter {
	private String name = "";
	private ArrayList samples = new ArrayList();
	private long bytesSent = 0L;
	private long totalBytes = 0L;

	public SpeedMeter(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}
	public final long getBytesSent() {
		return bytesSent;
	}
	public final void setBytesSent(long bytesSent) {
		this.bytesSent = bytesSent;
	}
	public final long getTotalBytes() {
		return totalBytes;
	}
	public final void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	// keeps only the last 10 samples
	public final synchronized void addSample(double speed) {
		samples.add(Double.valueOf(speed));
		// Drops the oldest sample once an eleventh arrives, so the window never holds more than
		// 10.
		if (samples.size() > 10)
			samples.remove(0);
	}

	/**
	 * Returns 0.0 when there are no samples, and otherwise the mean of up to the last 10; samples
	 * 2, 4 and 6 give 4.0.
	 */
	public final synchronized double averageRate() {
		if (samples.size() == 0)
			return 0.0;
		Double sum = 0.0;
		for (Double d : (ArrayList<Double>) samples) {
			sum = sum + d;
		}
		return sum / samples.size();
	}
}
