/*
 * Parses the disk service's JSON responses into UserInfo, a folder id, a FileList, a page total
 * and single FileItem2 objects. Every method except parseUserInfo first checks err_code through
 * isSuccess and returns null on a non-zero code. JSON errors also give null, except in
 * parsePageTotal, where they leave the total null. parseFileList makes one extra getFileInfo
 * request for each file to obtain its download URL. Thumbnail URLs from both file parsers pass
 * through fixThumbnailSize.
 */
package pcloud.vdisk.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.sync.AuthToken;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.FileProcessor;
import pcloud.sync.GatewayException;

public class VdiskResponseParser extends FileProcessor  
{
  private final static Logger logger = LoggerFactory.getLogger(VdiskResponseParser.class);
  
  /**
   * Null input gives null. Of the fields read, only "uid" and the "quota" and "consumed" strings
   * of "quota_info" are kept. A missing "quota_info" throws and also gives null.
   */
  public final UserInfo parseUserInfo(String responseStr)
  {
    logger.info("VdiskUserInfo.parseUserInfo()");
    UserInfo userInfo = null;    
    if (responseStr == null)
    {
      return null;
    }
    try
    {
      JSONObject responseObject = new JSONObject(responseStr);
      userInfo = new UserInfo();
      userInfo.setUserId(optString(responseObject, "uid"));
      optString(responseObject, "sina_uid");
      optString(responseObject, "verified");
      optString(responseObject, "screen_name");
      optString(responseObject, "user_name");
      optString(responseObject, "location");
      optString(responseObject, "profile_image_url");
      optString(responseObject, "avatar_large");
      optString(responseObject, "gender");
      JSONObject diskSpaceObject = responseObject.getJSONObject("quota_info");
      String quotaStr = optString(diskSpaceObject, "quota");
      String consumedStr = optString(diskSpaceObject, "consumed");
  
      userInfo.setQuota(quotaStr);
      userInfo.setConsumed(consumedStr);
    }
    catch (JSONException e)
    {
      logger.error(e.getMessage());
      return null;
    }
    return userInfo;
  }
  
  /**
   * Returns the "id" of the "data" object when err_code is "0", otherwise null.
   */
  public final String parseDirectoryId(String responseStr)
  {
    logger.info("parseGetDirectoryId...");
    try
    {
      JSONObject responseObject = new JSONObject(responseStr);
      boolean isError = false;
      isError = !isSuccess(responseObject);
      if (isError){
    	  return null;
      }
      JSONObject itemsArray = responseObject.getJSONObject("data");
            
      return optString(itemsArray, "id");
    }
    catch (JSONException e)
    {
      logger.error(e.getMessage());
      return null;
    }
  }
  
