/*
 * Connects the generic CloudProvider sync flow to Dropbox. It loads account details, makes sure
 * the category folders exist under the fixed root, lists and syncs folders, turns synced files
 * into media records, and downloads, resizes and saves thumbnails. Network calls go through the
 * DropboxRequest singleton. Each file item carries its base64url-encoded path as id; buildFileData
 * stores it as Hash and deleteFile later sends it back to address the file. Thumbnail download and
 * deletion authenticate with the token's extra value, which loadStorageInfo fills in from the
 * account lookup.
 */
package pcloud.dropbox;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;
import pcloud.transfer.TransferRequest;
import pcloud.sync.AuthInfo;
import pcloud.sync.AuthToken;
import pcloud.sync.BaseItem;
import pcloud.sync.CloudProvider;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.FileListing;
import pcloud.sync.GatewayException;
import pcloud.sync2.MetaExtractorLauncher;

public class DropboxStorage extends CloudProvider {

	private static final Logger logger = LoggerFactory.getLogger(DropboxStorage.class);

	/**
	 * The shared instance is created once in the static block. The constructor is still public, so
	 * other instances can be made.
	 */
	private static DropboxStorage instance;

	/**
	 * Holds the account details from the latest loadStorageInfo call. Each call overwrites it, and
	 * every caller of the shared instance sees the same field.
	 */
	private DropboxUserInfo userInfo;

	static {
		instance = new DropboxStorage();
	}

	/**
	 * Appends the name to the fixed root folder path, so Photos gives the root path followed by
	 * /Photos.
	 */
	private static String base64Encode(String b) {
		return "/Samsung Link/" + b;
	}

	/**
	 * Sets the four inherited category folder fields to full paths under the fixed root.
	 */
	public DropboxStorage() {
		photosFolderName = base64Encode("Photos");
		musicFolderName = base64Encode("Music");
		videosFolderName = base64Encode("Videos");
		documentsFolderName = base64Encode("Documents");

		boolean fullPath = false;
		if (fullPath == true) {
			setUseFullPaths(true);
		}
	}

	public static DropboxStorage getInstance() {
		return instance;
	}

	/**
	 * Looks up the account using the access token and secret, then derives the storage key from
	 * the account email through buildKey. It copies the account token into the token's extra
	 * value, saves the token under that key, and returns the key with both capacities. If the
	 * lookup fails, or the email is null or empty, it returns null and saves nothing.
	 */
	@Override
	public final AuthInfo loadStorageInfo(String storage, AuthToken token, boolean refresh) {
		logger.info("+ DropBox.startUserInfoCommand()");

		userInfo = DropboxRequest.getInstance().requestUserName(token.getAccessToken(), token.getTokenSecret());

		if (userInfo == null) {
			logger.info("DropBoxId userinfo is null");
			return null;
		} else {

			String displayName = userInfo.getEmail();
			String peerId = null;

			if ((displayName != null) && (displayName.length() > 0)) {
				String storageUid = buildKey(displayName);

				logger.info("peerId: " + storageUid);
				logger.info("limitCapacity: " + userInfo.getLimitCapacity());
				logger.info("availableCapacity: " + userInfo.getAvailableCapacity());

				String limitCapacity = userInfo.getLimitCapacity();
				String availableCapacity = userInfo.getAvailableCapacity();

				String accessToken = userInfo.getToken();

				logger.info("curUsedCapacity: " + availableCapacity);

				// downloadThumbnail and deleteFile later pass this extra value to DropboxRequest.
				token.setExtraValue(accessToken);

				peerId = storageUid;

				saveTokenInfo(storage, peerId, token);

				return AuthInfo.create(peerId, limitCapacity, availableCapacity, accessToken);

			} else {
				logger.info("displayName is null");
			}
		}
		return null;
	}

