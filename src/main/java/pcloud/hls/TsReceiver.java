package pcloud.hls;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import pcloud.playlist.TsSegment;
import pcloud.streamcache.FileUtil;
import pcloud.streamcache.ReentrantGate;
import pcloud.streamcache.StoppableThread;
import pcloud.streamcache.TsConcatenator;
import pcloud.session.ServerCache;
import app.upnp.DeviceXmlParser;

public final class TsReceiver extends StoppableThread implements Serializable
{
	private String ownerId = "";
	private String sessionId = "";
	private String fileId = "";
	
	/** TS service server socket */
	private transient ServerSocket serverSocket = null;
	/** Accepted socket */
	private transient Socket socket = null;
	
	/** TS file directory */
	private String outputDir = "";
	private String sourceDir = "";
	/** TS file segment index */
	private int segmentIndex = 0;
	
	/** Segment duration */
	private int segmentSeconds = 5;
	private int startPos = 0;
	
	/** Almost identical information as m3u8 file */
	private Vector segments = new Vector();
	private Vector uris = null;
	
	private transient ReentrantGate signal = null;	
	private transient String pendingId = null;	
	private transient ReentrantGate segmentReady = new ReentrantGate();
	private transient boolean complete = false;
	
	private boolean seekDisabled = false;
	private boolean noEnd = false;
	private boolean seekMode = false;
	
	
	/**
	 * Constructor
	 */
	public TsReceiver(String ownerId, String sessionId, String fileId)
	{
		this.ownerId = ownerId;
		this.sessionId = sessionId;
		this.fileId = fileId;
	}
	
	
	/**
	 * Set server socket
	 */
	public final void setServerSocket(ServerSocket socket)
	{
		this.serverSocket = socket;
	}
	
	/**
	 * Set directory where TS files are copied when transcoding is complete
	 */
	public final void setOutputDir(String dir)
	{
		outputDir = dir.replace('/', File.separatorChar);
		
		if(outputDir.charAt(outputDir.length() - 1) != File.separatorChar)
			outputDir += File.separatorChar;
	}
	
	/**
	 * Get directory 
	 */
	public final String getOutputDir()
	{
		return outputDir;
	}
	
	/**
	 * Set temporary directory where received TS files are written
	 */
	public final void setSourceDir(String dir)
	{
		sourceDir = dir.replace('/', File.separatorChar);
		
		if(sourceDir.charAt(sourceDir.length() - 1) != File.separatorChar)
			sourceDir += File.separatorChar;
	}
	
	/**
	 * Get directory 
	 */
	public final String getSourceDir()
	{
		return sourceDir;
	}
	
	
	
	/**
	 * Set segment index
	 */
	public final void setStartIndex(int index)
	{
		segmentIndex = index;
	}
	
	/**
	 * Set segment length
	 */
	public final void setSegmentTime(int seconds)
	{
		segmentSeconds = seconds;
	}
	
	
	/**
	 * Set segment uri list
	 */
	public final void setSource(Vector uris)
	{
		this.uris = uris;
	}
	
	/**
	 * Set main cycle signal
	 */
	public final void setSettings(ReentrantGate signal)
	{
		this.signal = signal;
	}
	
	/**
	 * Get start position in second
	 */
	public final int getStartPos()
	{
		return startPos;
	}
	
	/**
	 * Get the biggest segment start time
	 */
	public final int getLastSegmentEnd()
	{
		int size = segments.size();
		
		if(0 == size)
			return -1;
		
		int startTime = ((TsSegment) segments.get(size - 1)).getStartTime();
		
		return startTime;
	}
	
	
	/**
	 * Get ts path by id 
	 */
	public final synchronized String findSegmentPath(String key)
	{
		int size = segments.size();
		
		for(int i = 0; i < size; i++)
		{
			TsSegment seg = (TsSegment) segments.get(i);
			String uri = seg.getUri();
	
			if(uri.indexOf(key) != -1)
				return seg.getTsPath();
		}
		
		pendingId = key;
		DeviceXmlParser.logWithCaller("ts id : [" + key + "] is not created - ts receiver : [" + TsReceiver.this + "]");
		
		if(seekDisabled == true)
			return null;
		
		
		// wait until a target is created
		segmentReady.acquire(0);
		
		// find again
		size = segments.size();
		
		for(int i = size - 1; i >= 0; i--)
		{
			TsSegment seg = (TsSegment) segments.get(i);
			String uri = seg.getUri();
	
			if(uri.indexOf(key) != -1)
			{
				DeviceXmlParser.logWithCaller("ts id : [" + key + "] is created - ts receiver : [" + TsReceiver.this + "]");
				
				return seg.getTsPath();
			}
		}
			
		DeviceXmlParser.logWithCaller("ts id : [" + key + "], return null");
		
		return null;
	}
	

