package pcloud.seek;

import java.util.Vector;

import pcloud.streamcache.ReentrantGate;
import pcloud.streamcache.StoppableThread;
import app.upnp.DeviceXmlParser;

/**
 * Worker thread that forwards seek requests to the transcoder one at a time. submit() keeps at
 * most one request pending, so only the newest seek is ever sent.
 */
public final class SeekRequestHandler extends StoppableThread
{
	/** Seeking requests waiting */
	private Vector pendingRequests = new Vector();
	
	private int transcoderPort = 0;
	
	private ReentrantGate wakeSignal = new ReentrantGate();

	
	/**
	 * Constructor
	 */
	public SeekRequestHandler(int transcoderPort)
	{
		this.transcoderPort = transcoderPort;
	}
	
	
	/**
	 * Enqueue
	 */
	public final void submit(SeekRequest req)
	{
		// The queue collapses to the request with the largest timestamp. The comparison is strict,
		// so on a tie the earliest entry wins. If no timestamp is above 0, index 0 is kept.
		SeekRequest latestRequest = null;			
		
		synchronized(pendingRequests)
		{
			pendingRequests.add(req);
			
			long maxTimestamp = 0;
			int maxIndex = 0;
			
			int size = pendingRequests.size();
			
			// get the biggest timestamp remember the index 
			for(int i = 0; i < size; i++)
			{
				SeekRequest r = (SeekRequest) pendingRequests.get(i);
				
				if(r.getTimestamp() > maxTimestamp)
				{
					maxTimestamp = r.getTimestamp();
					maxIndex = i;
				}
			}
			
			// take out the latest seek request
			latestRequest = (SeekRequest) pendingRequests.remove(maxIndex);
			
			size = pendingRequests.size();
			
			// remove all the other requests except latest seek request
			for(int i = 0; i < size; i++)
			{						
				// Dropped requests are failed and their waiters released, so no caller blocks on a
				// seek that will never be sent.
				SeekRequest pendingReq = (SeekRequest) pendingRequests.get(i);
				
				DeviceXmlParser.logWithCaller("time : [" + pendingReq.getSeekPos() + "] is ignored");
				
				// release the old seek request incomplete for seeking
				pendingReq.setSucceeded(false);
				pendingReq.getDoneSignal().release();
			}
			
			pendingRequests.clear();
			pendingRequests.add(latestRequest);
			
			// The wake-up is released only after the queue again holds exactly one request.
			wakeSignal.release();
		}	
	}

	
	/**
	 * Stop handler
	 */
	@Override
	public final void requestStop()
	{
		super.requestStop();
		
		DeviceXmlParser.logWithCaller("before enqueue signal");
		
		// This wakes doWork if it is blocked in acquire(0), so the loop can observe isRunning() as
		// false and exit.
		wakeSignal.release();
		
		DeviceXmlParser.logWithCaller("after enqueue signal");
	}
	
	
	/**
	 * Process seek requests
	 */
	@Override
	protected final void doWork()
	{
		DeviceXmlParser.logWithCaller("start running seeking request handler");
		
		while(isRunning())
		{	
			// queue is empty
			if(pendingRequests.size() == 0)
			{		
				// Wait until enqueued
				wakeSignal.acquire(0);
			}
			
			DeviceXmlParser.logWithCaller("---------------------- signal -----------------------------");
			
			// seeking start
			while((pendingRequests.size() > 0))
			{
				SeekRequest request = null;
				
				synchronized(pendingRequests)
				{
					// The removal is locked because submit() may be clearing and refilling the
					// same vector at this moment.
					request = (SeekRequest) pendingRequests.remove(0);
				}
				
				int localPort = request.getClientSocket().getLocalPort();
				int seekPos = request.getSeekPos();				
					
				// Send request to transcoder 
				SeekClient seekClient = new SeekClient();
				int result = seekClient.sendSeekRequest(transcoderPort, localPort, seekPos);
					
				// Any non-zero result from sendSeekRequest counts as failure.
				if(result != 0)
				{
					DeviceXmlParser.logWithCaller("Seeking is failed");
					request.setSucceeded(false);
				}
				else
				{
					DeviceXmlParser.logWithCaller("Seeking is successful");
					request.setSucceeded(true);
				}
				
				// release the thread waiting for the work to complete
				request.getDoneSignal().release();				
			}
		}
		
		DeviceXmlParser.logWithCaller("stop running seeking request handler");
	}
}
