/*
 * Waits on each future in list order, up to 1000 seconds apiece, and records in complete whether
 * every one finished without interruption, failure or timeout.
 */
package pcloud.sync;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class FutureWaiter implements Runnable {
	private List futures;
	/**
	 * Starts true and can only turn false; read it after run returns.
	 */
	private boolean complete = true;
	public FutureWaiter(List futures) {
		this.futures = futures;
	}

	public final boolean getComplete() {
		return this.complete;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		for (Future future : (List<Future>)futures) {
			try {
				// Waits run one after another, so the total can exceed 1000 seconds, and a failure
				// does not stop the loop.
				future.get(1000, TimeUnit.SECONDS);
			} catch (InterruptedException | ExecutionException e) {
				CloudProvider.log.error("get future is failed");
				e.printStackTrace();
				this.complete = false;
			} catch (TimeoutException e) {
				CloudProvider.log.error("getting future is timeout");
				e.printStackTrace();
				this.complete = false;
			}
		}

		CloudProvider.log.info("getting future is complete");
	}
}
