/*
 * Adapts the disk service to the CloudProvider contract as a singleton created in a static
 * initializer, with the four category folders set under the media root. Account and quota details
 * come from VdiskApi.getUserInfo. getFolder either makes sure each category folder exists under
 * the root, or resolves one category folder's id. syncFolder then lists that folder page by page
 * and passes each page to the shared sync routines. The remaining methods turn items into file
 * records, fetch and resize thumbnails, build transfer XML from the group's stored token, and
 * delete files by the service id kept in the media table.
 */
package pcloud.vdisk.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;
import pcloud.sync.AuthInfo;
import pcloud.sync.AuthToken;
import pcloud.sync.BaseItem;
import pcloud.sync.CloudProvider;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.FileListing;
import pcloud.sync.GatewayException;
import pcloud.transfer.TransferRequest;

public class VdiskCloudService extends CloudProvider
{
  private final static Logger logger = LoggerFactory.getLogger(VdiskCloudService.class);
  private static VdiskCloudService instance;
  private static UserInfo cachedUserInfo = null;
  
  /**
   * Private, so the static block below creates the only instance. The four folder fields are
   * inherited from CloudProvider.
   */
  private VdiskCloudService()
  {
    photosFolderName = "/Media Hub/Photos";
    musicFolderName = "/Media Hub/Music";
    videosFolderName = "/Media Hub/Videos";
    documentsFolderName = "/Media Hub/Documents";
  }
  
  /**
   * The static initializer runs when the class is initialized, before any static method call, so
   * this returns the same non-null object every time.
   */
  public static VdiskCloudService getInstance()
  {
    return instance;
  }
  
  static
  {
	  instance = new VdiskCloudService();
    
  }
  
  @Override
  public final AuthInfo loadStorageInfo(String deviceId, AuthToken tokenInfo, boolean refresh)
  {
    logger.info("Vdisk getUserInfoFromCloudServer()");
    logger.info(new StringBuilder("groupId : ").append(deviceId).toString());
    // The access token and token secret are logged only as "<hidden>", or as null when absent.
    logger.info(new StringBuilder("tokenInfo.getAccessToken() : ").append(tokenInfo.getAccessToken() != null ? "<hidden>" : null).toString());
    logger.info(new StringBuilder("tokenInfo.getAccountID() : ").append(tokenInfo.getAccountId()).toString());
    logger.info(new StringBuilder("tokenInfo.getExpireTime() : ").append(tokenInfo.getExpireTime()).toString());
    logger.info(new StringBuilder("tokenInfo.getLastLoginTime() : ").append(tokenInfo.getLastLoginTime()).toString());
    logger.info(new StringBuilder("tokenInfo.getTokenSecret() : ").append(tokenInfo.getTokenSecret() != null ? "<hidden>" : null).toString());
    // Returns null when no user info comes back or its uid is null or empty. Otherwise the account
    // key is buildKey(uid), paired with the quota and consumed strings as given.
    UserInfo userInfo = VdiskApi.getInstance().getUserInfo(tokenInfo);
    if (userInfo != null)
    {
      String uid = userInfo.getUserId();
      if(uid == null || uid.isEmpty()){
    	  logger.info("userId is null");
    	  return null;	  
      }
      String userID = buildKey(uid);
      logger.info(new StringBuilder("diskSpace.getQuota() : ").append(userInfo.getQuota()).toString());
      logger.info(new StringBuilder("diskSpace.getConsumed() : ").append(userInfo.getConsumed()).toString());
      return AuthInfo.create(userID, userInfo.getQuota(), userInfo.getConsumed());
    }
    return null;
  }
  
  @Override
  protected final BaseItem getFolder(AuthToken tokenInfo,String mediaType)
  {
    logger.info("Vdisk loadRootFolderInfo()");
    FileItem2 folder = null;
    if (mediaType  == null){
    	String rootFolderPath = "/Media Hub";
        // Only page "1" of the root is consulted, so a category folder listed on a later page is
        // not counted as present.
        FileList mediaFolderList = VdiskApi.getInstance().getDirectory(tokenInfo, rootFolderPath,"1");
        if (mediaFolderList != null)
        {
        	String tempFolderName = "";
	        String[] arrayOfString1;
	        int j = (arrayOfString1 = CloudStorageSyncManager.categoryNames).length;
	        for (int i = 0; i < j; i++)
	        {
	          String mediaFolderName = arrayOfString1[i];
	          boolean folderAlreadyExist = false;
	          // The listing's parent id is the root's own id, which becomes the parent of any
	          // folder created below.
	          String parentsId = mediaFolderList.getParentId();
	          for (FileItem2 folderItem : (List<FileItem2>) mediaFolderList.getItems()) {
	            if (folderItem.isFolder())
	            {
	              // Matching uses the last path segment exactly; for example, ".../Photos" matches
	              // the category "Photos".
	              tempFolderName = VdiskApi.lastPathSegment(folderItem.getFolderPath());
	              if (mediaFolderName.equals(tempFolderName))
	              {
	                logger.info(new StringBuilder("mediaFolderName : ").append(mediaFolderName).toString());
	                logger.info(new StringBuilder("tempFolderName : ").append(tempFolderName).toString());
	                folderAlreadyExist = true;
	                break;
	              }
	            }            
	          }
	          if (folderAlreadyExist)
	          {
	        	  folderAlreadyExist = false;
	          }
	          else
	          {
	            logger.info(new StringBuilder("folder must create : ").append(mediaFolderName).toString());
	            VdiskApi.getInstance().createFolder(tokenInfo, mediaFolderName, parentsId);
	          }
	        }
	        folder = new FileItem2();
	        folder.setFilePath(rootFolderPath);
	        folder.setFolderId(mediaFolderList.getParentId());        
        }
        else
        {
          VdiskApi.getInstance().createFolder(tokenInfo,"Media Hub", "0");
        }
    }  else {
    	
    	   String categoryName = CloudStorageSyncManager.getInstance().toCategoryName(mediaType);
           String cloudFolderPath = "/Media Hub/" + categoryName;
           FileList directoryList = VdiskApi.getInstance().getDirectory(tokenInfo, cloudFolderPath,"1");
           	folder = new FileItem2();
          	folder.setFilePath(cloudFolderPath);
          	if (directoryList != null){
          		folder.setFolderId(directoryList.getParentId());
          	}
    }
    return folder;
  }
  
