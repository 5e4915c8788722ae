/*
 * Polls the work queue every 100 ms and acts only when its last-updated stamp differs from the one
 * last seen. On a change it assigns at most one transcoder, if the queue is ready and running jobs
 * are below the configured maximum, and then writes the queue's list file.
 */
package pcloud.transcode.music;

import link.util.system.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.streamcache.StoppableThread;
import pcloud.transcodequeue.WorkQueue;

public class MusicManager extends StoppableThread
{
	private static Logger log = LoggerFactory.getLogger(MusicManager.class);

	private static MusicManager instance = null;
	private static WorkQueue scheduler = WorkQueue.getInstance();
	
	/**
	 * Starts at 0, so the first poll acts unless the queue's stamp is also 0.
	 */
	private static long lastStamp = 0;

	public static synchronized MusicManager getInstance()
	{
		if (instance == null)
			instance = new MusicManager();

		return instance;
	}

	@Override
	protected final void doWork()
	{
		try
		{
			log.info("MusicManager start now");
			
			while (true)
			{
				try
				{
	            long lastUpdated = scheduler.getLastUpdated();

	            if (lastStamp != lastUpdated) 
	            {
	            	if (scheduler.getReady())
					{
						int maxCnt = SystemInfo.getMaxJobCount();
						int cnt = scheduler.countRunningJobs();
						
						if (maxCnt > cnt)
						{
							log.info("[MusicManager] - job assign");
							scheduler.assignTranscoder();
						}
					}
					scheduler.writeListFile();
					// The stamp is recorded only after the list file is written; an exception
					// before this leaves it unchanged, so the next poll tries again.
					lastStamp = lastUpdated;
	            }
				}
				catch (Exception e)
				{
					log.error("[MusicManager] - " + e.toString());
					e.printStackTrace();
				}
			
				// The sleep sits outside the inner try, so an interrupt ends the loop through the
				// outer catch.
				Thread.sleep(100);
			}
		}
		catch (Exception e)
		{
			log.error("[MusicManager] - " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			log.info("MusicManager stop now");
		}
	}
}
