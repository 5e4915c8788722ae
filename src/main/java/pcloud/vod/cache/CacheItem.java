/*
 * Holds one VOD cache entry, keyed by account, file and device. As playback runs, the playlist,
 * receiver, transcoder, TCP server and seek handler are attached to it. VodAggregator stores these
 * items, serializes them to disk and scans them for expiry. Only non-transient fields are written,
 * so a reloaded item keeps its ids, priority, info, receiver and closed flag. It comes back with
 * no transcoder, server, seek handler or access time.
 */
package pcloud.vod.cache;

import java.io.Serializable;

import pcloud.hls.TsReceiver;
import pcloud.playlist.VodPlaylist;
import pcloud.seek.SeekRequestHandler;
import pcloud.session.TcpServer;
import pcloud.transcode.Transcoder;

public final class CacheItem implements Serializable
{	
	private String accountId = ""; 
	private String fileId = ""; 
	private String deviceId = ""; 
	private int priority = 0;
    private VodPlaylist info = null; // vod playlist      
    private TsReceiver playlist = null; // ts playlist    
    private transient Transcoder state = null; // transcoder 
    private transient TcpServer handle = null; // tcp session handle        
    private transient SeekRequestHandler playbackSession = null; // playback session
	/**
	 * Starts at -1 for a new item. After deserialization it is 0, because transient fields get
	 * default values and the field initializer does not run.
	 */
	private transient long lastAccessTime = -1;
	private boolean closed = false;
 
    public CacheItem(String accountId, String fileId, String deviceId, int priority)
    {
    	this.fileId = fileId;
    	this.accountId = accountId;
    	this.deviceId = deviceId;
    	this.priority = priority;
    }
      
    public final String getAccountId()
    {
    	return accountId;
    }
    
    final String getFileId()
    {
    	return fileId;
    }
    
    public final String getDeviceId()
    {
    	return deviceId;
    }
     
    public final int getPriority()
    {
    	return priority;
    }
    
    public final void setInfo(VodPlaylist vodPlaylist)
    {
    	this.info = vodPlaylist;
    }
    
    public final VodPlaylist getInfo()
    {
    	return info;
    }
    
    /**
     * Only the receiver accessors are synchronized on the item; the other fields are set and read
     * without locking.
     */
    public final synchronized void setReceiver(TsReceiver tsReceiver)
    {
    	this.playlist = tsReceiver;
    }
     
    public final synchronized TsReceiver getPlaylist()
    {
    	return playlist;
    }
     
    public final void setState(Transcoder state)
    {
    	this.state = state;
    }
    
    public final Transcoder getState()
    {
    	return state;
    }
    
    public final void setHandle(TcpServer handle)
    {
    	this.handle = handle;
    }
     
    final TcpServer getHandle()
    {
    	return handle;
    }
    
    public final void setPlaybackSession(SeekRequestHandler playbackSession)
    {
    	this.playbackSession = playbackSession;
    }
    
    public final SeekRequestHandler getPlaybackSession()
    {
    	return playbackSession;
    }
     
    public final void setLastAccessTime(long time)
    {
    	this.lastAccessTime = time;
    }
    
    final long getLastAccessTime()
    {
    	return lastAccessTime;
    }
     
    final boolean isClosed()
    {
    	return closed;
    }

	/**
	 * The expiry scan skips closed items. On reload, a closed item with missing segments loses its
	 * CacheManager entry instead of having its source directory cleared.
	 */
	public final void markClosed(boolean closed)
	{
		this.closed = true;
	}		
}