	/**
	 * With no media type, it lists the fixed root and checks that each category name has a folder
	 * whose last path segment matches exactly. Any missing folder is created, but the call still
	 * returns null, so only a later call that finds every folder returns the root item. If the
	 * root cannot be listed, it is created and null is returned. With a media type, it returns the
	 * category folder path directly, with no server call.
	 */
	@Override
	protected final BaseItem getFolder(AuthToken accessToken, String mediaType) {
		logger.info("+ DropBox.loadRootFolderInfo()");
		if (mediaType == null) {
			String rootPath = "/Samsung Link";
			boolean folderX = false;
			FileList flist;
			if ((flist = DropboxRequest.getInstance().listDirectory(accessToken, rootPath)) != null) {
				boolean folderExist = true;

				String[] categories = CloudStorageSyncManager.categoryNames;
				int count = categories.length;
				for (int index = 0; index < count; index++) {
					String mediaFolderName = categories[index];

					for (FileItem2 folderItem : (List<FileItem2>) flist.getItems()) {
						// Reset for each item so that only a match found in this pass counts; the
						// break keeps it true once a match is found.
						folderX = false;
						if (folderItem.isFolder()) {
							DropboxRequest.getInstance();
							String tempFolderName = DropboxRequest.lastPathSegment(folderItem.getFolderPath());

							if (mediaFolderName.equals(tempFolderName)) {
								folderX = true;
								logger.info("mediaFolderName : " + mediaFolderName);
								logger.info("tempFolderName : " + tempFolderName);
								break;
							}

						}
					}

					if (!folderX) {
						folderExist = false;
						DropboxRequest.getInstance().createRootOneFolder(accessToken, "/Samsung Link/" + mediaFolderName);
						logger.info("folder must create");
					}
				}
				if (folderExist) {
					boolean fullPath = false;
					if (fullPath == true) {
						rootPath = "/Samsung Link";
					}

					FileItem2 bi = new FileItem2();
					bi.setFolderPath(rootPath);
					return bi;
				}
				return null;
			} else {
				DropboxRequest.getInstance().createRootOneFolder(accessToken, "/Samsung Link");
			}
			return null;
		} else {
			CloudStorageSyncManager.getInstance();
			String categoryName = CloudStorageSyncManager.toCategoryName(mediaType);
			String targetRootPath = "/Samsung Link/" + categoryName;
		
			FileItem2 bi = new FileItem2();
			bi.setFolderPath(targetRootPath);

			return bi;
		}
	}

	/**
	 * Hash holds the item's id and Uri holds the encoded file-content address. Album is always
	 * empty, and fields with no Dropbox source are null, zero or empty.
	 */
	@Override
	protected final TypedMap buildFileData(String peerId, BaseItem item) {
		logger.info("+ DropBox.makeMediaVO()");

		FileItem2 i = (FileItem2) item;

		String folderName = "";

		String performer = i.getArtist();
		String path = i.getFilePath();
		String mediaType = i.getType();
		String albumArt = "";

		// Only Image and Video items get a thumbnail address; any other type, including null,
		// leaves ThumbnailUri empty.
		if ((mediaType != null) && ((mediaType.equals("Image")) || (mediaType.equals("Video")))) {
			String root = "dropbox";
			String url = "https://api-content.dropbox.com/1/thumbnails/" + root + path + "?size=l";
			url = CloudStorageSyncManager.encodeUrl(url);
			albumArt = url;
		}

		String root = "dropbox";
		String url = "https://api-content.dropbox.com/1/files/" + root + path;
		url = CloudStorageSyncManager.encodeUrl(url);

		TypedMap m = new TypedMap();
		m.putValue("PeerId", peerId);

		m.putValue("Hash", i.getId());

		m.putValue("FilePath", path);
		m.putValue("FileName", i.getFileName());
		m.putValue("FileExtension", i.getExtension());
		m.putValue("Version", null);
		m.putString("MediaType", i.getType());
		m.putValue("InternetMediaType", i.getMimeType());
		m.putValue("Title", i.getTitle());
		m.putValue("FileSize", i.getSize());
		m.putValue("FolderPath", null);
		m.putValue("FolderName", null);
		m.putValue("FolderId", null);
		m.putValue("RecordedDate", "");
		m.putValue("FileModifiedDateLocal", i.getModifiedDate());
		m.putValue("FileCreatedDateLocal", i.getCreatedDate());
		m.putValue("Album", folderName);
		m.putValue("Duration", Long.valueOf(0L));
		m.putValue("Format", null);
		m.putValue("Width", "0");
		m.putValue("Height", "0");
		m.putValue("Performer", performer);
		m.putValue("Composer", null);
		m.putValue("Genre", null);
		m.putValue("TrackPosition", null);
		m.putValue("CheckSum", null);
		m.putValue("ThumbnailUri", albumArt);
		m.putValue("Uri", url);
		m.putValue("Bookmark", null);
		m.putValue("Orientation", null);
		m.putValue("Latitude", null);
		m.putValue("Longitude", null);
		m.putValue("LocationName", null);

		return m;
	}

