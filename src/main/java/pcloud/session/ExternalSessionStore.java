/*
 * Keeps one ExternalSessionStore per key for the D2S session objects built by ExternalSessions.
 * Every instance uses SystemPaths.ExternalDirectory as its storage directory.
 */
package pcloud.session;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import link.util.system.SystemPaths;

public final class ExternalSessionStore extends SessionStore
{
	private static final HashMap sessions = new HashMap();
	private static String directory = SystemPaths.ExternalDirectory + File.separator;

	private ExternalSessionStore()
	{
		updateStatus("SENDING","STOPPED","NETWORK");
		updateStatus("INIT","STOPPED","NETWORK");
	}

    /**
     * Synchronized so threads asking for the same key share one store. HashMap also accepts a null
     * key, which maps to a single store.
     */
    public static synchronized ExternalSessionStore getInstance(String key)
	{
		ExternalSessionStore store = (ExternalSessionStore) sessions.get(key);
		if(store == null)
		{
			store = new ExternalSessionStore();
			sessions.put(key,store);
		}
         return store;
     }

	/**
	 * Returns, without writing anything, a map from each key to a fresh list of that store's keys.
	 * Later changes to a store do not alter these lists.
	 */
	public static synchronized HashMap saveAll()
	{
    	HashMap histories = new HashMap();
    	for(Iterator it=sessions.entrySet().iterator();it.hasNext();)
		{
    		Map.Entry pair = (Map.Entry) it.next();
    		ArrayList<String> keys = new ArrayList();
    		ExternalSessionStore val = (ExternalSessionStore) pair.getValue();
    		keys.addAll(val.keySet());
    		histories.put(pair.getKey(),keys);
    	}
    	return histories;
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
