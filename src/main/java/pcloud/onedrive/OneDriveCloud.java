/*
 * Connects the sync framework to OneDrive. It reads the account email and storage quota, finds a
 * fixed-name root folder and one subfolder per media category, pages through folder listings, and
 * turns listed items into media records. getFolder with a null type must run first, because it
 * fills the static category-to-folder map that getFolder with a type and syncFolder both read. The
 * root folder is stored through setRootFolder and read back by createMediaFolders and syncFolder.
 * Requests go through the OneDriveRequest singleton, and deleteFile relies on buildFileData having
 * stored the OneDrive item id under the Hash key.
 */
package pcloud.onedrive;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.media.MediaTypes;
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
import pcloud.transfer.TransferRequest;

public class OneDriveCloud extends CloudProvider {

    private static final Logger LOG = LoggerFactory.getLogger(OneDriveCloud.class);
    /**
     * Eagerly created shared instance that getInstance returns.
     */
    private static OneDriveCloud instance = new OneDriveCloud();
    /**
     * Cached account info, reused by loadStorageInfo until it is null or a resync is requested.
     */
    private UserInfo userInfo;
    /**
     * Static, so the most recent quota read is shared by every instance.
     */
    private static StorageCapacity capacity;

    static {
        Boolean.valueOf(false);
    }
    /**
     * Sets the inherited per-category folder paths, all under the same root folder name that
     * getFolder searches for.
     */
    public OneDriveCloud() {
        photosFolderName = "/Samsung Link/Photos";
        musicFolderName = "/Samsung Link/Music";
        videosFolderName = "/Samsung Link/Videos";
        documentsFolderName = "/Samsung Link/Documents";
    }

    public static OneDriveCloud getInstance() {
        return instance;
    }

    /**
     * Returns null when the token is missing, the user lookup fails, the email is empty or the
     * quota request fails. Otherwise it builds AuthInfo from a peer id derived from the email,
     * plus total and used capacity as decimal strings.
     */
    @Override
    public final AuthInfo loadStorageInfo(final String userId, final AuthToken tokenInfo, boolean resync) {

        if (tokenInfo == null) {
            LOG.info("OneDrive AccessToken is null");
            return null;
        }
        LOG.info("+ OneDrive.getUserInfoFromCloudServer()");


        // Only contacts the server on first use or when resync is true, so otherwise the email
        // read earlier on this instance is reused.
        if (userInfo == null || resync) {
            userInfo = OneDriveRequest.getInstance().requestUserName(tokenInfo.getAccessToken());
        }

        if (userInfo == null) {
            LOG.info("OneDriveId userinfo is null");
            return null;
        }

        LOG.info("+ OneDrive.getUserInfoFromCloudServer() -> userInfo : " + userInfo.getEmail());

        String email = userInfo.getEmail();
        if (email != null && email.length() > 0) {
            /**
             * OneDriveEmail로 부터 Peer_ID 생성.
             */
            final String peerId = buildKey(email);

            capacity = OneDriveRequest.getInstance().requestUserInfo(tokenInfo.getAccessToken());

            if (capacity == null)
                return null;

            LOG.debug("peerId: " + peerId);
            LOG.debug("limitCapacity: " + capacity.getLimit());
            LOG.debug("availableCapacity: " + capacity.getAvailable());

            String limitCapacity = capacity.getLimit();
            // Used space is limit minus available: limit "1000" and available "400" give "600".
            // Both must parse as long, or parseLong throws NumberFormatException.
            String curUsedCapacity = "" + (Long.parseLong(limitCapacity) - Long.parseLong(capacity.getAvailable()));

            LOG.debug("curUsedCapacity: " + curUsedCapacity);
            return AuthInfo.create(peerId, limitCapacity, curUsedCapacity);
        }
        LOG.info("OneDriveEmail is null");
        return null;
    }

    /**
     * Maps a category name to a FileItem2 copy, holding only id and path, of that category's
     * folder; filled by createMediaFolders and shared statically.
     */
    private static Map mediaFolders = new HashMap();


