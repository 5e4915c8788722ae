/*
 * Holds one DownloadFileStore per key, created on first request, all sharing a download/file
 * subdirectory under SystemPaths.LogDirectory. NtsSessions keeps each download session's file list
 * here.
 */
package pcloud.session;

import java.io.File;
import java.util.HashMap;

import link.util.system.SystemPaths;

public final class DownloadFileStore extends SessionStore
{
	private static final HashMap instances = new HashMap();
	private static String directory = SystemPaths.LogDirectory + File.separator + "download" + File.separator + "file" + File.separator;

	private DownloadFileStore() {
	}

    public static synchronized DownloadFileStore getInstance(String key) 
	{
		DownloadFileStore store = (DownloadFileStore) instances.get(key);
		if(store == null)
		{
			store = new DownloadFileStore();
			instances.put(key,store);
		}
         return store; 
	}
	
	@Override
	protected final String getStorageDir() 
	{
		return directory;
	}	
}
