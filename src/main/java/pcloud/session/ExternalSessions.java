/*
 * Manages D2S transfer sessions. createD2sSession stores a built session object in the per-key
 * ExternalSessionStore, updateFiles stores file lists in FileSessionStore, and listSessions
 * filters the stored objects. Creating, updating and persisting each pass the current object to
 * TransferSessionLog.recordSession, and failures there are only logged. Saves run inline through
 * persistSession, or on the daemon thread fed by enqueueSave, which calls persistSession in queue
 * order. The id prefix is shared mutable state set through setPrefix.
 */
package pcloud.session;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.transfer.log.TransferSessionLog;

public class ExternalSessions {


	private static final Logger log = LoggerFactory.getLogger(ExternalSessions.class);

	/**
	 * Starts empty, so ids begin with a hyphen until setPrefix is called. createSessionId reads it
	 * on each call.
	 */
	private static String prefix = "";

	public static void setPrefix(String newPrefix) {
		prefix = newPrefix;
	}

	private static void logError(String error, Throwable t)
	{		
		log.error(error, t);
	}

	
    /**
     * The id is the prefix, a hyphen and the current milliseconds, with backslash, slash, colon,
     * asterisk, question mark, angle brackets, double quote, pipe and apostrophe removed. For
     * example, prefix a:b at 12345 ms gives ab-12345.
     */
    public static synchronized String createSessionId()
    {
        String id = prefix + "-" + System.currentTimeMillis();

        String[] chars = new String[11];
        chars[0] = "\\";
        chars[1] = "/";
        chars[2] = ":";
        chars[3] = "*";
        chars[4] = "?";
        chars[5] = "/";
        chars[6] = "<";
        chars[7] = ">";
        chars[8] = "\"";
        chars[9] = "|";
        chars[10] = "'";

        for(int i=0;i<chars.length;i++)
		{
			id = id.replace(chars[i],"");
		}
        log.debug("D2S session created : " + id);
        return id;
    }

    /**
     * The caller supplies the id. The method returns false only when building the session throws;
     * once the session is stored it returns true even if recording it fails.
     */
    public static synchronized boolean createD2sSession(String sessionId, String controllerId,
            String targetMountId,String directionPath,String targetMountdetails,String directionPathdetails,
            String sourceDevicedetails,int userRole,String currentTab,String deletefiles,String sessionKey,
            int skippedFiles, long skippedBytes, int totalFiles) {

      JSONObject v;
      try {


        v =  new SessionBuilder()
        .setId(sessionId)
        .setTotalFiles(totalFiles)
        .setSourceId(targetMountId)
        .setTargetId(directionPath)
        .setControllerId(controllerId)
        .setSender(true)
        .setCurrentTab(currentTab)
        .setRole(userRole)
        .setTransferType("D2S")
        .setNames(targetMountdetails,directionPathdetails,sourceDevicedetails)
		.setDeleteAfterUpload(deletefiles)
		.setSkipped(skippedFiles,skippedBytes)
        .build()
        .toJson();

      }
      catch (Exception e)
      {            
			logError(e.getMessage(), e);
			return false;
      }

        ExternalSessionStore.getInstance(sessionKey).putSession(sessionId, v);

        // The stored entry is read back by id, and that object, not v, is what gets recorded.
        JSONObject session =(JSONObject)ExternalSessionStore.getInstance(sessionKey).get(sessionId);

        try
        {

            TransferSessionLog.recordSession(sessionId,session);

        }catch(Exception e)
        {
			logError(e.getMessage(), e);
        }

        return true;


    }


    /**
     * Returns true whenever it completes. A JSON error while wrapping the list is logged, and the
     * empty object is stored instead.
     */
    public static synchronized boolean updateFiles(String sessionId, List files,String sessionKey) {

		JSONObject obj;

			for(String fileName: ((List<String>) files))
			{
				fileName.replace(File.separator+File.separator, File.separator);
			}

			obj = new JSONObject();
			try
			{
				obj.put("files", files);
			}
			catch(JSONException e)
			{
				logError(e.getMessage(),e);
			}
		FileSessionStore.getInstance(sessionKey).putSession(sessionId, obj);

		JSONObject session =(JSONObject)FileSessionStore.getInstance(sessionKey).get(sessionId);
		try
		{
			TransferSessionLog.recordSession(sessionId,session);

		}catch(Exception e)
		{
			logError(e.getMessage(), e);
		}
        return true;
    }