    /**
     * With a null type, lists the drive top level, finds the root folder by name, records it, then
     * resolves the category subfolders; it returns the root only when every category folder
     * already exists. With a type, returns the cached folder for that type's category, or null if
     * none was recorded.
     */
    @Override
    protected final BaseItem getFolder(AuthToken tokenInfo, String mediaMimeType) {
        LOG.info("+ OneDrive.loadRootFolderInfo()");
        FileItem2 rootFolder = null;

        if (mediaMimeType == null) {
            FileItem2 folderInfo = new FileItem2();
            // This id names the drive's top level here for listing, and again below as the parent
            // when the root folder is created.
            folderInfo.setId("me/skydrive");
            FileList fileList = OneDriveRequest.getInstance().listAllFiles(tokenInfo, folderInfo);

            if (fileList == null) {
                LOG.error("Cannot access OneDrive");

                return null;
            }
            Iterable<FileItem2> files = fileList.getItems();

            for (FileItem2 folder : files) {

                LOG.debug("folder name:" + folder.getFolderPath());
                if (folder.isFolder() && "Samsung Link".equals(folder.getFolderName())) {

                    // The fresh item keeps only the id and path, dropping the listing's other
                    // fields.
                    FileItem2 tmp = new FileItem2();
                    tmp.setId(folder.getId());
                    tmp.setFolderPath(folder.getFolderPath());

                    rootFolder = tmp;
                    setRootFolder(tmp);

                    break;
                }
            }

            if (rootFolder != null) {
                // setting media folders
                FileList fileList2 =
                        OneDriveRequest.getInstance().listAllFiles(tokenInfo, rootFolder);

                if (fileList2 != null) {
                    // Null when any category folder had to be requested, so callers only receive a
                    // root whose subfolders are all present.
                    return createMediaFolders(fileList2, tokenInfo) ? rootFolder : null;
                } else
                    return null;
            } else {
                LOG.info("Cannot found Samsung link folder");
                LOG.info("create root folder..");
                // When the root is missing, its creation is requested and this call still returns
                // null, so no media folders are set up on this pass.
                OneDriveRequest.getInstance().requestFolderCreation("me/skydrive", "Samsung Link", tokenInfo.getAccessToken());
                return null;
            }
        } else {
            if (mediaFolders != null) {
                return (FileItem2)mediaFolders.get(CloudStorageSyncManager.getInstance().toCategoryName(mediaMimeType));
            } else {
                return null;
            }
        }
    }

    /**
     * For each category name, scans the root's listing for a folder with exactly that name. A
     * match goes into mediaFolders and folderIds; a miss sends a creation request under the root
     * and makes the result false. Returns false at once if no root folder is set.
     */
    private boolean createMediaFolders(FileList folderList, AuthToken tokenInfo) {
        boolean allFoldersFound = true;
        if (mediaFolders != null)
            mediaFolders.clear();
        // True until a match is found for the current category, and reset to true after each
        // match, so every category is judged on its own.
        boolean isCreateNewFolder = true;
        // category name -> folder id, kept on the root folder
        HashMap folderIds = new HashMap();
        for (String categoryId : CloudStorageSyncManager.categoryNames) {
            Iterable<FileItem2> files = folderList.getItems();

            for (FileItem2 fi : files) {
                FileItem2 folder = fi;



                if (folder.isFolder() && categoryId.equals(folder.getFolderName())) {
                    LOG.info("mediaFolderName : " + categoryId);

                    FileItem2 mediaFolderInfo = new FileItem2();
                    mediaFolderInfo.setId(folder.getId());
                    mediaFolderInfo.setFolderPath(folder.getFolderPath());

                    mediaFolders.put(categoryId, mediaFolderInfo);
                    folderIds.put(categoryId,folder.getId());
                    isCreateNewFolder = false;
                    break;
                }
            }

            FileItem2 rootFolderInfo = (FileItem2) getRootFolder();
            if (rootFolderInfo == null) {
                LOG.error("rootFolderInfo is null");
                return false;
            }
            // The root folder gets the category-to-id map built so far; this is set again on each
            // pass of the loop.
            rootFolderInfo.setProperties(folderIds);

            if (isCreateNewFolder) {
                allFoldersFound = false;
                if (rootFolderInfo != null) {
                    OneDriveRequest.getInstance().requestFolderCreation(getRootFolder().getId(), categoryId, tokenInfo.getAccessToken());
                    LOG.info("folder must create");
                }
            } else {
                isCreateNewFolder = true;
            }
        }

        return allFoldersFound;
    }

