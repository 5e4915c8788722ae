/*
 * Keeps the process-wide table of VOD cache items, persists it with Java serialization and expires
 * idle items on a background daemon thread. Keys are the joinThree of account, file and device.
 * The two-id lookups scan for any key that contains the joinTwo of the pair. getInstance builds
 * the single instance, which loads the table in its constructor, then starts it as a thread whose
 * doWork loop scans every two minutes. saveToFile writes the table back. loadCache and
 * validateItem drop items whose segment files are gone.
 */
package pcloud.vod.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import link.util.system.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.cache.CacheManager;
import pcloud.hls.TsReceiver;
import pcloud.playlist.TsSegment;
import pcloud.session.TcpServer;
import pcloud.streamcache.FileUtil;
import pcloud.streamcache.StoppableThread;
import pcloud.transcode.Transcoder;
import app.upnp.DeviceXmlParser;

public class VodAggregator extends StoppableThread
{
	private static Logger log = LoggerFactory.getLogger(VodAggregator.class);
		
	private static VodAggregator instance = null;
	
	private static CacheManager cache = CacheManager.getInstance();
					
	/**
	 * Maps joined key strings to CacheItem objects; loadCache replaces the whole table with the
	 * deserialized one.
	 */
	private Hashtable entries = new Hashtable();
	
	private String filePath = "";
	
	private boolean loaded = true;		
	
	private VodAggregator()
	{
		String path = SystemInfo.getDataPath();
		// Built the same way on every start, so saveToFile and loadCache always use this one file
		// under the system data path.
		filePath = String.format("%s%s%s", path, File.separator, "vodplaylist_mata.txt");                           
        // Runs before the thread starts, so the first expiry scan already sees the reloaded items.
        loaded = loadCache();
	}
	
	/**
	 * Synchronized so that two first callers cannot both construct and start an instance. The
	 * daemon flag lets the JVM exit while the loop sleeps.
	 */
	public synchronized static VodAggregator getInstance()
	{        
        if (instance == null) {
        	instance = new VodAggregator();
        	instance.setDaemon(true);
        	instance.start();
        }
         
        return instance;
    }
	
	public final void addItem(String accountId, String fileId, String deviceId, CacheItem aggregateItem)
	{
		// A second add for the same key is ignored and the first item stays. Hashtable throws
		// NullPointerException for a null item.
		String key = DeviceXmlParser.joinThree(accountId, fileId, deviceId);
		if (entries.containsKey(key))
			return;
			
		log.info("vod service item is added - key : [" + key + "]");
		entries.put(key, aggregateItem);
	}
		
	public final void removeItem(String accountId, String fileId, String deviceId)
	{        
		String key = DeviceXmlParser.joinThree(accountId, fileId, deviceId);
		log.info("vod service item is removed - key : [" + key + "]");
		entries.remove(key);
	}
	
	public final void removeMatching(String accountId, String fileId)
	{
		// Matches by substring, and only the first matching key in enumeration order is removed.
		// If several devices share the pair, the table does not fix which one goes.
		String matchKey = DeviceXmlParser.joinTwo(accountId, fileId);
		String correctKey = "";
		Enumeration enu = entries.keys();        
        while(enu.hasMoreElements())
        {
        	String key = (String)enu.nextElement();
        	
        	if (key.indexOf(matchKey) != -1)
        	{
        		correctKey = key;
        		break;
        	}
        }
        
        if (correctKey.length() > 0)
        {
        	log.info("vod service item is removed - key : [" + matchKey + "]");
        	entries.remove(correctKey);
        }        	
	}
	
	public final CacheItem find(String accountId, String fileId, String deviceId)
	{
		String key = DeviceXmlParser.joinThree(accountId, fileId, deviceId);		
		return (CacheItem)entries.get(key);
	}
	
