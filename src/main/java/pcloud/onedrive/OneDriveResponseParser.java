/*
 * Converts JSON responses from the cloud drive's REST API into the sync layer's model objects: the
 * user's email, quota, item counts, file lists, and logged error details. parseFileList walks the
 * "data" array. For each entry it looks up the parent id in a static map of folder id to path,
 * records new folder paths once the named root folder has been seen, and hands the entry to
 * parseFileInfo. parseFileInfo builds a folder, image, video, audio or document item, or drops the
 * entry. Because the map and the root flag are static and never cleared, a parent folder must
 * appear earlier in the same array, or in an earlier call, for its children to get full paths.
 * Timestamps leave parseDate as epoch-millisecond strings.
 */
package pcloud.onedrive;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.date.DateFormatter;
import link.util.common.MediaExtensions;
import pcloud.sync.AuthToken;
import pcloud.sync.CloudProvider;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.FileProcessor;

public class OneDriveResponseParser extends FileProcessor
{
	/**
	 * Set to true by the first folder whose name matches the root name and never reset. Until then
	 * parseFileList records no folder paths for any instance.
	 */
	private static Boolean rootFolderFound;
	
	/**
	 * Static initializers run in textual order. The folderPaths declaration below has no
	 * initializer of its own, so the map assigned here is the one that stays.
	 */
	static
	{
	  OneDriveResponseParser.folderPaths = new HashMap();
	  new HashMap();
	  OneDriveResponseParser.rootFolderFound = Boolean.valueOf(false);
	}
	/**
	 * Maps a folder id to the path built for it, for example an id to "<root>/Photos". It is
	 * shared by every instance and call and only grows.
	 */
	private static HashMap folderPaths;
	private final static Logger logger = LoggerFactory.getLogger(OneDriveResponseParser.class);
  
  /**
   * Only the email is stored on the result: the "preferred" address, or the "account" address when
   * "preferred" yields null. The "id" value read first is overwritten in both branches. Returns
   * null when the text is not JSON or has no "emails" object, because getJSONObject throws in that
   * case.
   */
  public final UserInfo parseUserId(String userInfoJson)
  {
    logger.info(" + OneDriveResponseParser.parseUserId()");
    try
    {
      JSONObject userInfoJson2 = new JSONObject(userInfoJson);
      UserInfo userInfo = new UserInfo();
      String id = optString(userInfoJson2, "id");
      JSONObject emails = userInfoJson2.getJSONObject("emails");
      String emailAddress = optString(emails, "preferred");
      if (emailAddress == null)
      {
        emailAddress = optString(emails, "account");
        id = emailAddress;
      }
      else
      {
        id = emailAddress;
      }
      userInfo.setEmail(id);
      return userInfo;
    }
    catch (JSONException e)
    {
      logger.error(e.getMessage());
      return null;
    }
  }
  
  /**
   * Copies the top-level "quota" and "available" strings into the result without conversion.
   * Returns null on malformed JSON.
   */
  public final StorageCapacity parseQuota(String userInfoJson)
  {
    logger.info(" + OneDriveResponseParser.parseQuota()");
    try
    {
  
    	JSONObject userInfoJson2 = new JSONObject(userInfoJson);
      
    	String quota = optString(userInfoJson2, "quota");
      String available = optString(userInfoJson2, "available");
     
      StorageCapacity storageCapacity = new StorageCapacity();
      storageCapacity.setLimit(quota);
      storageCapacity.setAvailable(available);
      return storageCapacity;
    }
    catch (JSONException e)
    {
      logger.error(e.getMessage());
      return null;
    }
  }
  
  /**
   * The "0" default means malformed JSON yields 0 after the stack trace is printed. Otherwise the
   * "count" string is parsed, so {"count":"12"} gives 12. A non-numeric count throws
   * NumberFormatException, which is not caught here.
   */
  public final int parseCount(String userInfoJson)
  {
    String count = "0";
    try
    {
      JSONObject userInfoJson2 = new JSONObject(userInfoJson);
      count = optString(userInfoJson2, "count");
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      return (Integer.valueOf(count)).intValue();
    }
    
    
    return (Integer.valueOf(count)).intValue();
  }
  
