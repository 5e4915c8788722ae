/*
 * Drives an NDrive account through NDriveRequest: it reports disk space, makes sure the link
 * folder and its category folders exist, lists their files for sync, fetches thumbnails, builds
 * transfer instructions and deletes files. The user record lives in the static
 * CacheManager.userInfo. loadStorageInfo can refresh that record, and the other methods reuse it
 * through userInfo.
 */
package pcloud.core.sync.ndrive;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;
import pcloud.ndrive.request.CacheManager;
import pcloud.ndrive.request.DiskSpaceInfo;
import pcloud.ndrive.request.NDriveDownloadXml;
import pcloud.ndrive.request.NDriveRequest;
import pcloud.ndrive.request.UploadXmlBuilder;
import pcloud.ndrive.request.UserInfo;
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
 * NDrive storage: registered user and disk space, the link folder with its category folders,
 * file listing, thumbnails, upload/download instructions and deletion, through NDriveRequest.
 */
public class NdriveCloud extends CloudProvider {
	private static final Logger log = LoggerFactory.getLogger(NdriveCloud.class);

	private static final NdriveCloud instance = new NdriveCloud();

	private static final String ROOT_PATH = "/Acme Share";

	/**
	 * Sets the inherited category folder names one level below ROOT_PATH, for example "/Acme
	 * Share/Music".
	 */
	private NdriveCloud() {
		photosFolderName = ROOT_PATH + "/Photos";
		musicFolderName = ROOT_PATH + "/Music";
		videosFolderName = ROOT_PATH + "/Videos";
		documentsFolderName = ROOT_PATH + "/Documents";
	}

	public static NdriveCloud getInstance() {
		return instance;
	}

	@Override
	public final AuthInfo loadStorageInfo(String groupId, AuthToken tokenInfo, boolean refresh) {
		log.info("+ NDrive.loadStorageInfo()");
		// Without an access token no request is made and no storage info is returned.
		if (tokenInfo == null || !tokenInfo.hasAccessToken()) {
			return null;
		}
		NDriveRequest request = NDriveRequest.getInstance();
		// The cached user is reused unless refresh is set; a failed fetch leaves null in the
		// cache, so the next call tries again.
		if (CacheManager.userInfo == null || refresh) {
			CacheManager.userInfo = request.requestUserInfo(tokenInfo);
		}
		UserInfo userInfo = CacheManager.userInfo;
		if (userInfo == null || userInfo.getUserId() == null || userInfo.getUserId().isEmpty()) {
			log.info("NDrive user info is null");
			return null;
		}
		DiskSpaceInfo disk = request.requestDiskSpace(tokenInfo, userInfo);
		if (disk == null) {
			return null;
		}
		// The account key is built from the user id, and the total and used space come from the
		// disk request.
		return AuthInfo.create(buildKey(userInfo.getUserId()), disk.getTotalSpace(), disk.getUsedSpace());
	}

	@Override
	protected final BaseItem getFolder(AuthToken tokenInfo, String mediaType) {
		log.info("+ NDrive.getFolder()");
		NDriveRequest request = NDriveRequest.getInstance();
		UserInfo userInfo = userInfo(tokenInfo);
		if (userInfo == null) {
			return null;
		}
		FileItem2 folder = new FileItem2();
		// A category request returns that category's path at once, without checking that the
		// folder exists.
		if (mediaType != null) {
			folder.setFilePath(ROOT_PATH + "/" + CloudStorageSyncManager.toCategoryName(mediaType) + "/");
			return folder;
		}
		FileList list = request.requestList(tokenInfo, userInfo, ROOT_PATH + "/", "0");
		// No listing means the link folder is missing, so it is created and null is returned; the
		// caller gets a folder only on a later call.
		if (list == null) {
			log.info("create link folder");
			request.requestMakeDirectory(tokenInfo, userInfo, ROOT_PATH + "/");
			return null;
		}
		// every category folder must exist below the link folder; missing ones are created
		boolean allExist = true;
		for (String category : CloudStorageSyncManager.categoryNames) {
			boolean exists = false;
			for (FileItem2 item : list.getItems()) {
				if (item.isFolder() && (ROOT_PATH + "/" + category).equals(item.getFolderPath())) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				allExist = false;
				log.info("folder must create : " + category);
				request.requestMakeDirectory(tokenInfo, userInfo, ROOT_PATH + "/" + category + "/");
			}
		}
		// If any category folder had to be made, null is returned this round; for example, a
		// missing Music folder is created as "/Acme Share/Music/" and the next call returns the
		// root.
		if (!allExist) {
			return null;
		}
		// FilePath keeps the trailing slash and FolderPath drops it, which is the form the
		// category items are compared against.
		folder.setFilePath(ROOT_PATH + "/");
		folder.setFolderPath(ROOT_PATH);
		return folder;
	}