	public final CacheItem findItem(String accountId, String fileId)
	{
		String key = DeviceXmlParser.joinTwo(accountId, fileId);
		String correctKey = "";
        Enumeration enu = entries.keys();
        while(enu.hasMoreElements())
        {
        	String data = (String)enu.nextElement();
        	log.info("finding key : [" + key + "], key : [" + data + "]");
        	if (data.indexOf(key) != -1)
        	{
        		correctKey = data;
        		break;
        	}
        }
        
        // When nothing matched, the lookup uses the empty key, which yields null unless such a key
        // was stored.
        return (CacheItem)entries.get(correctKey);
	}
	 
	@Override
	protected final void doWork()
	{
		// The scan runs about every 2 minutes with a 5 minute idle limit. An idle item is
		// therefore caught between about 5 and 7 minutes after its last access.
		long timeInterval = 2 * 60 * 1000; // 2 minutes
		long ttl = 5 * 60 * 1000; // 5 minutes
		        
		while(super.isRunning())
		{
			try
			{
				Thread.sleep(timeInterval);
			}
			catch (InterruptedException e) { }
			
			long time = System.currentTimeMillis();
	        
	        Vector temp = new Vector();
	        Enumeration enu = entries.keys();
	        while(enu.hasMoreElements())
	        {
	        	String key = (String)enu.nextElement();
	        	CacheItem item = (CacheItem)entries.get(key);
	        	
	        	if (item.isClosed())
	        		continue;
	        			        	
	            Transcoder transcoder = item.getState();
	            // Any status other than 1, or no transcoder at all as after a reload, lets the
	            // item expire on idle time alone.
	            if (transcoder == null || transcoder.getStatus() != 1)
	            {
	            	// With an access time of -1 or 0, the lifetime is about the whole clock value,
	            	// so the item expires at its first scan. An access time in the future is
	            	// skipped.
	            	if (System.currentTimeMillis() > item.getLastAccessTime())
	            	{
	            		long the_lifetime = System.currentTimeMillis() - item.getLastAccessTime();
	            		if (the_lifetime >= ttl)
	            			temp.add(key);
	            	}
	            }
	            else
	            {	            	
	            	// a running transcode expires only once its playlist is complete
	            	TsReceiver tsReceiver = item.getPlaylist();
	            	if (tsReceiver.isComplete())
	            	{	            	
		                long the_lifetime = System.currentTimeMillis() - item.getLastAccessTime();	            
		                if (the_lifetime >= ttl)
		                	temp.add(key);		                    
	            	}
	            }
	        }
        
	        // Expired items only have their TCP server stopped; their entries stay in the table
	        // here.
	        int N = temp.size();
	        for(int i = 0 ; i < N ; i++)
	        {
	        	String key = (String)temp.get(i);
	        	CacheItem aggregateItem = (CacheItem)entries.get(key);
	        	
	        	TcpServer server = aggregateItem.getHandle();
	        	if (server != null)
	        		server.stopRunning(false);
	        }
	            
	        long elapsedTime = System.currentTimeMillis() - time;
	        // Subtracts the scan's own run time so wakeups stay about two minutes apart: a 500 ms
	        // scan gives a 119500 ms sleep.
	        timeInterval = (2 * 60 * 1000) - elapsedTime;
		}
	}
		
