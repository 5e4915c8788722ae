/*
 * Runs one folder check as a Callable. The constructor copies its arguments into a RequestInfo,
 * and call() hands those values to the listener's checkFile and then returns that same RequestInfo
 * to whoever collects the result.
 */
package pcloud.sync;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCheckTask implements Callable
{
	private static final Logger logger = LoggerFactory.getLogger(FileCheckTask.class);

	private RequestInfo requestInfo = new RequestInfo(this);
	private FileCheckListener listener;


	public FileCheckTask(
			String threadName, FileListing listing, AuthToken token, String dirId, String dirPath,
			String pageToken, FileCheckListener listener, boolean useFullPaths)
	{
		requestInfo.threadName = threadName;
		requestInfo.listing = listing;
		requestInfo.token = token;
		requestInfo.dirId = dirId;
		requestInfo.dirPath = dirPath;
		requestInfo.pageToken = pageToken;
		requestInfo.useFullPaths = useFullPaths;
		this.listener = listener;
		logger.info("Thread Created for : " + requestInfo.threadName);
	}


	private RequestInfo runFileCheck()
	{
		try {
        logger.info("mRequestInfo.mDirPath: " + requestInfo.dirPath);
        logger.info("mRequestInfo.mDirId: " + requestInfo.dirId);

        // The thread name fills the category-label parameter of checkFile.
        listener.checkFile(
  					requestInfo.token,
  					requestInfo.listing,
  					requestInfo.dirId,
  					requestInfo.dirPath,
  					requestInfo.threadName,
  					requestInfo.pageToken,
  					requestInfo.useFullPaths);
		} catch (GatewayException e) {
			// A GatewayException is logged and swallowed, so call() still returns the request info
			// and a Future shows no failure; other runtime exceptions propagate out of call().
			logger.error(e.getMessage());
		}
		logger.info("ThreadFileCheck work............... : " + requestInfo.threadName);
		return requestInfo;
	}


	@Override
	public Object call()
	{
		final RequestInfo reqInfo = runFileCheck();
		return reqInfo;
	}
}