  public final FileList parseFileList(String fileListJson)
  {
    FileItem2 fi = null;
    logger.info(" + OneDriveResponseParser.parseFileList()");
    try
    {
      JSONObject userInfoJson = new JSONObject(fileListJson);
      JSONArray data = userInfoJson.getJSONArray("data");
      FileList list = new FileList();
      // rootPath is not reset for each entry. An entry whose parent id is not in folderPaths is
      // given whatever path the previous entry left behind.
      String rootPath = "/Samsung Link";
      String str = null;
      int n = data.length();
      for (int i = 0; i < n; ++i)
      {
        // Each element is re-parsed from its text form, and the same text is passed to
        // parseFileInfo below.
        JSONObject fileInfoFromServer = new JSONObject(data.get(i).toString());
        String parentId = optString(fileInfoFromServer, "parent_id");
        // Null when the parent has not yet been recorded as a folder.
        str = (String)folderPaths.get(parentId);
        String type = optString(fileInfoFromServer, "type");
        if (type.equals("folder"))
        {
          // A folder under a known parent gets the parent path plus "/" plus its name. For
          // example, parent path "/R" and name "Photos" give "/R/Photos", which is stored under
          // the folder's own id below.
          if (str != null)
          {
            rootPath = str + "/" + optString(fileInfoFromServer, "name");
          }
          // A matching name turns recording on for this folder and for all later folders,
          // including those in later calls.
          if ("Samsung Link".equals(optString(fileInfoFromServer, "name")))
          {
            rootFolderFound = true;
          }
          if (rootFolderFound)
          {
            String id = optString(fileInfoFromServer, "id");
            folderPaths.put(id, rootPath);
          }
        }
        // rootPath is set back to the parent's path, so parseFileInfo receives the containing
        // folder's path. For a folder, parseFileInfo appends the folder's own name itself.
        if (str != null)
        {
        	rootPath = str;
        }
       
        // Unsupported types and per-entry JSON errors come back as null and are skipped, so the
        // list can be shorter than "data".
        fi = parseFileInfo(data.get(i).toString(), rootPath);
        if (fi != null)
        {
          list.addItem(fi);
        }
      }
      return list;
    }
    catch (JSONException e)
    {
      logger.error(e.getMessage());
      // A JSON error here, such as a missing "data" array, discards the whole list. Folder paths
      // already recorded in folderPaths stay.
      return null;
    }
  }
  