	/**
	 * Returns true when the file is absent, and false on any exception. If readObject already
	 * succeeded, the table stays replaced even when false is returned.
	 */
	public final synchronized boolean loadCache()
	{
		ObjectInputStream ois = null;		
		log.info("================== VOD service Aggregator manager load ===================");
		                  		
		try 
		{
			File myFile = new File(filePath);
            if (myFile.exists() == false)
            {            	
	            log.error("cannot find : [" + filePath + "]");
	            return true;
            }
            
			ois = new ObjectInputStream(new FileInputStream(filePath));
			entries = (Hashtable)ois.readObject();
		
			// Collects each key with at least one missing segment file once, however many of its
			// files are gone.
			Vector fileIds = new Vector();
			Enumeration enu = entries.keys();
			while(enu.hasMoreElements())
	        {
				String key = (String)enu.nextElement();
				CacheItem aggregateItem = (CacheItem)entries.get(key);
				TsReceiver tsReceiver = aggregateItem.getPlaylist();
				Vector tsList = tsReceiver.getSegments();
					                        
				for (int i = 0 ; i < tsList.size() ; i++)
				{
					TsSegment ts = (TsSegment) tsList.get(i);    	                	                  
					File tsFile = new File(ts.getTsPath());                    
	                if (tsFile.exists() == false)
	                {
	                	log.error("File : [" + ts.getTsPath() + "] doesn't exist");
	                	if (!fileIds.contains(key))
	                		fileIds.add(key);
	                }                            
				}
			}
			
			for (int i = 0 ; i < fileIds.size() ; i++)
			{                
				String key = (String)fileIds.get(i);
				CacheItem NEAggregateItem = (CacheItem)entries.remove(key);
				if (NEAggregateItem.isClosed())
				{
					// This CacheManager key joins the file id before the account id, the reverse
					// of the order used in this table's keys.
					String id = DeviceXmlParser.joinTwo(NEAggregateItem.getFileId(), NEAggregateItem.getAccountId());
					cache.removeEntryByKey(id);
				}
				else
				{
					TsReceiver receiver = NEAggregateItem.getPlaylist();
					// An item that is not closed loses only its source directory on disk, not any
					// CacheManager entry.
					FileUtil.clearDirectory(receiver.getSourceDir(), true);
				}
			}            
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return false;
		}
		finally
		{
            try 
            {
                if (ois != null) 
                {
                    ois.close();                 
                }
            }
            catch (IOException e)
            {
				log.error(e.getMessage(), e);
				return false;
			}    		
		}
		
		return true;
	}
	
	 
	/**
	 * Writes the whole table over the file, including each item's non-transient fields. Any
	 * failure, including one on close, returns false.
	 */
	public final boolean saveToFile()
	{
		ObjectOutputStream oos = null;
		log.info("================== VOD service Aggregator manager store ===================");
		
		try
		{
			oos = new ObjectOutputStream(new FileOutputStream(filePath));
            oos.writeObject(entries);      
        }
		catch (Exception e)
		{
			e.printStackTrace();
			log.error(e.getMessage(), e);
			return false;
		}
		finally 
        {
          try 
          {
              if (oos != null) 
            	  oos.close(); 
          }
          catch (IOException e)
          {
        	  e.printStackTrace();
        	  log.info(e.getMessage(), e);
        	  return false;
          }
        }
		
		return true;
	}
	  
	/**
	 * Empties the table in memory only; the file keeps its old contents until saveToFile runs.
	 */
	public final void clearCache()
	{
		entries.clear();
	}
	  
	public final boolean isLoaded()
	{ 
		return this.loaded;
	}
	
	/**
	 * Checks that every segment file of the item returned by findItem exists, and returns false
	 * for an unknown item. At the first missing file it cleans up and returns false. A closed item
	 * has its CacheManager entry removed and saved, then its table entry removed and the table
	 * saved. An open item has its source directory cleared instead.
	 */
	public final boolean validateItem(String fileId, String accountId)
	{
		CacheItem entry = findItem(fileId, accountId);
		if (entry == null)
			return false;
		
		TsReceiver receiver = entry.getPlaylist();          
        Vector segments = receiver.getSegments();
                                                                               
        for(int i = 0 ; i < segments.size() ; i++)
        {
            TsSegment oSegment = (TsSegment) segments.get(i);
            File segmentFile = new File(oSegment.getTsPath());
            if (segmentFile.exists() == false)
            {
            	log.error("File : [" + oSegment.getTsPath() + "] doesn't exist");
            	if (entry.isClosed())
            	{
            		String cacheKey = DeviceXmlParser.joinTwo(entry.getFileId(), entry.getAccountId());
            		cache.removeEntryByKey(cacheKey);
            		cache.saveEntries();
            		
            		removeMatching(fileId, accountId);
            		saveToFile();             		
            	}
            	else
            	{
            		receiver = entry.getPlaylist();
    				FileUtil.clearDirectory(receiver.getSourceDir(), true);	            		
            	}
            	
            	return false;
            }
        }
        
        return true;	
	}
}