  public static JSONObject getSession(String sessionId,String sessionKey) {

  	JSONObject session = (JSONObject) ExternalSessionStore.getInstance(sessionKey).get(sessionId);
  	return session;
  }

   public static boolean containsSession(String sessionId,String sessionKey) {

	  return ExternalSessionStore.getInstance(sessionKey).containsKey(sessionId);
  }

   public static HashMap getAllSessionKeys() {
   	return ExternalSessionStore.saveAll();
   }

   public static JSONObject getFileSession(String sessionId,String sessionKey) {

   	 return (JSONObject)FileSessionStore.getInstance(sessionKey).get(sessionId);
   }

  /**
   * The file-list entry is removed first in every case. The result says only whether
   * ExternalSessionStore.removeSession returned non-null.
   */
  public static synchronized boolean removeSession(String sessionId,String sessionKey)
  {
	     FileSessionStore.getInstance(sessionKey).removeSession(sessionId);
  		 if( ExternalSessionStore.getInstance(sessionKey).removeSession(sessionId) != null)
		 {
  			return true;
  		 }else
 		 {
  			 return false;
  		 }
  }

   /**
    * Exactly one of four branches runs, chosen by which of status and controllerId is null or
    * empty, and an empty filter matches everything. Matching ignores case, so status running
    * matches a stored RUNNING. A stored object missing a compared field makes getString throw, and
    * that exception propagates to the caller.
    */
   public static JSONArray listSessions(String status, String controllerId,String sessionKey) 
   {

      JSONArray sessionsJSON = new JSONArray();

      if( (status == null || status.isEmpty()) && (controllerId == null || controllerId.isEmpty())) {

      	for(String id : (Set<String>) ExternalSessionStore.getInstance(sessionKey).keySet()) {
			sessionsJSON.put ((JSONObject)ExternalSessionStore.getInstance(sessionKey).get(id));
		}

      }
      
      if( (status != null && !status.isEmpty()) && (controllerId != null && !controllerId.isEmpty())) {

      	for(Iterator it=ExternalSessionStore.getInstance(sessionKey).entrySet().iterator();it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();
			JSONObject val = (JSONObject)pair.getValue();

			if(val.getString("status").equalsIgnoreCase(status) && 
				val.getString("controllerId").equalsIgnoreCase(controllerId)) {

			    sessionsJSON.put (val);
			}

		}

      }
      
      if( (status != null && !status.isEmpty()) && (controllerId == null || controllerId.isEmpty())) {

      	for(Iterator it=ExternalSessionStore.getInstance(sessionKey).entrySet().iterator();it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();
			JSONObject val = (JSONObject)pair.getValue();

			if(val.getString("status").equalsIgnoreCase(status))
			{
			    sessionsJSON.put (val);

			}

		}

      }
      
      if( (status == null || status.isEmpty()) && (controllerId != null && !controllerId.isEmpty())) {

      	for(Iterator it=ExternalSessionStore.getInstance(sessionKey).entrySet().iterator();it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();
			JSONObject val = (JSONObject)pair.getValue();

			if(val.getString("controllerId").equalsIgnoreCase(controllerId))
			{
			    sessionsJSON.put (val);

			}

		}

      }
    

     return sessionsJSON;
   }



  /**
   * Calls saveSession on the store first, then records whatever get returns for that id
   * afterwards.
   */
  public static void persistSession(String sessionId,String sessionKey)
  {
  	ExternalSessionStore.getInstance(sessionKey).saveSession(sessionId);

  	JSONObject session =(JSONObject)ExternalSessionStore.getInstance(sessionKey).get(sessionId);
      try
      {
      		TransferSessionLog.recordSession(sessionId,session);
      }catch(Exception e)
       {
			logError(e.getMessage(), e);
		}
  }
  
  /**
   * Queue errors, including an interrupt while adding, are logged and not rethrown.
   */
  public static void enqueueSave(String sessionId,String sessionKey){
  	try {
  		writer.enqueue(sessionId, sessionKey);
  	}
  	catch(Exception e)
  	{
		logError(e.getMessage(), e);
  	}
  }

	public static void removeFileSession( String sessionId, String sessionKey){
		FileSessionStore.getInstance( sessionKey ).saveSession( sessionId );
	}

  /**
   * Initialised before the static block below starts it on a daemon thread. Static fields above
   * are set first, so log exists when the thread starts.
   */
  private static ExternalSessionWriter writer = new ExternalSessionWriter();
	
	static
	{
		Thread bg = new Thread(writer);
		bg.setName("ExternalSessionFileWriteThread");
		bg.setDaemon(true);
		bg.start();
	}
}