    /**
     * Splits the name into base and extension, then picks the media type, MIME type and
     * type-specific fields by the item's subclass. Returns a TypedMap with a fixed key set. Plain
     * files are kept only when their extension is a document type; otherwise the result is null.
     */
    @Override
    protected final TypedMap buildFileData(String siteId, BaseItem bfi) {
        LOG.info("+ OneDrive.makeMediaVO()");
        FileItem2 bfis = (FileItem2) bfi;
        String fileName = bfis.getName();
        String fileNameWithoutExtension = null;
        String mediaName =null;
        String extension = null;
        String mediaType = null;
        String mediaMimeType2 = null;

        String recordedDate = null;
        long duration = 0L;
        String thumnailUrl = null;
        String bookmark = null;
        String albumArtist = null;
        String width = null;
        String height = null;
        String checkSum = null;
        String trackPosition = null;
        String version = null;
        String orientation = null;
        String format = null;

        String latitude = null;
        String longitude = null;
        String locationName = null;

        if (fileName != null) {
            // Splits at the last dot: "a.b.mp3" gives "a.b" and "mp3", "readme" has no extension,
            // and ".hidden" gives an empty name and "hidden".
            int idx = fileName.lastIndexOf(".");
            if (idx >= 0) {
                fileNameWithoutExtension = fileName.substring(0, idx);
                extension = fileName.substring(idx+1, fileName.length());
            } else {
                fileNameWithoutExtension = fileName;
            }
        }



        if (bfis instanceof ImageItem) {
            ImageItem iii = (ImageItem) bfis;
            mediaName = fileNameWithoutExtension;
            mediaType = "Image";
            mediaMimeType2 = getMimeType(MediaTypes.IMAGE, extension);
            width = iii.getWidth();
            height = iii.getHeight();
            thumnailUrl = iii.getThumbnailUri();
            recordedDate = iii.getRecordedDate();
        } else if (bfis instanceof VideoItem) {
            VideoItem vii = (VideoItem) bfis;
            mediaName = fileNameWithoutExtension;
            mediaType = "Video";
            mediaMimeType2 = getMimeType(MediaTypes.VIDEO, extension);

            String durationString = vii.getDuration();

            // The duration text is parsed as a decimal and truncated toward zero, so "12.7"
            // becomes 12; null or empty text leaves 0.
            if (durationString != null && !durationString.isEmpty()) {
                BigDecimal bigDeceimal = new BigDecimal(durationString);
                duration = bigDeceimal.longValue();
            }

            width = vii.getWidth();
            height = vii.getHeight();
            thumnailUrl = vii.getThumbnailUri();
        } else if (bfis instanceof AudioItem) {
            AudioItem mii = (AudioItem) bfis;
            mediaName = fileNameWithoutExtension;
            mediaType = "Audio";
            mediaMimeType2 = getMimeType(MediaTypes.AUDIO, extension);
            albumArtist = mii.getPerformer();

            String durationString = mii.getDuration();

            if (durationString != null && !durationString.isEmpty()) {
                BigDecimal bigDeceimal = new BigDecimal(durationString);
                duration = bigDeceimal.longValue();
            }

            // Audio gets an empty thumbnail URL rather than null.
            thumnailUrl = "";
        } else {
            // Plain files without an extension cannot be classified, so they yield no record.
            if (extension == null)
                return null;

            if (isMediaType(MediaTypes.DOCUMENT, extension)) {
                mediaName = fileNameWithoutExtension;
                mediaType = "Document";
                mediaMimeType2 = getMimeType(MediaTypes.DOCUMENT, extension);
            } else
                return null;
        }

        /**
         * create entity and set values
         */

        TypedMap vo = new TypedMap();
        vo.putValue("PeerId", siteId);
        // Hash holds the OneDrive item id; deleteFile reads it back to address the delete request.
        vo.putValue("Hash", bfis.getId());
        vo.putValue("FilePath", bfis.getFilePath());

        vo.putValue("FileName", fileNameWithoutExtension);
        vo.putValue("FileExtension", extension);
        vo.putValue("Version", version);

        vo.putString("MediaType", mediaType);
        vo.putValue("InternetMediaType", mediaMimeType2);
        vo.putValue("Title", mediaName + "." + extension);

        vo.putValue("FileSize", bfis.getSize());
        vo.putValue("FolderId", null);
        vo.putValue("FolderPath", null);
        vo.putValue("FolderName", null);
        vo.putValue("FolderId", null);
        vo.putValue("RecordedDate", recordedDate);

        vo.putValue("FileModifiedDateLocal", bfis.getModifiedDate());
        vo.putValue("FileCreatedDateLocal", bfis.getCreatedDate());

        vo.putValue("Album", null);
        vo.putValue("Duration", duration);
        vo.putValue("Format", format);
        vo.putValue("Width", width);
        vo.putValue("Height", height);
        vo.putValue("Performer", albumArtist);
        vo.putValue("Composer", null);
        vo.putValue("Genre", null);
        vo.putValue("TrackPosition", trackPosition);
        vo.putValue("CheckSum", checkSum);
        vo.putValue("ThumbnailUri", thumnailUrl);
        vo.putValue("Bookmark", bookmark);
        vo.putValue("Orientation", orientation);

        vo.putValue("Latitude", latitude);
        vo.putValue("Longitude", longitude);
        vo.putValue("LocationName", locationName);

        return vo;
    }

