/*
 * Manages download (D2D) sessions. createDownloadSession stores a built session object in
 * DownloadSessionStore, updateDownloadFiles and updateDownloadCounts put file lists in
 * DownloadFileStore, and the list methods filter the stored objects. Create and update calls pass
 * the stored session object to TransferSessionLog.recordSession and only log a failure there.
 * persistDownloadSession saves and records one session; it is called directly or from the daemon
 * NtsSessionWriter thread that enqueueDownloadSave feeds. Errors are logged and reported through
 * null or false returns.
 */
package pcloud.session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.transfer.log.TransferSessionLog;
import sconnect.io.File;

public class NtsSessions {


	private static final Logger log = LoggerFactory.getLogger(NtsSessions.class);

	/**
	 * Fixed for the process, computed once from a constant through File.MD5.
	 */
	private static String sessionPrefix = File.MD5("NtsSession");


	private static void logError(String error, Throwable t)
	{		
		log.error(error, t);
	}

	

    private static synchronized String createSessionId()
    {
        // The id is the prefix, a hyphen and the current milliseconds; for example, prefix P at
        // 12345 ms gives P-12345.
        String id = (sessionPrefix + "-" + System.currentTimeMillis());
        log.debug("Download session created : " + id);
        return id;
    }

    /**
     * Returns the new id, or null when building or storing throws. A failure while recording is
     * logged, and the id is still returned. The result is set to OK and the base target path comes
     * from targetPath.
     */
    public static synchronized String createDownloadSession(String sessionKey,String controllerId,
    		 String targetMountId,String directionPath,String targetMountdetails,String directionPathdetails,
    		 String sourceDevicedetails,int userRole,String currentTab, int skippedFiles, long skippedBytes,
    		 int totalFiles, String targetPath) {
      
      try {
    	  
        String sessionId = createSessionId();
                        
        JSONObject v = new SessionBuilder()
	  			.setId(sessionId)
	  			.setTotalFiles(totalFiles)
	  			.setSourceId(targetMountId)
	  			.setTargetId(directionPath)
	  			.setControllerId(controllerId)
	  			.setRole(1)
	  			.setSender(true)
	  			.setCurrentTab(currentTab)
	  			.setTransferType("D2D")
	  			.setNames(targetMountdetails,directionPathdetails,sourceDevicedetails)
	  			.setResult("OK")
	  			.setSkipped(skippedFiles,skippedBytes)
	  			.setBaseTargetPath(targetPath)
	  			.build()
	  			.toJson();      
        
        DownloadSessionStore.getInstance(sessionKey).putSession(sessionId, v);
        
        // Reads back the entry just stored, so the recorded object is the one held in the store.
        JSONObject session =(JSONObject)DownloadSessionStore.getInstance(sessionKey).get(sessionId);
        
        try
         {
           TransferSessionLog.recordSession(sessionId,session);
         
         }catch(Exception e)
          {
			logError(e.getMessage(), e);
          }
                                 
        return sessionId;
        
      }catch (Exception e) {            
          
			logError(e.getMessage(), e);
      }
      return null;

    } 


    /**
     * Only the file list goes to DownloadFileStore. The session object recorded afterwards comes
     * from DownloadSessionStore and is left unchanged here.
     */
    public static synchronized boolean updateDownloadFiles(String sessionId, JSONArray files, String sessionKey) {

        try {
            JSONObject obj = new JSONObject();
            obj.put("files", files);
            DownloadFileStore.getInstance(sessionKey).putSession(sessionId, obj);
            
            JSONObject session =(JSONObject)DownloadSessionStore.getInstance(sessionKey).get(sessionId);
            
            try
            {
                TransferSessionLog.recordSession(sessionId,session);
            
            }catch(Exception e)
             {
				logError(e.getMessage(), e);
             }
            return true;

        } catch (Exception e) {

			logError(e.getMessage(), e);
        }
        return false;
    }
    
