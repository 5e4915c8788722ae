/*
 * Blocking queue that keeps a separate counter and a millisecond timestamp next to its elements.
 * The counter changes only through increment, decrement and clear, not when elements are added or
 * removed, so callers must keep it in step themselves.
 */
package pcloud.conn;

import java.util.concurrent.LinkedBlockingQueue;

public final class CountingQueue extends LinkedBlockingQueue
{
	private int count = 0;
	private final Object lock = new Object();
	/**
	 * Epoch milliseconds of the last updateTimestamp call, or zero before any call.
	 */
	private long timestamp = 0;

	
	public final int getCount()
	{
		synchronized (lock) {
			return count;
		}
	}

	public final synchronized void increment()
	{
		synchronized (lock) {
			count++;
		}
	}

	public final synchronized void decrement()
	{
		synchronized (lock) {
			count--;
		}
	}

	public final long getTimestamp()
	{
		return timestamp;
	}

	public final void updateTimestamp()
	{
		timestamp = System.currentTimeMillis();
	}

	@Override
	public final void clear()
	{
		super.clear();
			
		synchronized (lock) {
			count = 0;
		}
			
	}
}
