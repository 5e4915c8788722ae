/*
 * Connects the sync layer to Box through one shared instance whose constructor fixes the four
 * category folder paths under the "/Media Share" link folder. loadStorageInfo reads and caches the
 * account's login and space. getFolder makes sure the link folder and every category folder exist
 * before it hands out the link folder. syncFolder lists a folder and then either walks its
 * subfolders or collects the files of one category. Transfers, thumbnails and deletion go through
 * BoxCloudClient, and transfer instructions use the token stored for the group under "box".
 */
package pcloud.box.service;

import java.io.InputStream;
import java.util.Map;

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
import pcloud.transfer.TransferRequest;

/**
 * Box storage: account, link folder with its category folders, file listing, thumbnails,
 * upload/download instructions and deletion, through BoxCloudClient.
 */
public class BoxNet extends CloudProvider {
	private static final Logger logger = LoggerFactory.getLogger(BoxNet.class);

	private static final BoxNet instance = new BoxNet();

	private static final String ROOT_PATH = "/" + BoxResponseParser.LINK_FOLDER_NAME;

	/**
	 * One cached value for the whole instance, whatever group or token later calls pass; it is
	 * replaced only when it is null or when refresh is true.
	 */
	private UserInfo userInfo;

	private BoxNet() {
		photosFolderName = ROOT_PATH + "/Photos";
		musicFolderName = ROOT_PATH + "/Music";
		videosFolderName = ROOT_PATH + "/Videos";
		documentsFolderName = ROOT_PATH + "/Documents";
	}

	public static BoxNet getInstance() {
		return instance;
	}

	@Override
	public final AuthInfo loadStorageInfo(String groupId, AuthToken tokenInfo, boolean refresh) {
		logger.info("+ Box.loadStorageInfo()");
		if (tokenInfo == null || !tokenInfo.hasAccessToken()) {
			return null;
		}
		if (userInfo == null || refresh) {
			userInfo = BoxCloudClient.getInstance().getUserInfo(tokenInfo.getAccessToken());
		}
		// An answer without space amount or space used yields null; otherwise the storage key is
		// built from the login.
		if (userInfo == null || userInfo.getSpaceAmount() == null || userInfo.getSpaceUsed() == null) {
			logger.info("Box user info is null");
			return null;
		}
		return AuthInfo.create(buildKey(userInfo.getLogin()), userInfo.getSpaceAmount(), userInfo.getSpaceUsed());
	}

	@Override
	protected final BaseItem getFolder(AuthToken tokenInfo, String mediaType) {
		logger.info("+ Box.getFolder()");
		BoxCloudClient client = BoxCloudClient.getInstance();
		FileItem2 folder = client.loadFolder(tokenInfo.getAccessToken(), mediaType);
		// For a category the client's result is returned as is, null included; the checks below
		// apply only to the link folder.
		if (mediaType != null) {
			return folder;
		}
		if (folder == null) {
			return null;
		}
		// No id means the link folder is missing: it is created under the Box root, id "0", and
		// this call still returns null, so only a later call hands the folder out.
		if (folder.getId() == null || folder.getId().isEmpty()) {
			FileItem2 boxRoot = new FileItem2();
			boxRoot.setId("0");
			logger.info("create link folder");
			client.createDirectory(tokenInfo, boxRoot, BoxResponseParser.LINK_FOLDER_NAME);
			return null;
		}
		setRootFolder(folder);

		// every category folder must exist below the link folder; missing ones are created
		Map categoryIds = folder.getProperties();
		boolean allExist = true;
		for (String category : CloudStorageSyncManager.categoryNames) {
			if (!categoryIds.containsKey(category)) {
				allExist = false;
				logger.info("folder must create : " + category);
				client.createDirectory(tokenInfo, folder, category);
			}
		}
		return allExist ? folder : null;
	}

	@Override
	protected final boolean syncFolder(AuthToken tokenInfo, BaseItem parentFolder, String mediaType, FileListing listing) {
		logger.info("+ Box.syncFolder()");
		BoxCloudClient client = BoxCloudClient.getInstance();
		FileList folders = client.listAllFiles(tokenInfo, (FileItem2) parentFolder);
		if (folders == null) {
			return false;
		}
		// Without a media type the walk goes through the subfolders, starting from parent id "0";
		// with one, files are collected under the matching category name.
		if (mediaType == null) {
			return syncFolders(tokenInfo, folders, listing, "0", client);
		}
		return client.collectFiles(tokenInfo, folders, listing,
				CloudStorageSyncManager.toCategoryName(mediaType), isUseFullPaths());
	}

	@Override
	protected final TypedMap buildFileData(String peerId, BaseItem item) {
		FileItem2 fileItem = (FileItem2) item;
		return createFileRecord(peerId, fileItem, CloudProvider.base64UrlEncode(fileItem.getFolderPath()));
	}

	@Override
	public final boolean downloadThumbnail(String groupId, String peerId, String thumbnailUri, AuthToken authToken,
			String mediaType, String fileId) {
		logger.info("+ Box.downloadThumbnail()");
		// A missing thumbnail URI or token fails early; otherwise the stream opened with the
		// access token is handed to resizeImage.
		if (thumbnailUri == null || thumbnailUri.isEmpty() || authToken == null) {
			return false;
		}
		InputStream in = BoxCloudClient.getInstance().openFileStream(thumbnailUri, authToken.getAccessToken());
		return resizeImage(peerId, fileId, in);
	}

	@Override
	public final String getUploadXml(String groupId, TransferRequest request) {
		AuthToken tokenInfo = CloudStorageSyncManager.getInstance().getTokenInfo(groupId, "box", getCachedPeerId2(groupId));
		return BoxCloudClient.getInstance().buildUploadXml(request, tokenInfo);
	}

	@Override
	public final String getDownloadXml(String groupId, TransferRequest request) {
		AuthToken tokenInfo = CloudStorageSyncManager.getInstance().getTokenInfo(groupId, "box", getCachedPeerId2(groupId));
		return BoxCloudClient.getInstance().buildDownloadXml(request, tokenInfo);
	}

	@Override
	public final boolean deleteFile(String groupId, AuthToken tokenInfo, String peerId, String hash) {
		// The record is looked up by peer and hash, and its "Hash" field is what is passed to the
		// Box delete call; with no record the method returns false without contacting Box.
		TypedMap media = MediaDao.getInstance(groupId).getAvailableMedia(peerId, hash);
		if (media == null) {
			return false;
		}
		return BoxCloudClient.getInstance().deleteFile(tokenInfo.getAccessToken(), media.getString("Hash"));
	}
}
