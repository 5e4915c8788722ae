/*
 * Deduplicates token requests per group and provider. While a request for the same
 * "groupId_spName" key is still running, callers get its Future; otherwise a new TokenRequestTask
 * is submitted and recorded.
 */
package pcloud.sync;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class TokenRequestManager {
	private static final HashMap pendingTokenRequests = new HashMap();
	private static final ExecutorService tokenExecutor = Executors.newCachedThreadPool(); 
	
	public static synchronized Future requestToken(String groupId, String spName) {
		final String taskKey = groupId + '_' + spName;
		Future task = (Future)pendingTokenRequests.get(taskKey);
		if (task != null && !task.isDone() && !task.isCancelled()) {
			return task;
		}
		
		task = tokenExecutor.submit(new TokenRequestTask(groupId, spName));
		
		pendingTokenRequests.put(taskKey, task);
		return task;
	}
}