    /**
     * Stores the file list first, then overwrites noOfTotalFiles, noOfSkippedFiles and
     * skippedBytes on the stored session; for example, totalFiles 10 and skippedFiles 2 replace
     * the earlier values. If no session exists under this id, the lookup is null and the field
     * update throws. The method then logs and returns false, but the file list has already been
     * stored.
     */
    public static synchronized boolean updateDownloadCounts(String sessionId, JSONArray files, String sessionKey, int totalFiles, int skippedFiles, long skippedBytes) {

        try {
            JSONObject obj = new JSONObject();
            obj.put("files", files);
            DownloadFileStore.getInstance(sessionKey).putSession(sessionId, obj);
            
            JSONObject session =(JSONObject)DownloadSessionStore.getInstance(sessionKey).get(sessionId);
            session.remove("noOfTotalFiles");
            session.remove("noOfSkippedFiles");
            session.remove("skippedBytes");
            
            session.put("noOfTotalFiles", totalFiles);
            session.put("noOfSkippedFiles", skippedFiles);
            session.put("skippedBytes", skippedBytes);
            
            try
            {
                TransferSessionLog.recordSession(sessionId,session);
            
            }catch(Exception e)
             {
				logError(e.getMessage(), e);
             }
            return true;

        } catch (Exception e) {

			logError(e.getMessage(), e);
        }
        return false;
    }
        
  public static JSONObject getDownloadSession(String sessionId,String sessionKey) {
  	
  	JSONObject session = (JSONObject) DownloadSessionStore.getInstance(sessionKey).get(sessionId);
  	return session;
  }
  
   public static boolean containsDownloadSession(String sessionId,String sessionKey) {
	  return DownloadSessionStore.getInstance(sessionKey).containsKey(sessionId);
  }  

   /**
    * Per store key, a list of session keys copied by DownloadSessionStore.saveAll.
    */
   public static HashMap getDownloadSessions() {
   	return DownloadSessionStore.saveAll();
   }
   
   public static JSONObject getDownloadFileSession(String sessionId,String sessionKey) {
   		
   	 return (JSONObject)DownloadFileStore.getInstance(sessionKey).get(sessionId);
   }
   
