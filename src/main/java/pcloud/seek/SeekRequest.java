package pcloud.seek;

import java.net.ServerSocket;

import pcloud.streamcache.ReentrantGate;

/**
 * Holds one seek: the position, the listening socket, the gate released when the work ends, the
 * request time and the result. The socket, gate and time are reachable only from pcloud.seek.
 */
public final class SeekRequest
{
	/** Seek position */
	private int seekPos = 0;
	
	/** Socket to get a port number */
	private ServerSocket clientSocket = null;
	
	/** Signal released when seeking work is finished */
	private ReentrantGate doneSignal = null;
	
	/** Request time stamp */
	private long timestamp = 0;
	
	/** Seeking succeeded */
	private boolean succeeded = false;
	

	/**
	 * Constructor
	 */
	public SeekRequest(int seekPos, ServerSocket clientSocket, ReentrantGate doneSignal, long timestamp)
	{			
		this.seekPos = seekPos;
		this.clientSocket = clientSocket;
		this.doneSignal = doneSignal;
		this.timestamp = timestamp;
	}
	
	
	/**
	 * Get seek position
	 */
	public final int getSeekPos()
	{
		return seekPos;
	}
	
	/** 
	 * Get client socket
	 */ 
	final ServerSocket getClientSocket()
	{
		return clientSocket;
	}
	
	/**
	 * Get done signal
	 */
	final ReentrantGate getDoneSignal()
	{
		return doneSignal;
	}	
	
	/**
	 * Get timestamp
	 */
	final long getTimestamp()
	{
		return timestamp;
	}	

	
	/**
	 * Set seeking succeeded
	 */
	public final void setSucceeded(boolean succeeded)
	{
		this.succeeded = succeeded;
	}
	
	/**
	 * Is seeking succeeded
	 */
	public final boolean isSuccess()
	{
		return succeeded;
	}
}
