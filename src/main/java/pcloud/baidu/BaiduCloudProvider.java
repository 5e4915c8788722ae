/*
 * Connects the shared sync framework to one cloud storage account whose files live under a fixed
 * app root folder, with one subfolder per media category. The single instance answers the
 * framework's hooks: loadStorageInfo reports the account key and quota, getFolder checks or builds
 * the folder layout, syncFolder lists a folder and hands the listing on, and the transfer hooks
 * return XML from the two builder classes. Every remote call goes through the BoxClient singleton.
 * A static cached user record is shared by all calls and groups. loadStorageInfo can refresh it,
 * while the transfer hooks fill it only when it is still empty.
 */
package pcloud.baidu;

import java.io.IOException;
import java.io.InputStream;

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

public class BaiduCloudProvider extends CloudProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaiduCloudProvider.class);
    /**
     * Created when the class loads; the private constructor means getInstance always returns this
     * one object.
     */
    private static BaiduCloudProvider instance = new BaiduCloudProvider();

    /**
     * Shared across every group and token. It stays null until a user-info fetch succeeds, and a
     * failed refresh in loadStorageInfo sets it back to null.
     */
    private static BaiduUserInfo cachedUserInfo = null;

    private BaiduCloudProvider() {
        // Sets the inherited per-category folder paths, all as absolute paths under the app root
        // folder.
        photosFolderName = "/apps/Media Hub/Photos";
        musicFolderName = "/apps/Media Hub/Music";
        videosFolderName = "/apps/Media Hub/Videos";
        documentsFolderName = "/apps/Media Hub/Documents";
    }

    public static BaiduCloudProvider getInstance() {
        return instance;
    }

    /**
     * Returns null when the user record can't be fetched, the disk-space query fails or the user
     * id is empty. Otherwise it returns a key built from the user id together with the quota and
     * used space. The user record comes from the shared cache unless gw is true, but disk space is
     * queried on every call.
     */
    @Override
    public final AuthInfo loadStorageInfo(String peerId2, AuthToken token, boolean gw) {
        LOGGER.info("Baidu getUserInfoFromCloudServer()");
        LOGGER.info("groupId : " + peerId2);
        // The access token and token secret are logged masked; only the non-secret token fields
        // are printed.
        LOGGER.info("tokenInfo.getAccessToken() : ****");
        LOGGER.info("tokenInfo.getAccountID() : " + token.getAccountId());
        LOGGER.info("tokenInfo.getExpireTime() : " + token.getExpireTime());
        LOGGER.info("tokenInfo.getLastLoginTime() : " + token.getLastLoginTime());
        LOGGER.info("tokenInfo.getTokenSecret() : ****");

        // A cached record is reused whichever token first fetched it; passing gw as true forces a
        // fresh fetch with this token.
        if (cachedUserInfo == null || gw == true) {
            cachedUserInfo = BoxClient.getInstance().getUserInfo(token);
        }

        // A failed fetch ends here, before any disk-space request is made.
        if (cachedUserInfo == null) {
            return null;
        }
        DiskSpaceInfo diskSpaceInfo = null;
        diskSpaceInfo = BoxClient.getInstance().getDiskSpace(token);
        if (diskSpaceInfo != null) {

            String accountId = cachedUserInfo.getUserId();

            // Without a user id no key can be built, so the quota just fetched is dropped and null
            // is returned.
            if (accountId == null || accountId.isEmpty()) {
                LOGGER.info("userId is null");
                return null;
            }
            String key = buildKey(accountId);

            LOGGER.info("diskSpace.getQuota() : " + diskSpaceInfo.getQuota());
            LOGGER.info("diskSpace.getRequestId() : " + diskSpaceInfo.getRequestId());
            LOGGER.info("diskSpace.getUsed() : " + diskSpaceInfo.getUsed());

            return AuthInfo.create(key, diskSpaceInfo.getQuota(), diskSpaceInfo.getUsed());
        }
        return null;
    }

    /**
     * With a null label it checks the app root. If the root can't be listed, it creates the root
     * and returns null. If any category subfolder is missing, it creates every missing one and
     * returns null. A root item is returned only on a call where everything already existed, so
     * callers retry until the layout is complete. With a label it makes no remote call and returns
     * an item for the root plus that category's folder name.
     */
    @Override
    protected final BaseItem getFolder(AuthToken token, String label) {
        LOGGER.info("Baidu loadRootFolderInfo()");

        if (label == null) {
            String rootFolder = "/apps/Media Hub";
            // check root folder
            FileList folder = BoxClient.getInstance().listDirectory(token, rootFolder);
            if (folder != null) {
                // every category folder must exist below the root; missing ones are created
                boolean allExist = true;
                boolean exists = false;
                for (String category : CloudStorageSyncManager.categoryNames) {

                    for (BaseItem row : folder.getItems()) {
                        // The cast assumes every listing entry is a FileItem2.
                        FileItem2 item = (FileItem2) row;
                        // Plain files are skipped, so a file that happens to carry a category's
                        // name doesn't count as its folder.
                        if (!item.isFolder()) {
                            continue;
                        }

                        // Only the last path segment is compared, e.g. a folder path ending in
                        // /Music matches the category Music.
                        String title = BoxClient.getInstance()
                                .lastPathSegment(item.getFilePath());
                        if (category.equals(title)) {
                            LOGGER.info("mediaFolderName : " + category);
                            LOGGER.info("tempFolderName : " + title);
                            exists = true;
                            break;
                        }
                    }

                    if (exists) {
                        // The flag is reset so the next category's search starts from false.
                        exists = false;
                        continue;
                    }
                    // The outcome of creating the folder isn't read here; returning null makes the
                    // caller's next call list the root again.
                    allExist = false;
                    BoxClient.getInstance().createDirectory(token,
                            "/apps/Media Hub/" + category);
                    LOGGER.info("folder must create");
                }
                if (!allExist) {
                    return null;
                }
                // Only the path is set on the returned root item.
                FileItem2 item = new FileItem2();
                item.setFilePath(rootFolder);
                return item;
            } else {
                // The categories are created on a later call, once the root can be listed.
                BoxClient.getInstance().createDirectory(token, "/apps/Media Hub");
                return null;
            }
        } else {
            // The label is mapped to its category folder name, and that name is appended to the
            // root path.
            label = CloudStorageSyncManager.getInstance().toCategoryName(label);
            FileItem2 item = new FileItem2();
            item.setFilePath("/apps/Media Hub/" + label);
            return item;
        }
    }

    /**
     * A null mediaType means item is the root: its listing goes to the inherited syncFolders.
     * Otherwise the item's folder is listed and BoxClient.collectFiles gathers its entries for the
     * mapped category into fileListing. The method returns false whenever the listing fails. item
     * must be a FileItem2 that carries a path, like those built by getFolder.
     */
    @Override
    protected final boolean syncFolder(AuthToken tokenInfo, BaseItem item,
            String mediaType, final FileListing fileListing) {

        boolean result = false;
        LOGGER.info("+ baidu.loadContentsFromCloudServer()");

        FileList folders;

        if (mediaType == null) {
            // root
            folders = BoxClient.getInstance().listDirectory(tokenInfo, ((FileItem2) item).getFilePath());
            if (folders != null) {
                result = syncFolders(tokenInfo, folders, fileListing, null, BoxClient.getInstance());
            }
        } else {
            String inMediaType = CloudStorageSyncManager.getInstance().toCategoryName(mediaType);
            // The in and out names are always the same here; both are logged.
            String outMediaType = inMediaType;

            LOGGER.info("+ Baidu in mediaType : " + inMediaType + ", out mediaType : "
                    + outMediaType);
            LOGGER.info("#################### Baidu [" + outMediaType + "] SYNC START ####################");

            folders = BoxClient.getInstance().listDirectory(tokenInfo, ((FileItem2) item).getFilePath());
            if (folders != null) {
                result = BoxClient.getInstance().collectFiles(tokenInfo, folders,
                        fileListing, outMediaType, isUseFullPaths());
            }
        }

        return result;
    }

    /**
     * Delegates to the inherited createFileRecord. The folder id passed to it is the item's folder
     * path encoded with base64UrlEncode, which matches how parseGetList derives item ids from
     * paths.
     */
    @Override
    protected final TypedMap buildFileData(String peerId, BaseItem item) {
        LOGGER.info("Baidu makeMediaVO()");

        FileItem2 fileItem = (FileItem2) item;

        LOGGER.info("MVO PeerId : " + peerId);

        TypedMap htMedia = new TypedMap();
        htMedia = createFileRecord(peerId, fileItem,
                CloudProvider.base64UrlEncode(fileItem.getFolderPath()));

        return htMedia;
    }

    /**
     * Returns false without any request when mediaType is null or empty. Otherwise it fetches the
     * thumbnail stream, resizes it to 256 by 256 and returns whether the resize succeeded. A
     * GatewayException is logged and then rethrown, which compiles without a throws clause only
     * because it is unchecked. Other exceptions are logged and give false.
     */
    @Override
    public final boolean downloadThumbnail(String groupId, String peerId,
            String thumbnailUri, AuthToken tokenInfo, String mediaType, String fileId) {

        LOGGER.info("Baidu makeThumbnail()");
        // Masks the token query value before logging; String.valueOf logs a null URI as null
        // instead of throwing.
        LOGGER.info("thumbnailUrl : " + String.valueOf(thumbnailUri).replaceAll("token=[^&<]*", "token=***"));
        LOGGER.info("mediaType : " + mediaType);

        boolean result = false;
        InputStream stream = null;
        boolean resized = false;

        if (mediaType != null && mediaType.length() > 0) {

            BoxClient client = BoxClient.getInstance();

            try {
                stream = client.fetchThumbnail(thumbnailUri);
                if (stream == null) {
                    // The finally block still runs on this return but finds no stream to close.
                    return false;
                }

                resized = this.resizeThumbnail(stream, 256, 256, peerId, fileId);
                result = resized;
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
                if (e instanceof GatewayException) {
                    GatewayException gatewayError = (GatewayException) e;
                    throw gatewayError;
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }

            }

        }

        return result;
    }

    /**
     * Looks up this group's token under the provider name baidu and returns an empty string when
     * none is stored. The builder can also return null when no upload URL can be formed, and that
     * null is passed straight back.
     */
    @Override
    public final String getUploadXml(String groupId, TransferRequest req) {

        AuthToken tokenInfo = CloudStorageSyncManager.getInstance().getTokenInfo(groupId, "baidu",
                getCachedPeerId2(groupId));
        if (tokenInfo == null) {
            LOGGER.error("buildUploadContentsXML - tokenInfo is null");
            return "";
        }
        LOGGER.error("tokenInfo.getAccessToken() : ****");
        // Only fills the shared user cache if it is empty; the builder doesn't receive the record.
        if (cachedUserInfo == null) {
            cachedUserInfo = BoxClient.getInstance().getUserInfo(tokenInfo);
        }
        return BaiduUploadXmlBuilder.buildUploadXml(req, tokenInfo);
    }

    /**
     * Unlike getUploadXml, a missing token isn't caught here. The builder then writes an empty URI
     * element.
     */
    @Override
    public final String getDownloadXml(String groupId, TransferRequest req) {

        AuthToken tokenInfo = CloudStorageSyncManager.getInstance().getTokenInfo(groupId, "baidu",
                getCachedPeerId2(groupId));
        if (cachedUserInfo == null) {
            cachedUserInfo = BoxClient.getInstance().getUserInfo(tokenInfo);
        }

        return BaiduDownloadXmlBuilder.buildDownloadXml(req, tokenInfo);
    }

    /**
     * Resolves the remote path from the stored media record for this peer and hash, deletes that
     * path, and returns the delete call's result.
     */
    @Override
    public final boolean deleteFile(String groupId, AuthToken tokenInfo, String peerId, String hash) {
        MediaDao dao = MediaDao.getInstance(groupId);
        TypedMap foundMedia = dao.getAvailableMedia(peerId, hash);
        String path = foundMedia.getString("FilePath");

        return BoxClient.getInstance().deleteFile(tokenInfo, path);
    }
}
