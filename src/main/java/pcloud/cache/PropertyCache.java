/*
 * Keeps string settings per group in memory, one Properties object per group, each loaded lazily
 * from a file named by the hashed group id in the cache folder under the data path. The
 * synchronized getProperty and setProperty both go through load and share the groups map, and
 * every write rewrites the group's whole file.
 */
package pcloud.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;

import link.util.crypto.HashUtil;
import link.util.system.SystemPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 그룹(계정)별로 보관하는 설정 값. 그룹마다 하나의 properties 파일에 저장된다.
 */
public final class PropertyCache
{
	private static Logger log = LoggerFactory.getLogger(PropertyCache.class);

	private static PropertyCache instance = null;

	private final HashMap<String, Properties> groups = new HashMap<String, Properties>();

	private PropertyCache()
	{
	}

	public static synchronized PropertyCache getInstance()
	{
		if (instance == null)
			instance = new PropertyCache();
		return instance;
	}

	/**
	 * A null name adds nothing, so concat("a.", null) gives "a.".
	 */
	public static String concat(String prefix, String name)
	{
		return prefix + (name == null ? "" : name);
	}

	private static File fileOf(String groupId)
	{
		return new File(SystemPaths.dataPath + File.separator + "cache" + File.separator + HashUtil.hash(groupId) + ".properties");
	}

	private Properties load(String groupId)
	{
		// A null group uses the "" entry and the same file as an empty group id.
		String key = groupId == null ? "" : groupId;
		Properties props = groups.get(key);
		if (props == null)
		{
			props = new Properties();
			File file = fileOf(key);
			if (file.isFile())
			{
				try
				{
					InputStream in = new FileInputStream(file);
					try
					{
						props.load(in);
					}
					finally
					{
						in.close();
					}
				}
				catch (Exception e)
				{
					log.error("Cannot read " + file + ": " + e.getMessage());
				}
			}
			// The entry is stored even when the file is absent or unreadable, so a failed read is
			// not retried and later writes start from an empty set.
			groups.put(key, props);
		}
		return props;
	}

	public synchronized String getProperty(String groupId, String key)
	{
		return load(groupId).getProperty(key);
	}

	public synchronized void setProperty(String groupId, String key, String value)
	{
		Properties props = load(groupId);
		if (value == null)
			props.remove(key);
		else
			props.setProperty(key, value);

		// A failed write is only logged; the in-memory change stays and later reads still see it.
		File file = fileOf(groupId == null ? "" : groupId);
		try
		{
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try
			{
				props.store(out, null);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			log.error("Cannot write " + file + ": " + e.getMessage());
		}
	}
}
