/*
 * Holds the cache state for one file and profile pair: output location, last access time,
 * transcoding status, profile state and a base time offset where cached segments start.
 * CacheManager creates, stores and evicts these entries. isAvailable decides whether a requested
 * start offset can be served, either from a completed result or from the segments counted in the
 * live playlist session.
 */
package pcloud.cache;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

import link.util.system.SystemConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.playlist.M3u8Session;
import pcloud.playlist.PlaylistManager;

public class CacheEntry implements Serializable
{
	private static Logger log = LoggerFactory.getLogger(CacheEntry.class);

	private String fileId = "";
	private String profileId = "";
	/**
	 * Only the first output path given to the constructor is ever added here.
	 */
	private Vector outputPaths = new Vector();

	private String outputPath;

	private long accessTime = 0;

	/**
	 * CacheManager.loadCache also writes 2 into entries that were not completed, and its cleanup
	 * skips only entries at 0.
	 */
	private int status = -1;// -1: initialized, 0: in transcoding, 1: completed

	private int profileState = 0;

	/**
	 * Start offset of the cached output, set through CacheManager.setEncodingStartTime;
	 * isAvailable measures segment coverage from this point.
	 */
	private int baseOffset = 0;

	private String resultPath = null;

	private boolean local = true;

	public CacheEntry(String fileId, String profileId, int bitrate, String firstOutputPath, String outputPath, boolean local)
	{
		this.fileId = fileId;
		this.profileId = profileId;
		this.outputPaths.add(firstOutputPath);
		this.outputPath = outputPath;

		this.local = local;

		// Creating an entry counts as an access, so a new entry stays fresh for five minutes.
		this.accessTime = System.currentTimeMillis();
	}


	public final String getFileId()
	{
		return fileId;
	}

	public final String getProfileId()
	{
		return profileId;
	}

	public final String getOutputPath()
	{
		return outputPath;
	}

	public final void setAccessTime(long timestamp)
	{
		this.accessTime = timestamp;
	}

	public final long getAccessTime()
	{
		return accessTime;
	}

	public final void setStatus(int value)
	{
		log.debug("set transcoding status : [" + value + "]");
		this.status = value;
	}

	public final int getStatus()
	{
		return status;
	}

	public final boolean isCompleted()
	{
		if (status == 1)
			return true;

		return false;
	}

	public final void setProfileState(int profileState, String resultPath)
	{
		this.profileState = profileState;
	}

	public final boolean isProfileSet()
	{
		if (profileState == 0)
			return false;

		return true;
	}
	
	public final int getProfileState()
	{
		return profileState;
	}
	
	public final boolean isFresh()
	{
		// 1000*60*5 = 300000 ms; an entry last touched 300000 ms or more ago is stale and may be
		// evicted.
		if (System.currentTimeMillis() - accessTime >= (1000 * 60 * 5))
			return false;

		return true;
	}
	
	public final void setBaseOffset(int value)
	{
		this.baseOffset = value;
	}

	public final int getBaseOffset()
	{
		return baseOffset;
	}

	public final void setResultPath(String resultPath)
	{
		this.resultPath = resultPath;
	}

	public final String getResultPath()
	{
		return resultPath;
	}

	public final boolean isAvailable(int startOffset)
	{
		// Completed output serves any offset at or after baseOffset without checking the playlist.
		if (startOffset >= baseOffset && status == 1)
			return true;

		// Only entries still transcoding (status 0) go on to the segment check; -1, 2 and any
		// other value are unavailable.
		if (status != 0)
			return false;

		// check if the segment is existed or not
		PlaylistManager pm = PlaylistManager.getInstance();
		M3u8Session session = pm.find(fileId, profileId);

		if (session == null)
			return false;

		int duration = SystemConfig.getSegmentDuration();
		// Example: baseOffset 30, 5 segments and a segment duration of 10 give 80, so offsets 30
		// through 80 inclusive are served.
		int availableEndOffset = baseOffset + (session.getSegmentCount() * duration);

		if ((startOffset >= baseOffset) && (startOffset <= availableEndOffset))
			return true;

		return false;
	}

	public final boolean isLive()
	{
		return local;
	}

	public final long getFreeDiskSpace()
	{
		// The volume root is everything up to and including the first separator; -1 is returned
		// when there is no separator.
		int nFirst = outputPath.indexOf(File.separator);

		// separator not found
		if (nFirst == -1)
		{
			log.error("cannot find '\\' delimiter from output path");
			return -1;
		}

		File f = new File(outputPath.substring(0, nFirst + 1));

		return f.getFreeSpace();
	}
}
