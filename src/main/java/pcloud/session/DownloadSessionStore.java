/*
 * Keeps one DownloadSessionStore per key, created lazily, and NtsSessions reads its entries as
 * download session objects. All instances store under a download subdirectory of
 * SystemPaths.LogDirectory.
 */
package pcloud.session;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import link.util.system.SystemPaths;

public final class DownloadSessionStore extends SessionStore
{
	private static final HashMap sessions = new HashMap();
	private static String directory = SystemPaths.LogDirectory + File.separator + "download" + File.separator;

	/**
	 * Each new store runs the inherited updateStatus for SENDING and then for INIT, each with
	 * STOPPED and NETWORK.
	 */
	private DownloadSessionStore() 
	{
		updateStatus("SENDING","STOPPED","NETWORK");
		updateStatus("INIT","STOPPED","NETWORK");

	}

    public static synchronized DownloadSessionStore getInstance(String key) 
	{
		DownloadSessionStore store = (DownloadSessionStore) sessions.get(key);
		if(store == null) 
		{
			store = new DownloadSessionStore();
			sessions.put(key,store);
		}
         return store; 
	}
	
	/**
	 * Writes nothing. It returns a new map from each key to a copied list of that store's keys,
	 * which NtsSessions.getDownloadSessions hands to its callers.
	 */
	public static synchronized HashMap saveAll() {
    	HashMap histories = new HashMap();
    	for(Iterator it=sessions.entrySet().iterator();it.hasNext();) {
    		Map.Entry pair = (Map.Entry) it.next();
    		ArrayList<String> keys = new ArrayList();
    		DownloadSessionStore val = (DownloadSessionStore) pair.getValue();
    		keys.addAll(val.keySet());
    		histories.put(pair.getKey(),keys);
    	}
    	return histories;
    }

	
	@Override
	protected final String getStorageDir() 
	{
		return directory;
	}
}
