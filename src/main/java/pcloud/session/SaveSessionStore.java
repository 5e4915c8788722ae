/*
 * Keeps one SaveSessionStore per key, created lazily, all using a save subdirectory of
 * SystemPaths.LogDirectory as storage. Its constructor runs updateStatus for SENDING only, not for
 * INIT.
 */
package pcloud.session;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import link.util.system.SystemPaths;

public final class SaveSessionStore extends SessionStore
{

	private static final HashMap sessions = new HashMap();
	private static String directory = SystemPaths.LogDirectory + File.separator + "save" + File.separator;

	private SaveSessionStore()
	{
		updateStatus("SENDING","STOPPED","NETWORK");
	}

    public static synchronized SaveSessionStore getInstance(String key)
	{
		SaveSessionStore store = (SaveSessionStore) sessions.get(key);
		if(store == null)
		{
			store = new SaveSessionStore();
			sessions.put(key,store);
		}
         return store;
     }

    /**
     * Writes nothing. It returns a new map from each key to a copied list of that store's keys, so
     * callers can change those lists without touching the stores.
     */
    public static synchronized HashMap saveAll()
	{
    	HashMap histories = new HashMap();
    	for(Iterator it=sessions.entrySet().iterator();it.hasNext();) {
    		Map.Entry pair = (Map.Entry) it.next();
    		ArrayList<String> keys = new ArrayList();
    		SaveSessionStore val = (SaveSessionStore) pair.getValue();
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