  /**
   * Entries come from "data.list". An entry with "dir_id" is a file; any other entry is a
   * directory. Paths append the name to the given path, so "/M/Photos" and "a.jpg" give
   * "/M/Photos/a.jpg". Returns null when "data" has no "list", because fileList is never created.
   */
  public final FileList parseFileList(String path, AuthToken tokenInfo, String fileInfo)
  {
    logger.info("parseGetList  ...");
   
    FileList fileList = null;
    FileItem2 fileItem = null; 
    try
    {
      JSONObject responseObject = new JSONObject(fileInfo);
      boolean isError = false;
      isError = !isSuccess(responseObject);
      if (isError){
    	  return null;
      }
      JSONObject itemsArray = responseObject.getJSONObject("data");
     
      logger.info(new StringBuilder("objData.length() : ").append(itemsArray.length()).toString());
      // The outer loop runs once for each key in "data", but every pass starts a fresh FileList
      // from the same "list" array. The returned list therefore holds each entry once.
      for (int i = 0; i < itemsArray.length(); i++){
    	  logger.info(new StringBuilder("i  ... : ").append(i).append(" / ").append(itemsArray.length()).toString());
      
    	  if (itemsArray.has("list")){
    		  fileList = new FileList();
    		  JSONArray listItem = itemsArray.getJSONArray("list");
    		  logger.info(new StringBuilder("listItem.length() : ").append(listItem.length()).toString());
	          for (int j = 0; j < listItem.length(); j++){
	        	  logger.info(new StringBuilder("j  ... : ").append(j).toString());
	        	  JSONObject listInfo = listItem.getJSONObject(j);
	        	  
	        	  if(listInfo.has("dir_id")){
	        		  logger.info("this is a file !!! ");
	        		  
	        		  fileItem = new FileItem2();
	        		  fileItem.setKind("file");
	        		  fileItem.setId(optString(listInfo, "id"));
	        		  logger.info(new StringBuilder("name : ").append(optString(listInfo, "name")).toString());
	        		  fileItem.setFilePath(path + '/' + optString(listInfo, "name"));
	        		 
	        		  // For files, the folder id is the containing directory's "dir_id". For
	        		  // directories, it is their own id (see below).
	        		  fileItem.setFolderId(optString(listInfo, "dir_id"));
	        		  fileItem.setCreatedDate(optString(listInfo, "ctime"));
	        		  fileItem.setModifiedDate(optString(listInfo, "ltime"));
	        		  fileItem.setSize(optString(listInfo, "length"));
	        		  // decorateFile may return a different object, so the download URL and
	        		  // thumbnail are set on whatever it returns.
	        		  fileItem = decorateFile(fileItem.getFilePath(),tokenInfo, fileItem);
	        		  // One getFileInfo request per file. A failed lookup leaves the URI null.
	        		  String s3Url = fetchS3Url(tokenInfo,fileItem);
	        		  fileItem.setUri(s3Url);
	        		  String thumbnail = optString(listInfo, "thumbnail");
	        		  thumbnail = fixThumbnailSize(thumbnail);
	        		  fileItem.setThumbnailUrl(thumbnail);        		         		  
	        		  
	        		             		  
	        		  fileList.addItem(fileItem);
	        	  } else {
	        		  logger.info("this is a directory !!! ");
	        		  
	        		  fileItem = new FileItem2();
	        		  fileItem.setKind("collection");
	        		  fileItem.setId(optString(listInfo, "id"));
	        		  logger.info(new StringBuilder("name : ").append(optString(listInfo, "name")).toString());
	        		  fileItem.setFilePath(path + '/' + optString(listInfo, "name"));
	        		 
	        		  fileItem.setFolderId(optString(listInfo, "id"));
	        		  fileItem.setFolderPath(path + '/' + optString(listInfo, "name"));
	        		        		         		       
	        		             		  
	        		  fileList.addItem(fileItem);
	        	  }
	        	  
	          }
    	  }
      }
    }
    catch (JSONException e)
    {
      logger.error(e.getMessage());
      return null;
    }
    
    return fileList;
  }
  /**
   * Reads "data.pageinfo.pageTotal" as a string. Both objects are fetched before the err_code
   * check, so an error response lacking them ends in the catch and also yields null.
   */
  public final String parsePageTotal(String responseStr){
	  logger.info("parseGetList  ...");
	  String pageTotalValue = null;	     
	  try
	    {
	      JSONObject responseObject = new JSONObject(responseStr);
	      JSONObject itemsArray = responseObject.getJSONObject("data");
	      JSONObject pageTotal = itemsArray.getJSONObject("pageinfo");
	      boolean isError = false;
	      isError = !isSuccess(responseObject);
	      if (isError){
	    	  return null;
	      }
	      pageTotalValue = optString(pageTotal, "pageTotal");
	    }
	    catch (JSONException e)
	    {
	      e.printStackTrace();
	    }
	  
	  if (pageTotalValue!=null){
		  logger.info(new StringBuilder("PAGE_TOTAL : ").append(pageTotalValue).toString());
		  
	  }
	  return pageTotalValue;
  }
  /**
   * Replaces "maxsize.60" with "maxsize.191" anywhere in the URL; null or empty input is returned
   * unchanged. For example, ".../maxsize.60/x" becomes ".../maxsize.191/x".
   */
  private static String fixThumbnailSize(String thumbnail){
	  
	  if(thumbnail != null){
		  if(!thumbnail.isEmpty()){
			  
			  thumbnail = thumbnail.replace("maxsize.60", "maxsize.191");
	  }}
	  
	  return thumbnail;
  }
  /**
   * Builds a single item, always of kind "file". Unlike the list parser, it takes "s3_url"
   * straight from this response instead of making another request.
   */
  public final FileItem2 parseFileInfo(String path, String fileInfo)
  {

	logger.info("parseFileInfo...");
	FileItem2 fileItem = null;
	  
    try
    {
      JSONObject responseObject = new JSONObject(fileInfo);
      boolean isError = false;
      isError = !isSuccess(responseObject);
      if (isError){
    	  return null;
      }
      JSONObject listInfo = responseObject.getJSONObject("data");
      
	  fileItem = new FileItem2();
	  fileItem.setKind("file");
	  fileItem.setId(optString(listInfo, "id"));
	  logger.info(new StringBuilder("name : ").append(optString(listInfo, "name")).toString());
	  fileItem.setFilePath(path + '/' + optString(listInfo, "name"));
		 
	  fileItem.setFolderId(optString(listInfo, "dir_id"));
	  fileItem.setCreatedDate(optString(listInfo, "ctime"));
	  fileItem.setModifiedDate(optString(listInfo, "ltime"));
	  fileItem.setSize(optString(listInfo, "length"));
	  
		   
	  String s3Url = optString(listInfo, "s3_url");
	  fileItem.setUri(s3Url);
	  
	  String thumbnail = optString(listInfo, "thumbnail");
	  thumbnail = fixThumbnailSize(thumbnail);
	  fileItem.setThumbnailUrl(thumbnail);
		         		         		  
    }
    catch (JSONException e)
    {
      logger.error(e.getMessage());
      return null;
    }
    
    return fileItem;
  }
  /**
   * True only when "err_code" is exactly "0". A null object or a JSON error leaves the result
   * false.
   */
  private boolean isSuccess(JSONObject responseObject)
  {
    boolean isSucess = false;
   
    if (responseObject != null)
    {
      try
      {
      
        String errorCode = optString(responseObject, "err_code");
        String errorMsg = optString(responseObject, "err_msg");
        
        if (errorCode.equals("0")){
        	 isSucess = true;
        	 logger.info(new StringBuilder("Vdisk errorCode : ").append(errorCode).append(", errorMsg : ").append(errorMsg).toString());
	         
        }else{
        	isSucess =false;			
  		  	logger.error(new StringBuilder("Vdisk errorCode : ").append(errorCode).append(", errorMsg : ").append(errorMsg).toString());
        }
        
      }
      catch (JSONException e)
      {
        logger.error(e.getMessage());
      }
    }
    return isSucess;
  }
  /**
   * Returns the URI from a fresh getFileInfo lookup. Null is returned when the lookup yields
   * nothing or throws GatewayException, which is printed and not rethrown.
   */
  private static String fetchS3Url(AuthToken tokenInfo, FileItem2 fileItem){
	  FileItem2 fileItemTemp = null;
	  String s3Url = null;
	  try
	    {
	      fileItemTemp = VdiskApi.getInstance().getFileInfo(tokenInfo,fileItem.getId());
	      if (fileItemTemp != null)
	      {
	        logger.info(new StringBuilder("!!! s3_url : ").append(fileItemTemp.getUri()).toString());
	        s3Url = fileItemTemp.getUri();        
	      }
	    }
	    catch (GatewayException e)
	    {
	      e.printStackTrace();
	    }
	  return s3Url;
  }
  
  /**
   * No thumbnail URL is built here; the list and file parsers set the thumbnail URL themselves.
   */
  @Override
  protected final String buildThumbnailUrl(AuthToken tokenInfo, FileItem2 fileItem)
  {
    return null;
  }
  
}
