/*
 * Keeps one FileSessionStore per key, made on first request, holding the file lists that
 * ExternalSessions attaches to sessions. All instances share a file subdirectory of
 * SystemPaths.ExternalDirectory, which getDefaultDirectory also returns.
 */
package pcloud.session;

import java.io.File;
import java.util.HashMap;

import link.util.system.SystemPaths;

public final class FileSessionStore extends SessionStore
{
	private static final HashMap sessions = new HashMap();
	private static String directory = SystemPaths.ExternalDirectory + File.separator + "file" + File.separator;

	private FileSessionStore()
	{
	}

    public static synchronized FileSessionStore getInstance(String key) 
	{
		FileSessionStore store = (FileSessionStore) sessions.get(key);
		if(store == null) 
		{
			store = new FileSessionStore();
			sessions.put(key,store);
		}
         return store; 
	}
	
	public static String getDefaultDirectory() 
	{
    	return directory; 
    }

	
	@Override
	protected final String getStorageDir() 
	{
		return directory;
	}
}
