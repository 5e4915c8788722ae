/*
 * Keeps the cache index: a table of CacheEntry objects keyed by the joined file and profile ids,
 * serialized to a file in the data directory and reloaded when the singleton is built. Callers
 * register entries and update their status, access time, offset and profile state mostly through
 * synchronized methods. As a stoppable thread, doWork wakes about every two minutes and calls
 * cleanupEntries. That method evicts stale entries that are not transcoding, first those beyond
 * the configured count limit and then more while free disk space is at or below 100 MB. Eviction
 * deletes output directories and drops the related playlists, VOD records and sessions.
 */
package pcloud.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import link.util.system.SystemConfig;
import link.util.system.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.streamcache.FileUtil;
import pcloud.streamcache.StoppableThread;
import pcloud.playlist.PlaylistManager;
import pcloud.session2.SessionRegistry;
import pcloud.vod.cache.VodAggregator;
import app.upnp.DeviceXmlParser;

public class CacheManager extends StoppableThread implements Comparator
{
	private static Logger log = LoggerFactory.getLogger(CacheManager.class);

	private static SessionRegistry fileIndex = SessionRegistry.getInstance();

	/**
	 * Created eagerly when the class loads, so getInstance normally returns this object.
	 */
	private static CacheManager instance = new CacheManager();

	/**
	 * Set true once doWork starts, and read under the same lock by isRunning2.
	 */
	private boolean running2;

	/**
	 * Raw table from key string to CacheEntry; loadCache replaces it wholesale with the
	 * deserialized one.
	 */
	private Hashtable entries;

	private boolean dirty = false;

	private String filePath = "";
	
	private boolean loaded;

	private CacheManager()
	{
		entries = new Hashtable();
		
		filePath = String.format("%s%s%s", SystemInfo.getDataPath(), File.separator, "cache_mata.txt");

		// Loading in the constructor restores the index before any caller can register entries;
		// loaded records whether the load reported success.
		loaded = loadCache();
	}

	public static synchronized CacheManager getInstance()
	{
		if (instance == null)
			instance = new CacheManager();

		return instance;
	}

	public final boolean isLoaded()
	{
		return loaded;
	}

	public final void setLoaded(boolean value)
	{
		loaded = value;
	}

	public final boolean isDirty()
	{
		return dirty;
	}

	public final void markDirty(boolean value)
	{
		dirty = true;
	}

	/**
	 * Writes the whole table in one object stream and overwrites the previous file; returns false
	 * if writing or closing fails, and only logs the error.
	 */
	public final boolean saveEntries()
	{
		log.info("================== cache manager store ===================");
		boolean result = false;
		ObjectOutputStream oos = null;

		try
		{
			oos = new ObjectOutputStream(new FileOutputStream(filePath));
			oos.writeObject(entries);
			
			result = true;
		}
		catch (Exception e)
		{
			log.error(e.toString());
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
				log.error(e.toString());
				result = false;
			}
		}

