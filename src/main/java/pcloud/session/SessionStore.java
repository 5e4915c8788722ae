/*
 * Keeps session JSON objects in a map keyed by session id and mirrors each one to a file named key
 * plus ".ssn" in the directory chosen by the subclass. put and remove are routed through
 * putSession and removeSession, so each single change writes or deletes that session's file.
 * putAll and updateStatus rewrite the files of all current entries. removeCompleted drops sessions
 * and their files in bulk. updateStatus, removeCompleted and saveSession synchronize on the store.
 */
package pcloud.session;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @className SessionStore.java 
 * */
public abstract class SessionStore
  extends HashMap<String, JSONObject>
{
  private static Logger logger = LoggerFactory.getLogger(SessionStore.class);
  
  protected SessionStore() {}
  
  /**
   * File paths are formed by appending the key and ".ssn" directly to this value, so it needs a
   * trailing separator for the files to land inside the directory.
   */
  protected abstract String getStorageDir();
  
  /**
   * Each session whose status exactly equals type gets the new status and stopReason. Then every
   * session is written to disk, changed or not. A session without a status key is skipped after a
   * printed stack trace.
   */
  public final synchronized void updateStatus(String type, String status, String reason)
  {
    for (JSONObject jsnobj : (Collection<JSONObject>) values())
    {
      try
      {
        if (jsnobj.getString("status").equals(type))
        {
          jsnobj.put("status", status);
          jsnobj.put("stopReason", reason);
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    saveAll();
  }
  
  /**
   * Selects for removal every session that is not COMPLETED, plus completed ones with no filePath
   * or whose decoded filePath no longer exists. Only completed sessions whose file still exists
   * stay. Each removed session loses its map entry and .ssn file, and the file named by its
   * filePath, if any, is deleted as well.
   */
  public final synchronized void removeCompleted()
  {
    try
    {
      ArrayList mArraylist = new ArrayList();
      for (JSONObject local1 : (Collection<JSONObject>) values())
      {
        try
        {
          if (!local1.getString("status").equalsIgnoreCase("COMPLETED")) {
            mArraylist.add(local1);
          }
          else if (local1.has("filePath"))
          {
            // filePath holds a Base64-encoded path, decoded as UTF-8.
            String str = new String(Base64.decodeBase64(local1.getString("filePath")), "UTF-8");
            
            File file = new File(str);
            if (!file.exists()) {
              mArraylist.add(local1);
            }
          }
          else
          {
            mArraylist.add(local1);
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
      Iterator jsnobj1 = mArraylist.iterator();
      while (jsnobj1.hasNext())
      {
        JSONObject jObj = (JSONObject)jsnobj1.next();
        // A selected session without an id throws here, which ends the loop, and the outer catch
        // logs it.
        logger.info("DEL DN SESS : " + jObj.getString("id"));
        
        removeSession(jObj.getString("id"));
        try
        {
          if (jObj.has("filePath"))
          {
            String str = new String(Base64.decodeBase64(jObj.getString("filePath")), "UTF-8");
            
            File file = new File(str);
            file.delete();
          }
        }
        catch (Exception ex) {}
      }
    }
    catch (Exception ex)
    {
      logger.error(ex.getMessage(), ex);
    }
  }
  
  /**
   * Writes one session to key.ssn, replacing any earlier content. A null key or an absent session
   * is only logged at debug level. Locking the JSON object stops other code that locks the same
   * object from changing it while it is serialized.
   */
  public final synchronized void saveSession(Object key)
  {
    if (key != null)
    {
      JSONObject json = (JSONObject)get(key);
      if (json != null)
      {
        synchronized (json)
        {
          File mFsfile = new File(getStorageDir());
          if (!mFsfile.exists()) {
            mFsfile.mkdirs();
          }
          BufferedWriter bufferWriter = null;
          try
          {
            String str = getStorageDir() + key + ".ssn";
            bufferWriter = new BufferedWriter(new FileWriter(str, false));
            bufferWriter.write(json.toString());
          }
          catch (Exception e)
          {
            logger.error(e.getMessage(), e);
          }
          finally
          {
            try
            {
              if (bufferWriter != null) {
                bufferWriter.flush();
              }
            }
            catch (Exception ignored) {}
            try
            {
              if (bufferWriter != null) {
                bufferWriter.close();
              }
            }
            catch (Exception ignored) {}
          }
        }
      }
      else
      {
        logger.debug("Fail to find session:" + key);
      }
      return;
    }
    logger.debug("updateToFile(): key==null");
  }
  
  /**
   * Creates the directory if needed, then rewrites the file of each session currently in the map.
   * Files of sessions no longer in the map are left untouched.
   */
  private synchronized void saveAll()
  {
    File mFsfile = new File(getStorageDir());
    if (!mFsfile.exists()) {
      mFsfile.mkdirs();
    }
    for (String key1 : (Set<String>) keySet())
    {
      BufferedWriter mbufferWriter = null;
      try
      {
        String str1 = getStorageDir() + key1 + ".ssn";
        mbufferWriter = new BufferedWriter(new FileWriter(str1, false));
        JSONObject json1 = (JSONObject)get(key1);
        mbufferWriter.write(json1.toString());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          if (mbufferWriter != null) {
            mbufferWriter.flush();
          }
        }
        catch (Exception ignored) {}
        try
        {
          if (mbufferWriter != null) {
            mbufferWriter.close();
          }
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * A missing file counts as success, and false is returned only when building the path or
   * deleting throws.
   */
  private synchronized boolean deleteSessionFile(Object key)
  {
    File ffFile = new File(getStorageDir());
    if (!ffFile.exists()) {
      ffFile.mkdirs();
    }
    try
    {
      String str = getSessionFile(key);
      File mFile = new File(str);
      if (mFile.exists()) {
        mFile.delete();
      }
    }
    catch (Exception ex)
    {
      logger.error(ex.getMessage(), ex);
      return false;
    }
    return true;
  }
  
  /**
   * For example, key "abc" gives the storage directory followed by "abc.ssn".
   */
  public String getSessionFile(Object key)
  {
    return getStorageDir() + key + ".ssn";
  }
  
  /**
   * Stores the entry and immediately writes its file, then returns the previous value or null.
   */
  public final JSONObject putSession(String key, JSONObject value)
  {
	JSONObject prev = (JSONObject)super.put(key, value);
    saveSession(key);
    return prev;
  }
  
  @Override
  public void putAll(Map map)
  {
    super.putAll(map);
    saveAll();
  }
  
  public final JSONObject removeSession(Object key)
  {
	JSONObject prev = (JSONObject)super.remove(key);
    deleteSessionFile(key);
    return prev;
  }
  
  @Override
  public void clear()
  {
    // Empties the map, after which saveAll has no entries to write, so existing .ssn files stay on
    // disk.
    super.clear();
    saveAll();
  }
  
  @Override
  public JSONObject remove(Object key)
  {
    return removeSession(key);
  }
  
  @Override
  public JSONObject put(String key, JSONObject value)
  {
    return putSession((String)key, (JSONObject)value);
  }
}