   /**
    * Four mutually exclusive branches pick the filter from whether status and controllerId are
    * null or empty, and with both empty every stored object is returned. Matches ignore case, so
    * controllerId abc matches ABC. A stored object lacking a compared field makes getString throw,
    * and that exception reaches the caller.
    */
   public static JSONArray listDownloadSessions(String status, String controllerId,String sessionKey) 
   {

      JSONArray sessionsJSON = new JSONArray();

      if( (status == null || status.isEmpty()) && (controllerId == null || controllerId.isEmpty())) {

      	for(Iterator it=DownloadSessionStore.getInstance(sessionKey).entrySet().iterator();it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();

			sessionsJSON.put (pair.getValue());
		}

      }
      
      if( (status != null && !status.isEmpty()) && (controllerId != null && !controllerId.isEmpty())) {

      	for(Iterator it=DownloadSessionStore.getInstance(sessionKey).entrySet().iterator();it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();
			JSONObject val = (JSONObject)pair.getValue();

			if(val.getString("status").equalsIgnoreCase(status) && 
				val.getString("controllerId").equalsIgnoreCase(controllerId)) {

			    sessionsJSON.put (val);
			}

		}

      }
      
      if( (status != null && !status.isEmpty()) && (controllerId == null || controllerId.isEmpty())) {

      	for(Iterator it=DownloadSessionStore.getInstance(sessionKey).entrySet().iterator();it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();
			JSONObject val = (JSONObject)pair.getValue();

			if(val.getString("status").equalsIgnoreCase(status))
			{
			    sessionsJSON.put (val);

			}

		}

      }
      
      if( (status == null || status.isEmpty()) && (controllerId != null && !controllerId.isEmpty())) {

      	for(Iterator it=DownloadSessionStore.getInstance(sessionKey).entrySet().iterator();it.hasNext();) {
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
    * Uses the same branch selection as listDownloadSessions, but each match contributes its id
    * string. Every object here must therefore hold an id field, including in the unfiltered
    * branch.
    */
   public static JSONArray listDownloadSessionIds(String status, String controllerId,String sessionKey) 
   {

      JSONArray sessionsJSON = new JSONArray();

      if( (status == null || status.isEmpty()) && (controllerId == null || controllerId.isEmpty())) {

      	for(Iterator it=DownloadSessionStore.getInstance(sessionKey).entrySet().iterator();it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();

			JSONObject val = (JSONObject)pair.getValue();

			    sessionsJSON.put (val.getString("id"));

		}

      }
      
      if( (status != null && !status.isEmpty()) && (controllerId != null && !controllerId.isEmpty())) {

      	for(Iterator it=DownloadSessionStore.getInstance(sessionKey).entrySet().iterator();it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();
			JSONObject val = (JSONObject)pair.getValue();

			if(val.getString("status").equalsIgnoreCase(status) && 
				val.getString("controllerId").equalsIgnoreCase(controllerId)) {

			    sessionsJSON.put (val.getString("id"));
			}

		}

      }
      
      if( (status != null && !status.isEmpty()) && (controllerId == null || controllerId.isEmpty())) {

      	for(Iterator it=DownloadSessionStore.getInstance(sessionKey).entrySet().iterator();it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();
			JSONObject val = (JSONObject)pair.getValue();

			if(val.getString("status").equalsIgnoreCase(status))
			{
			    sessionsJSON.put (val.getString("id"));

			}

		}

      }
      
      if( (status == null || status.isEmpty()) && (controllerId != null && !controllerId.isEmpty())) {

      	for(Iterator it=DownloadSessionStore.getInstance(sessionKey).entrySet().iterator();it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();
			JSONObject val = (JSONObject)pair.getValue();

			if(val.getString("controllerId").equalsIgnoreCase(controllerId))
			{
			    sessionsJSON.put (val.getString("id"));

			}

		}

      }
    

     return sessionsJSON;
   }
   
   /**
    * The file list is removed first in every case. True means only that
    * DownloadSessionStore.removeSession returned non-null.
    */
   public static synchronized boolean removeDownloadSession(String sessionId,String sessionKey) 
   {
	     DownloadFileStore.getInstance(sessionKey).removeSession(sessionId);
  		 if( DownloadSessionStore.getInstance(sessionKey).removeSession(sessionId) != null) 
		 {
  			return true;
  		 }else
 		 {
  			 return false;
  		 }
  }



  /**
   * The writer thread calls this for each queued pair. It saves first, then records whatever get
   * returns for the id.
   */
  public static void persistDownloadSession(String sessionId,String sessionKey)
  {
  	DownloadSessionStore.getInstance(sessionKey).saveSession(sessionId);

  	JSONObject session =(JSONObject)DownloadSessionStore.getInstance(sessionKey).get(sessionId);
      try
      {
      		TransferSessionLog.recordSession(sessionId,session);
      }catch(Exception e)
       {
			logError(e.getMessage(), e);
       }
  }
  
  /**
   * Built before the static block starts it on a daemon thread, so it does not keep the JVM alive.
   * Pairs still queued at exit are not saved.
   */
  private static NtsSessionWriter writer = new NtsSessionWriter();
	
	static
	{
		Thread bg = new Thread(writer);
		bg.setName("NTSSessionFileWriteThread");
		bg.setDaemon(true);
		bg.start();
	}
	
	/**
	 * Errors from queuing are logged and not rethrown. The save itself happens later on the writer
	 * thread.
	 */
	public static void enqueueDownloadSave(String sessionId,String sessionKey){
  	try {
  		writer.enqueue(sessionId, sessionKey);
  	}
  	catch(Exception e)
  	{
		logError(e.getMessage(), e);
  	}
  }

}
