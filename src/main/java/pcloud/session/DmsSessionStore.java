/*
 * Keeps one DmsSessionStore per caller-supplied key. Each store is created lazily and held for the
 * life of the class, and every store reports the same storage directory, taken from
 * SystemPaths.DmsDirectory.
 */
package pcloud.session;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import link.util.system.SystemPaths;

public final class DmsSessionStore extends SessionStore
{

	private static final HashMap instances = new HashMap();
	private static String directory = SystemPaths.DmsDirectory + File.separator;

	/**
	 * On creation, runs the inherited updateStatus for SENDING and then for INIT, each with
	 * STOPPED and NETWORK. This happens once per key, when getInstance first creates the store.
	 */
	private DmsSessionStore()
	{
		updateStatus("SENDING","STOPPED","NETWORK");
		updateStatus("INIT","STOPPED","NETWORK");
	}

    public static synchronized DmsSessionStore getInstance(String key)
	{
		DmsSessionStore store = (DmsSessionStore) instances.get(key);
		if(store == null)
		{
			store = new DmsSessionStore();
			instances.put(key,store);
		}
         return store;
     }

     /**
      * Writes nothing itself. It returns a new map from each instance key to a fresh list copied
      * from that store's keySet.
      */
     public static synchronized HashMap saveAll()
	 {
        HashMap sessions = new HashMap();
		for(Iterator it=instances.entrySet().iterator();it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();
			ArrayList<String> keys = new ArrayList();
			DmsSessionStore val = (DmsSessionStore) pair.getValue();
			keys.addAll(val.keySet());
			sessions.put(pair.getKey(),keys);
		}
		return sessions;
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
