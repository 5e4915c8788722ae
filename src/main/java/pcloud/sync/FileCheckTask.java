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
			String threadName, FileListing provider, AuthToken token, String dirId, String dirPath,
			String fileName, FileCheckListener listener, boolean isWhatNew)
	{
		requestInfo.threadName = threadName;
		requestInfo.provider = provider;
		requestInfo.token = token;
		requestInfo.dirId = dirId;
		requestInfo.dirPath = dirPath;
		requestInfo.fileName = fileName;
		requestInfo.forceCheck = isWhatNew;
		this.listener = listener;
		logger.info("Thread Created for : " + requestInfo.threadName);
	}


	private RequestInfo runFileCheck()
	{
		try {
        logger.info("mRequestInfo.mDirPath: " + requestInfo.dirPath);
        logger.info("mRequestInfo.mDirId: " + requestInfo.dirId);

        listener.checkFile(
  					requestInfo.token,
  					requestInfo.provider,
  					requestInfo.dirId,
  					requestInfo.dirPath,
  					requestInfo.threadName,
  					requestInfo.fileName,
  					requestInfo.forceCheck);
		} catch (GatewayException e) {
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
