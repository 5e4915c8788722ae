/*
 * Serialises session saves onto one background thread. enqueue records a session id and its store
 * key in two parallel queues, and run takes them as pairs and hands each pair to
 * ExternalSessions.persistSession.
 */
package pcloud.session;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalSessionWriter implements Runnable
{
	private static Logger log = LoggerFactory.getLogger(ExternalSessionWriter.class);
	
	private LinkedBlockingQueue sessionIdQueue;
	private LinkedBlockingQueue storeKeyQueue;
	
	public ExternalSessionWriter()
	{
		sessionIdQueue = new LinkedBlockingQueue();
		storeKeyQueue = new LinkedBlockingQueue();
	}
	
	public final synchronized void enqueue(String sessionId, String sessionKey) throws InterruptedException 
	{
		SessionQueue.removePair(sessionIdQueue, sessionId, storeKeyQueue, sessionKey);
		// The key is added before the id, so once run's blocking take returns an id, its key is
		// already queued.
		storeKeyQueue.put(sessionKey);
        sessionIdQueue.put(sessionId);
	}
	
	@Override
	public void run()
	{			
		while(true)
		{
			try 
			{
				if(sessionIdQueue == null || storeKeyQueue == null)
					break;
				
				String sessionId = (String)sessionIdQueue.take();
				String sessionKey = (String)storeKeyQueue.take();
				
				ExternalSessions.persistSession(sessionId,sessionKey);
			} 
			catch (InterruptedException e) 
			{
				log.error(e.getMessage(),e);
			} catch (Exception e) {

				log.error(e.getMessage(),e);
			}
		}
	}		
}