  /**
   * The branch is chosen by the "type" field together with an extension check. A typed entry whose
   * extension does not match falls through to the document check. For example, type "photo" with
   * name "a.txt" becomes a plain document item, while "a.xyz" returns null.
   */
  private FileItem2 parseFileInfo(String fileInfoFromServer, String rootPath)
  {
  
	FileItem2 fileItemTemp = null;
    
    logger.info(" + OneDriveResponseParser.parseFileInfo()");
    try
    {
      JSONObject fileInfoFromServer2 = new JSONObject(fileInfoFromServer);
      String type = optString(fileInfoFromServer2, "type");
      String name = optString(fileInfoFromServer2, "name");
      // The extension is the text after the last dot. With no dot, lastIndexOf gives -1, so the
      // whole name is used; for example, "README" stays "README".
      String fileExtension = name.substring(name.lastIndexOf(".") + 1);
      String folder = "";
      if (rootPath != null)
      {
        // StringTokenizer skips empty tokens, so the leading slash adds no segment. "/R/Music"
        // gives ["R","Music"] and folder "Music". "/R" gives one token, so folder stays "".
        StringTokenizer st = new StringTokenizer(rootPath, "/");
        String[] strArray = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens())
        {
          String nextToken = st.nextToken();
          int index = i++;
          strArray[index] = nextToken;
        }
        if (strArray.length > 1)
        {
          folder = strArray[strArray.length - 1];
        }
      }
      if ("folder".equals(type))
      {
    	  // Folders get their own name and full path. Unlike file items, they get no
    	  // containing-folder name.
    	  fileItemTemp = new OneDriveFolder();
        String count = optString(fileInfoFromServer2, "count");
      
        fileItemTemp.setFolderName(optString(fileInfoFromServer2, "name"));
        fileItemTemp.setFolderPath(rootPath + "/"  + optString(fileInfoFromServer2, "name"));
      }
      else if ("photo".equals(type) && CloudProvider.isMediaType(MediaExtensions.PHOTO_EXTENSIONS, fileExtension))
      {
    	  fileItemTemp = new ImageItem();
        String picture = optString(fileInfoFromServer2, "picture");
       
        ImageItem imageItem = (ImageItem)fileItemTemp;
        String when_taken = optString(fileInfoFromServer2, "when_taken");
        imageItem.setRecordedDate(when_taken);
        ImageItem imageItem2 = (ImageItem)fileItemTemp;
        String height;
        imageItem2.setHeight(height = optString(fileInfoFromServer2, "height"));
        ImageItem imageItem3 = (ImageItem)fileItemTemp;
        String width;
        imageItem3.setWidth(width = optString(fileInfoFromServer2, "width"));
        String location = optString(fileInfoFromServer2, "location");
        // "images" is required for photos. A missing array throws, and the catch turns the whole
        // entry into null.
        JSONArray images = fileInfoFromServer2.getJSONArray("images");
        int n = images.length();
        for (int s = 0; s < n; ++s)
        {
        	
          JSONObject image = images.getJSONObject(s);
          String imageType = optString(image, "type");
          // If several images are marked "thumbnail", the last one wins.
          if ("thumbnail".equals(imageType))
          {
            String source = optString(image, "source");
            ImageItem imageItem4 = (ImageItem)fileItemTemp;
            imageItem4.setThumbnailUri(source);
          }
        }
        fileItemTemp.setFolderName(folder);
        fileItemTemp.setFilePath(rootPath + "/"  + optString(fileInfoFromServer2, "name"));
      }
      else if ("video".equals(type) && CloudProvider.isMediaType(MediaExtensions.VIDEO_EXTENSIONS, fileExtension))
      {
    	  fileItemTemp = new VideoItem();
        String picture = optString(fileInfoFromServer2, "picture");
        VideoItem videoItem = (VideoItem)fileItemTemp;
        // Videos take their thumbnail from "picture", while photos take theirs from the images
        // array.
        videoItem.setThumbnailUri(picture);
        VideoItem videoItem2 = (VideoItem)fileItemTemp;
        String height;
        videoItem2.setHeight(height = optString(fileInfoFromServer2, "height"));
        VideoItem videoItem3 = (VideoItem)fileItemTemp;
        String width;
        videoItem3.setWidth(width = optString(fileInfoFromServer2, "width"));
        VideoItem videoItem4 = (VideoItem)fileItemTemp;
        String duration;
        videoItem4.setDuration(duration = optString(fileInfoFromServer2, "duration"));
        String bitrate = optString(fileInfoFromServer2, "bitrate");
        fileItemTemp.setFolderName(folder);
        fileItemTemp.setFilePath(rootPath + "/"  + optString(fileInfoFromServer2, "name"));
      }
      else if ("audio".equals(type) && CloudProvider.isMediaType(MediaExtensions.AUDIO_EXTENSIONS, fileExtension))
      {
    	  fileItemTemp = new AudioItem();
        String title = optString(fileInfoFromServer2, "title");
        AudioItem audioItem = (AudioItem)fileItemTemp;
        audioItem.setTitle(title);
        // Audio directly in a folder named "Music" gets no performer. Otherwise the containing
        // folder name becomes the performer; for example, a rootPath of "/R/Music/Artist" gives
        // performer "Artist".
        if (folder.equals("Music"))
        {
          AudioItem audioItem2 = (AudioItem)fileItemTemp;
          audioItem2.setPerformer(null);
        }
        else
        {
          AudioItem audioItem3 = (AudioItem)fileItemTemp;
          audioItem3.setPerformer(folder);
        }
        String album = optString(fileInfoFromServer2, "album");
        String albumArtist = optString(fileInfoFromServer2, "album_artist");
        String genre = optString(fileInfoFromServer2, "genre");
        AudioItem audioItem4 = (AudioItem)fileItemTemp;
        String duration;
        audioItem4.setDuration(duration = optString(fileInfoFromServer2, "duration"));
        String picture = optString(fileInfoFromServer2, "picture");
        fileItemTemp.setFolderName(folder);
        
        fileItemTemp.setFilePath(rootPath + "/"  + optString(fileInfoFromServer2, "name"));
      }
      else
      {
        // Any entry not caught above is kept only if its extension is in the document list.
        if (!CloudProvider.isMediaType(MediaExtensions.DOCUMENT_EXTENSIONS, fileExtension))
        {
          return null;
        }
        fileItemTemp = new FileItem2();
        fileItemTemp.setFolderName(folder);
        fileItemTemp.setFilePath(rootPath + "/"  + optString(fileInfoFromServer2, "name"));
      }
      // The fields from here on are set for every kind of item.
      String id = optString(fileInfoFromServer2, "id");
      fileItemTemp.setId(id);
      String name2 = optString(fileInfoFromServer2, "name");
      fileItemTemp.setName(name2);
      String size = optString(fileInfoFromServer2, "size");
      fileItemTemp.setSize(size);
      String parentId = optString(fileInfoFromServer2, "parent_id");
      fileItemTemp.setFolderId(parentId);
      String id2 = optString(fileInfoFromServer2, "id");
      fileItemTemp.setId(id2);
      String size2 = optString(fileInfoFromServer2, "size");
      fileItemTemp.setSize(size2);
      String createdTime;
      // created_time and updated_time are stored as epoch-millisecond strings produced by
      // parseDate.
      fileItemTemp.setCreatedDate(parseDate(createdTime = optString(fileInfoFromServer2, "created_time")));
      String updatedTime;
      fileItemTemp.setModifiedDate(parseDate(updatedTime = optString(fileInfoFromServer2, "updated_time")));
      // Folders are marked "collection" and everything else "file".
      if ("folder".equals(type))
      {
    	  fileItemTemp.setKind("collection");
      }
      else
      {
    	  fileItemTemp.setKind("file");
      }
      return fileItemTemp;
    }
    catch (JSONException e)
    {
      logger.error(e.getMessage());
      return null;
    }
  }
  
  /**
   * Always logs the status code. For a non-empty body it also logs the "code" and "message" of the
   * "error" object. That object is read as a string and parsed again as JSON. A body that is not
   * JSON only logs the parse message.
   */
  public final void reportError(int code, String responseJson)
  {
    try
    {
      logger.error(new StringBuilder("OneDrive Status : ").append(code).toString());
      if (!responseJson.equals(""))
      {
        JSONObject responseJson2 = new JSONObject(responseJson);
        String errorRootJsonString = optString(responseJson2, "error");
        JSONObject errorRootJson = new JSONObject(errorRootJsonString);
        String errorCode = optString(errorRootJson, "code");
        String errorMessage = optString(errorRootJson, "message");
        logger.error(new StringBuilder("OneDrive Error Code : ").append(errorCode).toString());
        logger.error(new StringBuilder("OneDrive Error Message : ").append(errorMessage).toString());
      }
    }
    catch (JSONException e)
    {
      logger.error(e.getMessage());
    }
  }
  
  /**
   * No thumbnail URL is built for these items; always returns null.
   */
  @Override
  protected final String buildThumbnailUrl(AuthToken tokenInfo, FileItem2 fileItem)
  {
    return null;
  }
  
  /**
   * Removes the colon from a "+hh:mm" offset so the Z pattern can parse it.
   * "2013-05-01T10:20:30+00:00" has its last colon at length minus 3, so the parts are "…30+00"
   * and "00", which join to "…30+0000". "2013-05-01T10:20:30+0000" has its last colon before the
   * seconds, so the parts "…10:20:" and "30+0000" rebuild the input unchanged.
   */
  private static String parseDate(String dateStr)
  {
    DateFormat df_in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    Date date = null;
    String dateStrTemp1 = dateStr.substring(0, dateStr.lastIndexOf(":") + (dateStr.lastIndexOf(":") == dateStr.length() - 3 ? 0 : 1));
    String dateStrTemp2 = dateStr.substring(dateStr.lastIndexOf(":") + 1);
    String req_call_time = dateStrTemp1 + dateStrTemp2;
    try
    {
      date = df_in.parse(req_call_time);
    }
    catch (ParseException e)
    {
      logger.error(e.getMessage());
    }
    // The parsed Date is formatted in the default time zone without an offset.
    // DateFormatter.toMillis then turns that text into milliseconds, returned as a decimal string.
    SimpleDateFormat sdf_out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String formatDate = sdf_out.format(date);
    return String.valueOf(DateFormatter.toMillis(formatDate));
  }
}