		return result;
	}

	public final boolean loadCache()
	{
		boolean result = false;
		ObjectInputStream ois = null;

		log.debug("================== cache manager load ===================");

		try
		{
			File f = new File(this.filePath);
			if (f.exists() == false)
			{
				log.error("cannot find : [" + this.filePath + "]");
				// A missing file counts as success, since there is nothing to restore.
				return true;
			}

			ois = new ObjectInputStream(new FileInputStream(this.filePath));
			entries = (Hashtable) ois.readObject();
			CacheEntry entry = null;

			Enumeration eKeys = entries.keys();
			while (eKeys.hasMoreElements())
			{
				String key = (String) eKeys.nextElement();
				entry = (CacheEntry) entries.get(key);
				// Entries left unfinished by an earlier run get status 2, so cleanupEntries, which
				// skips only status 0, can evict them.
				if (entry.isCompleted() == false)
				{
					entry.setStatus(2);
				}

				log.debug("key : [" + key + "], path : [" + entry.getOutputPath() +
						"], transcoding completed : [" + entry.isCompleted() + "]");
			}

			result = true;
		}
		catch (Exception e)
		{
			log.error(e.toString());
		}
		finally
		{
			try
			{
				if (ois != null)
					ois.close();
			}
			catch (IOException e)
			{
				log.error(e.toString());
				result = false;
			}
		}

		return result;
	}

	public final boolean isRunning2()
	{
		synchronized (this)
		{
			return running2;
		}
	}

	public final synchronized boolean isCached(String fileId, String profileId)
	{
		String key = DeviceXmlParser.joinTwo(fileId, profileId);
		return entries.containsKey(key);
	}

	/**
	 * Returns -1 when any id or path is null or empty, -2 when the pair is already registered, and
	 * 0 after adding and saving a new entry.
	 */
	public final synchronized int registerContents(String fileId, String profileId, int bitrate, String firstOutputPath,
			String outputPath, boolean local)
	{
		String key;

		if (fileId == null)
			return -1;

		if (fileId.length() == 0)
			return -1;

		if (profileId == null)
			return -1;

		if (profileId.length() == 0)
			return -1;

		if (firstOutputPath == null)
			return -1;

		if (firstOutputPath.length() == 0)
			return -1;

		if (outputPath == null)
			return -1;

		if (outputPath.length() == 0)
			return -1;

		// isCached takes the same monitor again, which is allowed because Java monitors are
		// reentrant.
		if (isCached(fileId, profileId) == true)
			return -2;

		CacheEntry sourceInfo = new CacheEntry(fileId, profileId, bitrate, firstOutputPath, outputPath, local);

		key = DeviceXmlParser.joinTwo(fileId, profileId);

		entries.put(key, sourceInfo);

		// Each registration is written to disk at once, so the index survives a restart.
		saveEntries();

		return 0;
	}

	public final synchronized CacheEntry getEntry(String fileId, String profileId)
	{
		String key = DeviceXmlParser.joinTwo(fileId, profileId);
		if (entries.containsKey(key) == true)
			return (CacheEntry) entries.get(key);

		return null;
	}

	public final synchronized void setAccessTime(String fileId, String profileId, long timestamp)
	{
		String key = DeviceXmlParser.joinTwo(fileId, profileId);

		CacheEntry entry = (CacheEntry) entries.get(key);
		if (entry == null)
			return;

		entry.setAccessTime(timestamp);
	}

	public final synchronized void setStatus(String fileId, String profileId, int value)
	{
		String key = DeviceXmlParser.joinTwo(fileId, profileId);

		CacheEntry entry = (CacheEntry) entries.get(key);
		if (entry == null)
		{
			log.error("cannot find contents info - file id : [" + fileId + "], profile id : [" + profileId + "]");

			return;
		}

		entry.setStatus(value);
	}

	public final synchronized void setProfileState(String fileId, String profileId, int value, String resultPath)
	{
		String key = DeviceXmlParser.joinTwo(fileId, profileId);

		CacheEntry entry = (CacheEntry) entries.get(key);
		if (entry == null)
		{
			log.error("cannot find contents info - file id : [" + fileId + "], profile id : [" + profileId + "]");

			return;
		}

		entry.setProfileState(value, resultPath);
	}

	/**
	 * Returns true when the entry is missing or when its profile state is non-zero.
	 */
	public final synchronized boolean hasError(String fileId, String profileId)
	{
		String key = DeviceXmlParser.joinTwo(fileId, profileId);

		CacheEntry entry = (CacheEntry) entries.get(key);
		if (entry == null)
		{
			log.error("cannot find contents info - file id : [" + fileId + "], profile id : [" + profileId + "]");

			return true;
		}

		return entry.isProfileSet();
	}
	
	/**
	 * -1 means there is no entry for the pair.
	 */
	public final synchronized int getProfileState(String fileId, String profileId)
	{
		String key = DeviceXmlParser.joinTwo(fileId, profileId);

		CacheEntry entry = (CacheEntry) entries.get(key);
		if (entry == null)
		{
			log.error("cannot find contents info - file id : [" + fileId + "], profile id : [" + profileId + "]");

			return -1;
		}

		return entry.getProfileState();
	}

	private static void removeOutputDirectory(CacheEntry entry)
	{
		String outPath = entry.getOutputPath();
		// Deletion runs asynchronously, so the directory may still exist after this returns.
		FileUtil.removeDirectoryAsync(outPath);
	}

	private synchronized void cleanupEntries()
	{
		log.debug("_removed - contents cnt : [" + entries.size() + "]");

		// GC by timer
		if (entries.isEmpty() == true)
			return;

		// Holds keys of entries not accessed for five minutes and not transcoding (status 0); only
		// these can be evicted.
		Vector candidates = new Vector();

		Enumeration e = entries.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			CacheEntry entry = (CacheEntry) entries.get(key);

			if (entry.isFresh() == true)
				continue;

			if (entry.getStatus() == 0)
				continue;

			candidates.add(key);
		}

		for (int i = 0; i < candidates.size(); i++)
		{
			log.debug("delete key : [" + (String) candidates.get(i) + "]");
		}

		int cacheLimitedCount = SystemConfig.getCacheLimitCount();
		
		int oldContentsCount = entries.size();

		// Example: a limit of 5 and 7 candidates gives a limit of 2 below; after sorting by access
		// time the 2 oldest are removed, and 5 candidates are left for the disk check.
		if (candidates.size() > cacheLimitedCount)
		{
			// The comparator looks each key up in entries, so the sort must happen before any key
			// is removed.
			Collections.sort(candidates, this);

			for (int i = 0; i < candidates.size(); i++)
			{
				log.info("delete key : [" + (String) candidates.get(i) + "]");
				CacheEntry entry = (CacheEntry) entries.get(candidates.get(i));
				log.info("access time : [" + entry.getAccessTime() + "]");
			}

			int limit = candidates.size() - cacheLimitedCount;

			while (limit-- > 0)
			{
				// Removing index 0 each time takes the oldest candidate and leaves only the
				// survivors in the list.
				String key = (String) candidates.remove(0);
				CacheEntry entry = (CacheEntry) entries.get(key);
				removeOutputDirectory(entry);
				entries.remove(key);

				// Local entries drop their playlist session; other entries drop their matching VOD
				// records and save that store.
				if (entry.isLive() == true)
				{
					PlaylistManager.getInstance().remove(entry.getFileId(), entry.getProfileId());
				}
				else
				{
					VodAggregator.getInstance().removeMatching(entry.getFileId(), entry.getProfileId());
					VodAggregator.getInstance().saveToFile();
				}

				fileIndex.removeSessions(entry.getFileId(), entry.getProfileId());
			}
		}

		// while free disk space is not above 100M bytes, remove the remaining candidates
		for (int i = 0; i < candidates.size(); i++)
		{
			// Visits the remaining candidates and stops at the first whose volume has more than
			// 100 MB free; they are sorted only if the count limit was exceeded, otherwise they
			// come in table enumeration order.
			String key = (String) candidates.get(i);
			CacheEntry entry = (CacheEntry) entries.get(key);

			// Converts bytes to whole megabytes; a -1 from getFreeDiskSpace becomes 0 here, so
			// that entry is removed.
			long diskSpace = entry.getFreeDiskSpace() / (1024 * 1024);

			if (diskSpace > 100)
			{
				break;
			}

			removeOutputDirectory(entry);
			entries.remove(key);

			if (entry.isLive() == true)
			{
				PlaylistManager.getInstance().remove(entry.getFileId(), entry.getProfileId());
			}
			else
			{
				VodAggregator.getInstance().removeMatching(entry.getFileId(), entry.getProfileId());
				VodAggregator.getInstance().saveToFile();
			}

			fileIndex.removeSessions(entry.getFileId(), entry.getProfileId());
		}

		// The file is rewritten only when at least one entry was evicted.
		if (oldContentsCount != entries.size())
		{
			saveEntries();
			log.info("[" + filePath + "] is updated");
		}
	}

	@Override
	protected final void doWork()
	{
		// The first wait is a full two minutes.
		long sleepTime = (1000 * 60 * 2);// 2min

		synchronized (this)
		{
			running2 = true;
		}

		long startTime;

		log.debug("start running cache manager thread");

		while (super.isRunning() == true)
		{
			try
			{
				// An interrupt is only logged; the loop goes on while isRunning holds.
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException e)
			{
				log.error(e.toString());
			}

			startTime = System.currentTimeMillis();

			cleanupEntries();

			// Subtracting the cleanup time keeps cycles about two minutes apart, start to start: a
			// 5000 ms cleanup gives a 115000 ms sleep.
			sleepTime = (1000 * 60 * 2) - (System.currentTimeMillis() - startTime);// 2min
		}

		log.debug("end running cache manager thread");
	}

	@Override
	public int compare(Object a, Object b)
	{
		// a and b are keys from the candidates list, not entries.
		CacheEntry first = (CacheEntry) entries.get(a);
		CacheEntry second = (CacheEntry) entries.get(b);

		// oldest access time first
		return Long.compare(first.getAccessTime(), second.getAccessTime());
	}

	public final void removeEntry(String fileId, String profileId)
	{
		removeEntryByKey(DeviceXmlParser.joinTwo(fileId, profileId));
	}

	/**
	 * Unlike cleanup, this always removes the playlist session whatever the entry's local flag is,
	 * and it saves the index before touching the playlist and session registries.
	 */
	public final synchronized void removeEntryByKey(String key)
	{
		CacheEntry entry = (CacheEntry) entries.get(key);
		if (entry == null)
		{
			log.error("cannot find contents info - key : [" + key + "]");
			return;
		}

		removeOutputDirectory(entry);
		entries.remove(key);

		saveEntries();

		PlaylistManager.getInstance().remove(entry.getFileId(), entry.getProfileId());
		fileIndex.removeSessions(entry.getFileId(), entry.getProfileId());
	}

	/**
	 * Returns -1 when no entry exists for the pair.
	 */
	public final synchronized long getAccessTime(String fileId, String profileId)
	{
		String key = DeviceXmlParser.joinTwo(fileId, profileId);

		CacheEntry entry = (CacheEntry) entries.get(key);
		if (entry == null)
			return -1;

		return entry.getAccessTime();
	}

	/**
	 * Stores the value as the entry's baseOffset, the point isAvailable measures segment coverage
	 * from.
	 */
	public final void setEncodingStartTime(String fileId, String profileId, int value)
	{
		String key = DeviceXmlParser.joinTwo(fileId, profileId);

		CacheEntry entry = (CacheEntry) entries.get(key);
		if (entry == null)
		{
			log.error("cannot find contents info - file id : [" + fileId + "], profile id : [" + profileId + "]");
			return;
		}

		entry.setBaseOffset(value);
	}

	public final void clear()
	{
		entries.clear();
	}
	
	/**
	 * Matches the file id ignoring case and the profile id as a substring. Returns the first
	 * completed entry whose result path exists on disk, in table enumeration order, or null when
	 * none does.
	 */
	public final String findCachedPath(String fileId, String profileId)
	{
		Collection entryList = entries.values();
		for (CacheEntry e : (Collection<CacheEntry>) entryList)
		{
			if (e.getFileId().equalsIgnoreCase(fileId))
			{
				if (e.getProfileId().contains(profileId))
				{
					if (e.isCompleted() == true)
					{
						String path = e.getResultPath();
						File f = new File(path);
						if (f.exists() == true)
							return path;
					}
				}
			}
		}
		
		return null;
	}
}