  @Override
  protected final boolean syncFolder(AuthToken tokenInfo,BaseItem externalId, String mediaType, FileListing fileListing)
  {
    logger.info("+ vdisk.loadContentsFromCloudServer()");
    FileItem2 folder = (FileItem2) externalId;
    String searchFolderPath = folder.getFilePath();
    logger.info(new StringBuilder("searchFolderPath : ").append(searchFolderPath).toString());
    int pageNum = 1;
    boolean res = false;
    int totalPages = VdiskApi.getInstance().getTotalPages(tokenInfo, folder);
    do{
    	FileList list = VdiskApi.getInstance().getDirectory(tokenInfo,  searchFolderPath,String.valueOf(pageNum));
    	
    	 if (list != null)
         {
           // A null mediaType walks subfolders through syncFolders. Otherwise collectFiles gathers
           // the page's files for the named category, using full paths when isUseFullPaths is set.
           if (mediaType == null)
           {
             res = syncFolders(tokenInfo,list, fileListing,String.valueOf(pageNum),VdiskApi.getInstance());
           }
           else
           {
        	 String categoryName = CloudStorageSyncManager.getInstance().toCategoryName(mediaType);
             logger.info(new StringBuilder("#################### Vdisk [").append(categoryName).append("] SYNC START ####################").toString());
             res = VdiskApi.getInstance().collectFiles(tokenInfo,list, fileListing, categoryName,isUseFullPaths());
           }
         }
    	 pageNum++;
    }while(pageNum <= totalPages);
   
    return res;
  }
  
  @Override
  protected final TypedMap buildFileData(String deviceId, BaseItem externalId)
  {
    logger.info("Vdisk makeMediaVO()");
    FileItem2 fileItem = (FileItem2) externalId;
    logger.info(new StringBuilder("MVO PeerId : ").append(deviceId).toString());
    TypedMap cVO = new TypedMap();
    // The record comes entirely from createFileRecord, with the item's folder id as its parent.
    cVO = createFileRecord(deviceId,fileItem,fileItem.getFolderId());
    return cVO;
  }
  
  @Override
  public final boolean downloadThumbnail(String groupId, String peerId, String thumbnailUri, AuthToken tokenInfo, String mediaType, String hash)
  {
    InputStream in = null;    
    boolean flag = false;
    try
    {
    if ((mediaType != null) && (mediaType.length() > 0))
    {
    	    try
	    {
    	    	   	    
      in = VdiskApi.getInstance().fetchThumbnail(thumbnailUri);
      if (in != null)
      {
        flag = resizeThumbnail(in, 256, 256, peerId,hash);
      }                  
    }
    catch (Exception e)
    {
      VdiskCloudService.logger.error(e.getMessage());
      if ((e instanceof GatewayException))
      {
        throw ((GatewayException) e);
      }
    }
    finally
    {
      try
      {
        if (in != null)
        {
          in.close();
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    }
    return flag;
    }
	catch(Exception e){
		// the gateway failure is passed on to the caller without being declared
		throw sneakyThrow(e);
    }
    
  }
  
  @Override
  public final String getUploadXml(String groupId, TransferRequest transferRequest)
  {
    // The token is looked up by group, the "vdisk" key and the peer id cached for that group.
    AuthToken tokenInfo = CloudStorageSyncManager.getInstance().getTokenInfo(groupId, "vdisk", getCachedPeerId2(groupId));
    return UploadXml.buildUploadXml(transferRequest, tokenInfo);
  }
  
  @Override
  public final String getDownloadXml(String groupId, TransferRequest transferRequest)
  {
    AuthToken tokenInfo = CloudStorageSyncManager.getInstance().getTokenInfo(groupId, "vdisk", getCachedPeerId2(groupId));
    return DownloadXml.buildDownloadXml(transferRequest, tokenInfo);
  }  
  
  @Override
  public final boolean deleteFile(String groupId, AuthToken tokenInfo, String peerId, String hash)
  {
    MediaDao mediaDao = MediaDao.getInstance(groupId);
    TypedMap cVO = mediaDao.getAvailableMedia(peerId, hash);
    // The "Hash" column of the stored media record holds the service's file id, which the delete
    // call needs.
    String fileId = cVO.getString("Hash");
    return VdiskApi.getInstance().deleteFile(tokenInfo, fileId);
    
  }

  /**
   * Because the cast to T is erased, the original throwable is rethrown unchanged even when it is
   * checked. The RuntimeException return type lets callers write "throw sneakyThrow(e)", although
   * the method never returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