	@Override
	public final void requestStop()
	{
		super.requestStop();
		
		if(socket != null)
		{
			try
			{
				socket.close();
			}
			catch(IOException e)
			{
				DeviceXmlParser.logWithCaller(e.toString());
			}
		}
		
		// for exiting acquire state
		segmentReady.release();
	}
	
	@Override
	protected final void doWork()
	{		
		DeviceXmlParser.logWithCaller("start running TS receiver");
		
		// TS header(total : 8 byte) 
		byte[] checker = new byte[8];
		int checkerSize = 0;
		
		// TS body	
		byte[] body = new byte[64000];
		int bodyIndex = 0;
		
		int bytesRead = 0;		
		byte[] bytes = new byte[10240];
		
		boolean writeFailed = false;
		boolean used = false;
		int bodySize = -1;
		int duration = 0;
		int startTime = this.segmentIndex * segmentSeconds;
		
		this.startPos = startTime;
		
		String prefix = Integer.toString(startTime) + "__";
		InputStream is = null;	
		
		try
		{
			socket = serverSocket.accept();
			
			serverSocket.close();
			
			// get input stream to read transcoded data from transcoder
			is = socket.getInputStream();
			
		    	
			while(!used && isRunning() && ((bytesRead = is.read(bytes, 0, bytes.length)) != -1))
			{
				int pos = 0;
				
				// process every header and body part in this read
				while(!used && pos < bytesRead)
				{
				// TS header not fully received
				if(checkerSize < 8)
				{					
					int readSize = (bytesRead - pos < 8 - checkerSize ? bytesRead - pos : 8 - checkerSize);
					
					System.arraycopy(bytes, pos, checker, checkerSize, readSize);
					
					checkerSize += readSize;
					pos += readSize;
					
					// header is fully received
					if(checkerSize >= 8)
					{
						if(checkerSize > 8)
						{
							DeviceXmlParser.logWithCaller("error check size : " + checkerSize);
							used = true;
							continue;
						}
						
						bodySize = DeviceXmlParser.readIntLittleEndian(checker, 0);
						duration = DeviceXmlParser.readIntLittleEndian(checker, 4);
						
						//========================================================
						// calc body size except header data
						bodySize -= 4;
						//========================================================
						
						if(bodySize < 0)
						{
							DeviceXmlParser.logWithCaller("error body size : " + bodySize);
							used = true;
							continue;
						}
						
						// bytes after the header are taken as body on the next pass
					}
				}
				// TS body
				else
				{	
					int chunk = (bytesRead - pos < bodySize - bodyIndex ? bytesRead - pos : bodySize - bodyIndex);
					
					if(chunk > bodySize - bodyIndex)
					{
						DeviceXmlParser.logWithCaller("error body size : " + bodySize + ", received : " + ((long) bodyIndex + bytesRead));
						used = true;
						continue;
					}
					
					if(bodyIndex + chunk > body.length)
						body = growBuffer(body, bodyIndex, bodyIndex + chunk, bodySize);
					
					System.arraycopy(bytes, pos, body, bodyIndex, chunk);
					
					bodyIndex += chunk;
					pos += chunk;
					
					// it is the body right size
					if(bodyIndex == bodySize)
					{					
						String tsPath = DeviceXmlParser.tsFileName(this.segmentIndex);				
						
						tsPath = sourceDir + prefix + tsPath;
						
						if(!FileUtil.saveBytesUpTo(tsPath, body, bodyIndex))
						{
							DeviceXmlParser.logWithCaller("Writing [" + tsPath + "] error");
							
							used = true;
							writeFailed = true;
							continue;
						}
						
						if(uris.size() <= 0)
						{
							signal.acquire(0);
							DeviceXmlParser.logWithCaller("--------------------- uri is created --------------------------");							
						}
						
						segments.add(new TsSegment(startTime, duration, tsPath, (String) uris.get(this.segmentIndex++)));
						
						startTime += duration;						
						bodyIndex = 0;
						
						checkerSize = 0;
						
						// notify if the index to create is created now
						if(pendingId != null)
						{
							String uri = (String) uris.get(this.segmentIndex - 1);	
							
							if(uri.indexOf(pendingId) != -1)
							{
								pendingId = null;
								
								segmentReady.release();
							}
						}
					}
				}
				}
			}
		}
		catch(Exception e)
		{
			DeviceXmlParser.logWithCaller(e.toString());
		}	
		finally
		{
			try
			{	
				if(is != null) 
					is.close();
				
				if(socket != null) 
					socket.close();
			}
			catch(Exception e)
			{
				DeviceXmlParser.logWithCaller(e.toString());
			}
		}
		
		if(writeFailed == true)
		{
			ServerCache cache = ServerCache.getInstance();
			cache.release(ownerId, sessionId, fileId);
			
			DeviceXmlParser.logWithCaller("check - ts target directory [" + sourceDir + "]");
		}
		
		DeviceXmlParser.logWithCaller("stop running m3u8 thread");
	}
	
	
	/**
	 * Enlarge buffer to hold at least needed bytes, up to limit
	 */
	private static byte[] growBuffer(byte[] buf, int used, int needed, int limit)
	{
		long size = Math.max((long) buf.length * 2, needed);
		byte[] grown = new byte[(int) Math.min(size, limit)];
		System.arraycopy(buf, 0, grown, 0, used);
		return grown;
	}
	
	
	/**
	 * Is transcoding complete
	 */
	public final boolean isComplete()
	{
		return complete;
	}
	
	
	/**
	 * Concatenate all segments
	 */
	public final boolean concatenateSegments()
	{
		// already marked complete
		if(complete)
			return true;
		
		DeviceXmlParser.logWithCaller("transcoding is completed without seeking");
		
		// recreate output directory
		if(FileUtil.makeDirectory(outputDir) == false)
		{
			DeviceXmlParser.logWithCaller("cannot create :[" + outputDir + "] directory");
			DeviceXmlParser.logWithCaller("stop running m3u8 thread");
			return false;
		}
		
		// copy all files
		if(FileUtil.copyDirectory(sourceDir, outputDir) == false)
		{
			DeviceXmlParser.logWithCaller("cannot copy files - src path : [" + sourceDir + "], dst path : [" + outputDir + "]");
			DeviceXmlParser.logWithCaller("stop running m3u8 thread");
			return false;
		}
		 	
		int size = segments.size();
		
		// change ts path to new path
		for(int i = 0; i < size; i++)
		{
			TsSegment seg = (TsSegment) segments.get(i);
			
			String printPath = seg.getTsPath();
			int index = printPath.lastIndexOf(File.separatorChar);
			
			printPath = outputDir + printPath.substring(index + 1);
			
			seg.setTsPath(printPath);
		}
	
		// remove a temporary directory
		FileUtil.clearDirectory(sourceDir, true);
		
		// concatenate all ts files to one
		String destPath = outputDir + "ConcatenatedTS" + ".ts";
		
		DeviceXmlParser.logWithCaller("single ts path : [" + destPath + "]");
		
		// Merge segments in background
		TsConcatenator concatenator = new TsConcatenator(ownerId, sessionId, segments, destPath);
			
		concatenator.setDaemon(true);
		concatenator.start();
		
		return true;
	}
	
	
	/**
	 * Get segments
	 */
	public final Vector getSegments()
	{
		return segments;
	}
	
	/**
	 * Mark completion
	 */
	public final void markComplete(boolean complete)
	{
		this.complete = true;
	}
	
	
	/**
	 * Directories of this receiver, handed to the receiver that replaces it on a seek
	 */
	public final Object getContext()
	{
		return new String[] { sourceDir, outputDir };
	}
	
	public final void setContext(Object context)
	{
		String[] dirs = (String[]) context;
		setSourceDir(dirs[0]);
		setOutputDir(dirs[1]);
	}
	
	/**
	 * Segments do not reach from the start to the end of the file: set for a receiver started by a seek
	 */
	public final boolean isNoEnd()
	{
		return noEnd || seekMode;
	}
	
	public final void setNoEnd(boolean noEnd)
	{
		this.noEnd = noEnd;
	}
	
	public final void setSeekMode(boolean seekMode)
	{
		this.seekMode = seekMode;
	}
	
	/**
	 * Disable seek
	 */
	public final void disableSeek(boolean disabled)
	{
		this.seekDisabled = true;
	}
}