	// 지정한 경로에 있는 이미지 파일의 thumbnail 을 요청 받은 후 넘어오는 input stream을 이미지 파일로 바꾸는 메소드
	@Override
	public final boolean downloadThumbnail(String groupId, String peerId, String thumbnailUri, AuthToken accessToken, String mediaType,
			String hash) {
		// Returns true only after a resized JPEG is written to the thumbnail path for this peer
		// and hash. A null stream, an unreadable image or any caught exception gives false. A
		// GatewayException is logged and then rethrown.
		logger.info("+ DROPBOX.makeThumbnail()");
		logger.info("HASH : " + hash);

		InputStream inputStream = null;
		String thumbnailPath = null;

		try {
			inputStream = DropboxRequest.getInstance().requestThumbnail(thumbnailUri, accessToken.getExtraValue());
			if (inputStream != null) {

				BufferedImage bufferedImage = ImageIO.read(inputStream);

				if (bufferedImage == null) {
					return false;
				}
				// 228 pixels is the target for the shorter side. A landscape image is fitted to
				// height 228 and any other image to width 228, keeping proportions. For example,
				// 1024x768 becomes about 304x228, and 600x800 becomes 228x304.
				int desiredWidth = 228;
				int imgWidth = bufferedImage.getWidth();
				int imgHeight = bufferedImage.getHeight();

				BufferedImage resizeImagePng = null;

				if (imgWidth > imgHeight) {
					resizeImagePng = Scalr.resize(bufferedImage, Scalr.Method.SPEED, Scalr.Mode.FIT_TO_HEIGHT,
							imgWidth, desiredWidth, new BufferedImageOp[] { Scalr.OP_ANTIALIAS });
				} else {
					resizeImagePng = Scalr.resize(bufferedImage, Scalr.Method.SPEED, Scalr.Mode.FIT_TO_WIDTH,
							desiredWidth, imgHeight, new BufferedImageOp[] { Scalr.OP_ANTIALIAS });
				}

				if (resizeImagePng != null) {
					thumbnailPath = MetaExtractorLauncher.getThumbnailPath(peerId, hash);
					File f = new File(thumbnailPath);

					ImageIO.write(resizeImagePng, "jpg", f);

					// 정상적으로 thumbnail 이미지 파일을 생성한 경우 return
					return true;
				} else {
					logger.error("bufferImage null : " + resizeImagePng);
					return false;
				}
			} else {
				return false;
			}

		} catch (IOException e1) {
			logger.error(e1.getMessage());
		} catch (Exception e) {
			logger.error(e.getMessage());
			if (e instanceof GatewayException) {
				throw ((GatewayException) e);
			}
		} finally {
			// Runs on every exit, including the early returns and the rethrow, so the stream is
			// always closed once it was obtained.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Gets this group's stored token using the cached peer id and lets DropboxRequest build the
	 * upload description. getDownloadXml below does the same for downloads.
	 */
	@Override
	public final String getUploadXml(String groupId, TransferRequest request) {
		AuthToken accessToken = CloudStorageSyncManager.getInstance().getTokenInfo(groupId, "dropbox",
				getCachedPeerId2(groupId));

		DropboxRequest dropBoxRequest = DropboxRequest.getInstance();
		return dropBoxRequest.getUploadXml(request, accessToken);
	}

	@Override
	public final String getDownloadXml(String groupId, TransferRequest request) {
		AuthToken accessToken = CloudStorageSyncManager.getInstance().getTokenInfo(groupId, "dropbox",
				getCachedPeerId2(groupId));
		DropboxRequest dropBoxRequest = DropboxRequest.getInstance();
		return dropBoxRequest.getDownloadXml(request, accessToken);
	}

	/**
	 * Reads the stored record for the hash and sends its Hash value, the path id that came from
	 * parseFileList, to DropboxRequest with the token's extra value. The result is whatever that
	 * request reports.
	 */
	@Override
	public final boolean deleteFile(String groupId, AuthToken accessToken, String peerId, String hash) {
		TypedMap vo = MediaDao.getInstance(groupId).getAvailableMedia(peerId, hash);
		boolean deleteSucess = false;
		String path = vo.getString("Hash");

		deleteSucess = DropboxRequest.getInstance().requestFileDelete(accessToken.getExtraValue(), path);

		return deleteSucess;
	}

	/**
	 * With no media type, it lists the given folder and passes the listing, with DropboxRequest,
	 * to the inherited syncFolders. With a media type, it lists the category folder and lets
	 * DropboxRequest collect its files under the category name, honoring the full-path setting. If
	 * the listing is null, it returns false.
	 */
	@Override
	protected final boolean syncFolder(AuthToken accessToken, BaseItem folder, String mediaType, FileListing listing) {
		logger.info("+ DropBoxRequest.loadContentsFromCloudServer()");

		if (mediaType == null) {
			String path = ((FileItem2) folder).getFolderPath();
			FileList flist;
			if ((flist = DropboxRequest.getInstance().listDirectory(accessToken, path)) != null) {
				return syncFolders(accessToken, flist, listing, null, DropboxRequest.getInstance());
			}

		} else {
			CloudStorageSyncManager.getInstance();
			String folderName = CloudStorageSyncManager.toCategoryName(mediaType);
			logger.info("+ DropBoxRequest in mediaType : " + folderName + ", out mediaType : " + folderName);
			logger.info("#################### DropBoxRequest [" + folderName + "] SYNC START ####################");

			FileList flist;
			if ((flist = DropboxRequest.getInstance().listDirectory(accessToken, ((FileItem2) folder).getFolderPath())) != null) {
				return DropboxRequest.getInstance().collectFiles(accessToken, flist, listing, folderName, isUseFullPaths());
			}
		}
		return false;
	}

}