	@Override
	protected final boolean syncFolder(AuthToken tokenInfo, BaseItem parentFolder, String mediaType, FileListing listing) {
		log.info("+ NDrive.syncFolder()");
		NDriveRequest request = NDriveRequest.getInstance();
		FileList folders = request.listAllFiles(tokenInfo, (FileItem2) parentFolder);
		if (folders == null) {
			return false;
		}
		// With no media type, every folder is synced starting from "0"; otherwise only the files
		// in that category's folder are collected.
		if (mediaType == null) {
			return syncFolders(tokenInfo, folders, listing, "0", request);
		}
		return request.collectFiles(tokenInfo, folders, listing, CloudStorageSyncManager.toCategoryName(mediaType),
				isUseFullPaths());
	}

	@Override
	protected final TypedMap buildFileData(String peerId, BaseItem item) {
		FileItem2 fileItem = (FileItem2) item;
		// The folder path goes into the file record base64url-encoded.
		return createFileRecord(peerId, fileItem, CloudProvider.base64UrlEncode(fileItem.getFolderPath()));
	}

	@Override
	public final boolean downloadThumbnail(String groupId, String peerId, String thumbnailUri, AuthToken authToken,
			String mediaType, String fileId) {
		log.info("+ NDrive.downloadThumbnail()");
		// A null or empty URI fails without a request; otherwise the thumbnail stream goes
		// straight to resizeImage.
		if (thumbnailUri == null || thumbnailUri.isEmpty()) {
			return false;
		}
		InputStream in = NDriveRequest.getInstance().requestThumbnail(thumbnailUri, authToken);
		return resizeImage(peerId, fileId, in);
	}

	@Override
	public final String getUploadXml(String groupId, TransferRequest request) {
		// The token is looked up by group under the "ndrive" provider name, together with the
		// group's cached peer id.
		AuthToken tokenInfo = CloudStorageSyncManager.getInstance().getTokenInfo(groupId, "ndrive", getCachedPeerId2(groupId));
		return UploadXmlBuilder.buildUploadXml(request, tokenInfo, userInfo(tokenInfo));
	}

	@Override
	public final String getDownloadXml(String groupId, TransferRequest request) {
		AuthToken tokenInfo = CloudStorageSyncManager.getInstance().getTokenInfo(groupId, "ndrive", getCachedPeerId2(groupId));
		return NDriveDownloadXml.buildDownloadXml(request, tokenInfo, userInfo(tokenInfo));
	}

	@Override
	public final boolean deleteFile(String groupId, AuthToken tokenInfo, String peerId, String hash) {
		TypedMap media = MediaDao.getInstance(groupId).getAvailableMedia(peerId, hash);
		// Deletion needs the media row for this peer and hash, because the remote path is taken
		// from its FilePath.
		if (media == null) {
			return false;
		}
		return NDriveRequest.getInstance().requestDelete(tokenInfo, userInfo(tokenInfo), media.getString("FilePath"));
	}

	/**
	 * Fetches the user only when none is cached and a token is given; otherwise it returns the
	 * cached user, which may be null.
	 */
	private static UserInfo userInfo(AuthToken tokenInfo) {
		if (CacheManager.userInfo == null && tokenInfo != null) {
			CacheManager.userInfo = NDriveRequest.getInstance().requestUserInfo(tokenInfo);
		}
		return CacheManager.userInfo;
	}
}
