/*
 * Looks up a file's source path through an API client and queues one transcoding job per file id.
 * Loading this class starts the MusicManager thread as a daemon, so the queue is serviced once the
 * class is loaded.
 */
package pcloud.transcode.job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.client.ApiClientRegistry;
import pcloud.core.config.AppConfig;
import pcloud.core.api.ApiMethod;
import pcloud.core.api.ApiResponse;
import pcloud.transcode.music.MusicManager;
import pcloud.transcodequeue.JobModel;
import pcloud.transcodequeue.WorkQueue;

public class JobSubmitter
{
	private static Logger log = LoggerFactory.getLogger(JobSubmitter.class);
	private static WorkQueue scheduler = WorkQueue.getInstance();
	
	static
	{
		MusicManager.getInstance().setDaemon(true);
		MusicManager.getInstance().start();
	}
	
	private JobSubmitter()
	{
	}

	private static final JobSubmitter instance = new JobSubmitter();
	
	/**
	 * returns JobSubmitter instance
	 * 
	 * @return JobSubmitter instance
	 */
	public static synchronized JobSubmitter getInstance()
	{
		return instance;
	}
	
	
	public static void submitJob(String fileId, String clientId)
	{
		ApiResponse response = null;

		try
		{
			// The client is chosen by clientId; any exception here leaves response null, which is
			// then reported as a missing file.
			response = (ApiResponse) ApiClientRegistry.getClient(clientId).call(ApiMethod.ITEM_DATA_FILE,
					AppConfig.getToken(), fileId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
			
		if (response != null)
		{
			String sourcePath = response.getSourcePath();
			JobModel job = scheduler.getJob(fileId);
			
			// A file id already in the queue is not queued again, and the existing job is logged.
			if (job != null)
			{
				log.info("fileID: [" + fileId + "] is exsited, info: [" + job.toString() + "]");
				return;
			}
			
			if (!scheduler.enqueueSource(fileId, sourcePath))
			{
				log.error("fileID: [" + fileId + "] - new job add fail.");
			}
			else
			{
				log.info("fileID: [" + fileId + "] - new job add success.");
			}
		}
		else
		{
			log.error(String.format("%s File is not exist", fileId));
		}
	}
}
