/*
 * Creates DMS transfer sessions and keeps them in the per-key DmsSessionStore, with their file
 * lists kept in FileCacheStore. Creation, file updates and closing each pass a session object to
 * TransferSessionLog.recordSession. A caller creates a session with createDmsSession and may
 * attach files with updateDmsFiles. Later it closes the session directly or queues it on the
 * background writer through enqueueDmsSave. Failures inside these methods are logged and turned
 * into null or false returns instead of being thrown.
 */
package pcloud.session;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.transfer.log.TransferSessionLog;
import sconnect.io.File;

public class DmsSessions {

	private static final Logger log = LoggerFactory.getLogger(DmsSessions.class);
	/**
	 * Computed once at class load by passing a fixed constant to File.MD5, so every id made in
	 * this process shares it.
	 */
	private static String sessionPrefix = File.MD5("DmsSession");
	
	private static void logError(String error, Throwable t)
	{		
		log.error(error, t);
	
	}
	

    private static synchronized String createSessionId()
    {
        // The id is the prefix, a hyphen and the current millisecond count; for example, prefix P
        // at 12345 ms gives P-12345.
        String id = (sessionPrefix + "-" + System.currentTimeMillis());
        log.debug("Dms session created : " + id);
        return id;
    }



    public static synchronized String createDmsSession(String sessionKey,String controllerId,
    		String targetMountId,String directionPath,String targetMountdetails,String directionPathdetails,
    		String sourceDevicedetails,int userRole,String currentTab) {

      try {

        String sessionId = createSessionId();

        JSONObject v =  new SessionBuilder()
        .setId(sessionId)
        .setSourceId(targetMountId)
        .setTargetId(directionPath)
        .setControllerId(controllerId)
        .setSender(true)
        .setCurrentTab(currentTab)
        .setRole(1)
        .setTransferType("DMS")
        .setNames(targetMountdetails,directionPathdetails,sourceDevicedetails)
		.build()
		.toJson();
        
        DmsSessionStore.getInstance(sessionKey).putSession(sessionId, v);

        // Recording has its own catch, so a session already placed in the store is still returned
        // when logging it fails.
        try
        {

        	TransferSessionLog.recordSession(sessionId,v);

        }catch(Exception e)
        {
			logError(e.getMessage(), e);
        }

         return sessionId;

       }catch (Exception e)
       {            
			logError(e.getMessage(), e);
       }
       // Reached only when id creation, building or storing the session threw.
       return null;
    } 


    public static synchronized boolean updateDmsFiles(String sessionId, JSONArray files,String sessionKey) 
	{
        try 
		{
			JSONObject obj = new JSONObject();
			obj.put("files", files);
			
			// The raw list is stored in FileCacheStore first. The entry for the same id is then
			// read back and its files entry removed before recording.
			FileCacheStore.getInstance(sessionKey).putSession(sessionId, obj);
			
			JSONObject session =(JSONObject)FileCacheStore.getInstance(sessionKey).get(sessionId);
			session.remove("files");
			
			// finding file extensions
			JSONArray updatedFiles = new JSONArray();
			// Each name is the title plus the uri's last dot and what follows it; for example,
			// title Report with uri docs/r.pdf gives Report.pdf. A uri without a dot adds nothing
			// to the title.
			for(int i=0;i<files.length();i++){
				JSONObject fileObj = files.getJSONObject(i);
				String title = fileObj.getString("title");
				String uri = fileObj.getString("uri");
				String extension = uri.lastIndexOf(".") >= 0 ? uri.substring(uri.lastIndexOf("."), uri.length()) : "";		
				updatedFiles.put(title +extension);
			}
			obj.put("files", updatedFiles);

			try
			{
				TransferSessionLog.recordSession(sessionId,session);
			}catch(Exception e)
			 {
				logError(e.getMessage(), e);
			 }
            return true;

        } catch (Exception e) 
		{
			logError(e.getMessage(), e);
        }
        return false;
    }


  public static JSONObject getDmsSession(String sessionId,String sessionKey) {
  	JSONObject session = (JSONObject)DmsSessionStore.getInstance(sessionKey).get(sessionId);
  	return session;
  } 

   public static HashMap getDmsSessions() {
   	return DmsSessionStore.saveAll();
   }

   public static JSONObject getDmsFileSession(String sessionId,String sessionKey) {

   	 return (JSONObject)FileCacheStore.getInstance(sessionKey).get(sessionId);
   }


  /**
   * The file-cache entry is removed first in every case. The result reflects only whether
   * DmsSessionStore.removeSession returned a value.
   */
  public static synchronized boolean removeDmsSession(String sessionId,String sessionKey) 
  {
	FileCacheStore.getInstance(sessionKey).removeSession(sessionId);
	if( DmsSessionStore.getInstance(sessionKey).removeSession(sessionId) != null) 
	{
  		return true;
  	}
  	return false;
  }


  public static void closeDmsSession(String sessionId,String sessionKey)
  {
  	DmsSessionStore.getInstance(sessionKey).saveSession(sessionId);
  	JSONObject session =(JSONObject)DmsSessionStore.getInstance(sessionKey).get(sessionId);

  	log.info(" map.get(sessionId) " + session);
      try
      {
      		TransferSessionLog.recordSession(sessionId,session);
      }catch(Exception e)
       {
         logError(e.getMessage(), e);
       }
  }



  /**
   * Declared before the static block, so it is already built when the thread starts. The thread is
   * a daemon and does not keep the JVM running.
   */
  private static TransferQueueWorker writer = new TransferQueueWorker();
	
	static
	{
		Thread bg = new Thread(writer);
		bg.setName("DMSSessionFileWriteThread");
		bg.setDaemon(true);
		bg.start();
	}


  public static void enqueueDmsSave(String sessionId,String sessionKey)
  {
  	try {

  		writer.enqueue(sessionId, sessionKey);
  	}
  	catch(Exception e){
		logError(e.getMessage(), e);
  	}
  }



}