    /**
     * Fetches the thumbnail through OneDriveRequest and passes the result to resizeImage, keyed by
     * peer and file id; resizeImage's result is returned.
     */
    @Override
    public final boolean downloadThumbnail(String groupId, String peerId, final String thumbnailUri, AuthToken accessToken,
                                           String mediaType, String fileId) {
        LOG.info(" + OneDrive.makeThumbnail()");

        return resizeImage(peerId, fileId,
                OneDriveRequest.getInstance().requestThumbnail(thumbnailUri,
                        accessToken.getAccessToken(), groupId, peerId, fileId));
    }

    @Override
    public final String getUploadXml(String groupId, TransferRequest restClientRequest) {
        // The token is looked up by group, the "skydrive" provider key and the peer id cached for
        // that group.
        AuthToken accessToken = CloudStorageSyncManager.getInstance().getTokenInfo(groupId, "skydrive", getCachedPeerId2(groupId));
        return OneDriveRequest.getInstance().getUploadXML(restClientRequest, accessToken);
    }

    @Override
    public final String getDownloadXml(String groupId, TransferRequest restClientRequest) {
        AuthToken accessToken = CloudStorageSyncManager.getInstance().getTokenInfo(groupId, "skydrive", getCachedPeerId2(groupId));
        return OneDriveRequest.getInstance().getDownloadXML(restClientRequest, accessToken);
    }

    @Override
    public final boolean deleteFile(String groupId, AuthToken tokenInfo, String peerId, String hash) {
        // Maps the local hash to the stored record and sends that record's Hash value, the
        // OneDrive item id, to the delete request.
        TypedMap vo = MediaDao.getInstance(groupId).getAvailableMedia(peerId, hash);
        String fileId = vo.getString("Hash");
        return OneDriveRequest.getInstance().requestFileDelete(tokenInfo.getAccessToken(), fileId);
    }

    /**
     * Pages through the root folder when the type is null, or else through that type's category
     * folder. Root pages go to the inherited syncFolders; category pages go to collectFiles with
     * the full-path setting. Returns false if the category map is null, and otherwise the flag
     * from the last page handled.
     */
    @Override
    protected final boolean syncFolder(AuthToken tokenInfo, BaseItem parentFolder,
                                                        String mediaMimeType, FileListing listing) {
        LOG.info("+ OneDrive.loadContentsFromCloudServer()");
        FileItem2 targetFolder;
        if (mediaMimeType == null) {
            targetFolder = (FileItem2) getRootFolder();
        } else {
            if (mediaFolders == null) {
                LOG.error("Invalid request. loadRootFolderInfo was failed");

                return false;
            }
            targetFolder = (FileItem2) mediaFolders.get(CloudStorageSyncManager.getInstance().toCategoryName(mediaMimeType));
        }

        int pageCount = 1;
        int startNumber = 0;

        // Pages are fetched by offset: with a page size of 100, page 3 starts at 200.
        int perPage = OneDriveRequest.getInstance().getPageSize();

        boolean success = false;
        FileItem2 param = new FileItem2();
        param.setId(targetFolder.getId());
        param.setFolderPath(targetFolder.getFolderPath());

        int totalPage = OneDriveRequest.getInstance().getTotalPages(tokenInfo, param);

        // A do-while, so the first page is requested even when getTotalPages reports 0.
        do {
            startNumber = (pageCount - 1) * perPage;
            LOG.info("loadContents() startNumber : " + startNumber);

            if (mediaMimeType == null) {
                FileList fileList = OneDriveRequest.getInstance().requestFolderLoading(
                        targetFolder.getId(), tokenInfo.getAccessToken(), startNumber);

                if (fileList != null) {
                    success = syncFolders(tokenInfo, fileList, listing,
                            String.valueOf(startNumber),
                            OneDriveRequest.getInstance());
                }
            } else {
                String mediaInvokeType = CloudStorageSyncManager.getInstance().toCategoryName(mediaMimeType);
                LOG.error("+ OneDrive in mediaType : " + mediaInvokeType + ", out mediaType : " + mediaInvokeType);
                LOG.error("#################### OneDrive [" + mediaInvokeType + "] SYNC START ####################");

                FileList fileList = OneDriveRequest.getInstance().requestFolderLoading(targetFolder.getId(),
                        tokenInfo.getAccessToken(), startNumber);
                if (fileList != null) {
                    success = OneDriveRequest.getInstance().collectFiles(tokenInfo, fileList, listing, mediaInvokeType, isUseFullPaths());
                }
            }
            pageCount++;
        } while (pageCount <= totalPage);

        return success;
    }
}
