/*
 * Keeps the local media database in step with a cloud storage account, while subclasses supply the
 * per-service listing, folder lookup, record building and thumbnail download. createProvider hands
 * out a singleton subclass for a service name and stores that name on it. syncWithDelay gates a
 * run and calls startCommand, a small state machine. That machine loads account info, compares it
 * with values cached in PropertyCache, and then either checks thumbnails once or lists folders and
 * removes database rows whose files are no longer listed. Per-group state lives in PropertyCache
 * under a prefix plus a service name or peer id; the values updateStorageCache writes are the ones
 * checkCacheChanged compares on the next run.
 */
package pcloud.sync;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.cxf.common.util.Base64Exception;
import org.apache.cxf.common.util.Base64Utility;
import org.imgscalr.Scalr;
import org.imgscalr.Scalr.Method;
import org.imgscalr.Scalr.Mode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.cache.PropertyCache;
import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;
import pcloud.baidu.BaiduCloudProvider;
import pcloud.box.service.BoxNet;
import pcloud.dropbox.DropboxStorage;
import pcloud.core.sync.ndrive.NdriveCloud;
import pcloud.onedrive.OneDriveCloud;
import pcloud.vdisk.api.VdiskCloudService;
import pcloud.transfer.ExternalGatewayService;
import pcloud.transfer.TransferRequest;
import pcloud.sync2.MetaExtractorLauncher;
import pcloud.sync2.SharePlayLibraryManager;
import pcloud.sync2.SyncItemKind;
import link.util.system.SystemPaths;
import link.util.media.MediaTypes;

public abstract class CloudProvider {
	final static Logger log = LoggerFactory.getLogger(CloudProvider.class);

	/**
	 * One cached thread pool is shared by every provider instance; syncFolders submits its folder
	 * scans to it.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * The recognised service names, used for prefix matching in isProvider and as the fixed key
	 * set in getLoginStates and saveLoginStates.
	 */
	public static final String[] PROVIDERS = { "skydrive", "box", "dropbox", "baidu", "ndrive", "vdisk" };
	
	/**
	 * Set only by createProvider, so it is null until an instance has come through that factory;
	 * it prefixes log lines, cache keys and buildKey results.
	 */
	private String spName;

	/**
	 * When true, syncFolders uses each folder's last path segment as the scan kind instead of
	 * matching the four configured folder names.
	 */
	private boolean useFullPaths = false;
	/**
	 * Cleared after the first successful storage-info load, so the thumbnail check in startCommand
	 * runs at most once per instance unless the cache has changed.
	 */
	private boolean firstRun = true;
	
	/**
	 * Set in milliseconds when a sync attempt finishes; starting at 0 makes the first delay check
	 * in syncWithDelay pass.
	 */
	private long lastSyncTime = 0;

	private BaseItem rootFolder = null;
	
	public final BaseItem getRootFolder() {
		return rootFolder;
	}
	
	public final void setRootFolder(BaseItem item) {
		this.rootFolder = item;
	}

	/**
	 * These four names are compared with a folder's path in syncFolders when useFullPaths is
	 * false; a subclass must set them, because equals is called on them directly.
	 */
	protected String photosFolderName = null;
	protected String musicFolderName = null;
	protected String videosFolderName = null;
	protected String documentsFolderName = null;

	/**
	 * Lower-cases the id, then tests whether it starts with any known name, so "Box_42" matches
	 * "box"; a null id throws NullPointerException.
	 */
	public static boolean isProvider(String storageId) {
		storageId = storageId.toLowerCase();

		for (String provider : PROVIDERS) {
			if (storageId.startsWith(provider))
				return true;
		}
		return false;
	}

	/**
	 * Returns the text before the first underscore, e.g. "box_42" gives "box"; an id without an
	 * underscore comes back whole, and a null id yields null because the exception is swallowed.
	 */
	public static String extractSpName(String cloudId) {
		String spName = null;

		try {
			spName = cloudId.split("_")[0];
		} catch (Exception e) {
		}

		return spName;
	}

	public final void setUseFullPaths(boolean useFullPaths) {
		this.useFullPaths = useFullPaths;
	}

	public final boolean isUseFullPaths() {
		return useFullPaths;
	}

	/**
	 * An id that already contains an underscore is returned unchanged; otherwise the whole id is
	 * treated as a service name and the cached peer id for accountId replaces it when present. An
	 * unknown name makes createProvider throw, which is logged and falls back to the given id.
	 */
	public static String resolvePeerId(String accountId, String peerId) {
		try {
			
			if(peerId.indexOf("_")>=0) return peerId;

			
			String spName = extractSpName(peerId);

			// createProvider throws for an unknown name rather than returning null, so the null
			// check below only covers a subclass getInstance that returns null.
			CloudProvider provider = createProvider(spName);

			if (provider == null) {
				return peerId;
			}

			// accountId is passed where getCachedPeerId2 expects a group id, so the lookup is
			// scoped by the account.
			String cachedPeerId = provider.getCachedPeerId2(accountId);
			if (cachedPeerId == null || cachedPeerId.isEmpty()) {
				return peerId;
			}

			return cachedPeerId;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return peerId;
	}

	/**
	 * Maps a case-insensitive service name to that service's singleton and writes the normalised
	 * name into it. Because the instance is shared, each call overwrites its spName. Null or
	 * unknown names raise a checked Exception, which rethrow passes on without a throws clause.
	 */
	public static CloudProvider createProvider(String spName) {
		try {
			if (spName == null) {
				throw new Exception("spName error - null");
			}

			CloudProvider provider = null;
			spName = spName.toLowerCase();

			if ("skydrive".equals(spName)) {
				provider = OneDriveCloud.getInstance();
			} else if ("box".equals(spName) || "boxnet".equals(spName)) {
				// An alias is folded into the short name, so cache keys built from spName are the
				// same for both spellings.
				spName = "box";
				provider = BoxNet.getInstance();
			} else if ("dropbox".equals(spName)) {
				provider = DropboxStorage.getInstance();
			} else if ("baidu".equals(spName)) {
				provider = BaiduCloudProvider.getInstance();
			} else if ("ndrive".equals(spName)) {
				provider = NdriveCloud.getInstance();
			} else if ("vdisk".equals(spName)) {
				provider = VdiskCloudService.getInstance();
			} else {
				throw new Exception("spName error - " + spName);
			}

			if (provider != null) {
				provider.spName = spName;
			}

			return provider;
		} catch (Throwable t) {
			// rethrow never returns; writing "throw" here only tells the compiler that this path
			// ends.
			throw rethrow(t);
		}
	}

	/**
	 * mediaType is only logged; startCommand always receives null. A run is skipped while a file
	 * transfer is active, when less than delay ms have passed since the last attempt, or when
	 * groupId is empty.
	 */
	protected final void syncWithDelay(String groupId, AuthToken tokenInfo, String mediaType, long delay) {
		
		log.info("sync mediaType is "+mediaType);
		log.info("ignore media type");
		
		boolean isTransmitThreadIdle = ExternalGatewayService.isTransmitThreadIdle();
		
		if ( !isTransmitThreadIdle ) {
			log.info(spName + " sync running.. skip this time(Among the file transfer)");
			return;
		}

		// Example: with delay 60000 and the last sync 30000 ms ago, timeLastSync is 30000, which
		// is less than delay, so the call returns without syncing.
		long timeLastSync = System.currentTimeMillis() - lastSyncTime;

		if (delay > timeLastSync) {
			log.info(spName + " time from last sync : " + timeLastSync + ", delay : " + delay);
			return;
		}

		if (groupId == null || groupId.length() <= 0) {
			log.info(spName + " groupId is empty");
			return;
		}

		try {
			log.info("+ " + spName + ".sync() start =======================================================================================================");
			startCommand(groupId, tokenInfo, null);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			log.info("+ " + spName + ".sync() end =======================================================================================================");
			// Updated in finally, so a failed run still restarts the delay window; the early
			// returns above leave it unchanged.
			lastSyncTime = System.currentTimeMillis();
		}
	}

	/**
	 * For each database row that has a hash and a thumbnail URI, asks the subclass to download the
	 * thumbnail. An exception ends the loop and is only logged. The access token from authInfo
	 * serves as the peer id here.
	 */
	private void checkThumbnails(String groupId,AuthToken authToken, AuthInfo authInfo) {

		log.info("+ " + spName + ".checkThumbnails()");

		try {
			String peerId = authInfo.getAccessToken();

			ArrayList resultList = MediaDao.getInstance(groupId).listMissingThumbnails(peerId);

			Iterator iterator = resultList.iterator();
			while (iterator.hasNext()) {
				TypedMap metaData = (TypedMap) iterator.next();

				String hash = metaData.getString("Hash");
				String thumbnailUri = metaData.getString("ThumbnailUri");

				if (hash == null || hash.isEmpty()) {
					continue;
				}

				if (thumbnailUri == null || thumbnailUri.isEmpty()) {
					continue;
				}

				/**
				 * 썸네일 다운로드 및 리사이징
				 */

				String mediaType = metaData.getString("MediaType");

				downloadThumbnail(groupId,peerId, thumbnailUri, authToken, mediaType, hash);
			}

		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Decodes the stream, scales it so the shorter side becomes 228 px, and writes a JPEG to the
	 * thumbnail path for peerId and fileId. Returns false if the data cannot be decoded or an
	 * IOException occurs. The caller's stream is always closed here. A GatewayException is
	 * rethrown after the finally block has released the resources.
	 */
	protected static boolean resizeThumbnail(InputStream in, int targetWidth, int targetHeight,String peerId, String fileId) {
		boolean result = false;

		FileOutputStream out = null;

		BufferedImage img = null, dest = null;

		Graphics2D g = null;

		try {
			img = ImageIO.read(in);

			if (img == null) {
				return false;
			}

			int width = img.getWidth();
			int height = img.getHeight();			
			// Images narrower or shorter than 256 px keep their own size as the target instead of
			// the requested one.
			if(width < 256 || height < 256)
			{
				targetWidth = width;
				targetHeight = height;
			}

			float ratioW = (float) targetWidth / (float) width;
			float ratioH = (float) targetHeight / (float) height;

			// 큰면을 기준으로 한다.
			float ratio = 0;
			if (ratioW > ratioH) {
				ratio = ratioH;
			} else if (ratioW < ratioH) {
				ratio = ratioW;
			} else {
				ratio = ratioW;
			}
			
			// Landscape images are fitted to height 228, and portrait or square ones to width 228.
			// For example, 1000×500 scales to about 456×228.
			if(width>height)
			{
				img = Scalr.resize(img, Method.SPEED,Mode.FIT_TO_HEIGHT, width, 228,Scalr.OP_ANTIALIAS);
				dest = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				dest = Scalr.resize(dest, Method.SPEED, Mode.FIT_TO_HEIGHT, width, 228, Scalr.OP_ANTIALIAS);
			}
			else{
				img = Scalr.resize(img, Method.SPEED,Mode.FIT_TO_WIDTH, 228, height,Scalr.OP_ANTIALIAS);
				// The result is drawn onto a three-byte BGR image before being written as JPEG.
				dest = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				dest = Scalr.resize(dest, Method.SPEED, Mode.FIT_TO_WIDTH, 228,  height, Scalr.OP_ANTIALIAS);
			}

			g = dest.createGraphics();
			AffineTransform at = new AffineTransform();
			at.scale(ratio, ratio);
			g.drawImage(img, 0, 0, null);

			// JPEG 파일로 파일 하나 생성
			String thumbnailPath = MetaExtractorLauncher.getThumbnailPath(peerId, fileId);
			log.info("thumbnail path:" + thumbnailPath);
			File file = new File(thumbnailPath);

			out = new FileOutputStream(file);
			ImageIO.write(dest, "JPEG", out);

			result = true;

		} catch (IOException ie) {
			log.error(ie.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());

			if (e instanceof GatewayException) {
				throw rethrow(e);
			}

		} finally {

			try {
				if (in != null) {
					in.close();
				}

				if (out != null) {
					out.close();
				}

			} catch (IOException e) {
				log.error(e.getMessage());
			}

			if (g != null) {
				g.dispose();
			}

			if (dest != null) {
				dest.flush();
			}		

		}

		return result;
	}

	/**
	 * Runs until command is 0. Step 1 loads storage info and chooses step 3 if the cache changed,
	 * step 2 on the first run, or stops. Step 3 lists the root folder into a FileListing. Step 4
	 * removes stale rows and refreshes cached counters. The variables declared below carry results
	 * from one step to the next.
	 */
	private void startCommand(String groupId, AuthToken tokenInfo, String mediaType) {
		log.info("+ " + spName + ".startCommand()");

		if (groupId == null) {
			log.info("startCommands- groupId is Null.");
			return;
		}

		if (tokenInfo == null) {
			log.info("startCommands- tokenInfo is Null.");
			return;
		}

		AuthInfo authInfo = null;
		BaseItem folder = null;
		FileListing fileInfos = null;

		// 1: load storage info, 2: cache thumbnails, 3: load file info, 4: sync metadata to DB, 0: stop
		int command = 1;
		try {
			while (command > 0) {
				int preCommand = command;

				log.info("command " + command);

				switch (command) {

				case 1: {
					authInfo = loadStorageInfo(groupId, tokenInfo, true);

					// A null from the subclass also stops the run before firstRun is cleared, so
					// the thumbnail check stays pending.
					if (authInfo == null) {
						command = 0;
						break;
					}

					if (checkCacheChanged(groupId, tokenInfo, authInfo)) {
						command = 3;
					} else if (firstRun) {
						command = 2;
					} else {
						command = 0;
					}
					firstRun = false;
					break;
				}

				case 2: {
					checkThumbnails(groupId, tokenInfo, authInfo);
					command = 0;
					break;
				}

				case 3: {
					folder = getFolder(tokenInfo, null);

					if (folder == null) {
						log.info("folder not exist");
						command = 0;
						break;
					}

					// The access token returned by loadStorageInfo is used as the peer id for the
					// listing.
					fileInfos = new FileListing(this, groupId, authInfo.getAccessToken(), tokenInfo);
					boolean result = syncFolder(tokenInfo, folder, null, fileInfos);

					// Rows are only pruned when the listing both returned true and reports
					// success, so a partial listing never deletes records.
					if (result && fileInfos.getSuccess()) {
						command = 4;
					} else {
						command = 0;
					}
					break;
				}

				case 4: {
					boolean changed = syncMetaDataToDB(groupId, authInfo, null, fileInfos);

					if (changed) {
						try {
							// The count is taken after pruning, so the cached valid-file count
							// matches what checkCacheChanged will count next time.
							int validFileCount = MediaDao.getInstance(groupId).countMediaByType(authInfo.getAccessToken(), null, null, null, false, null, null);
							updateStorageCache(groupId, authInfo, validFileCount);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					command = 0;
					break;
				}
				default: {
					command = 0;
					break;
				}
				}

				// *****************************************************************************
				// COMMAND가 바뀌지 않은 경우 중지한다.
				// *****************************************************************************
				if (preCommand == command) {
					// Guards against a step that leaves command unchanged, which would otherwise
					// loop forever.
					command = 0;
				}
			}
		} catch (GatewayException e) {
			// A GatewayException from any step resets the stored token. If a usable access token
			// comes back, a new storage sync is requested through the sync manager.
			AuthToken refreshedTokenInfo = CloudStorageSyncManager.getInstance().resetTokenInfo(groupId, spName, getCachedPeerId2(groupId));

			if (refreshedTokenInfo != null && refreshedTokenInfo.hasAccessToken()) {
				CloudStorageSyncManager.getInstance().syncStorage3(groupId, spName, null, 0);
			}
		}
	}

	/**
	 * Returns true whenever a listing exists, even if nothing was deleted, so step 4 always
	 * refreshes the cache after a listing.
	 */
	private boolean syncMetaDataToDB(String groupId, AuthInfo authInfo, String mediaType, FileListing fileList) {
		log.info("+ " + spName + ".syncMetaDataToDB()");

		if (fileList == null) {
			log.info("no files");
			return false;
		}

		deleteFileDataFromDB(groupId, authInfo.getAccessToken(), mediaType, fileList);

		return true;
	}

	/**
	 * Writes the three values checkCacheChanged reads, keyed by the access token: the refresh
	 * token under "limit_", the user id under "used_" and the count under "valid_file_count_".
	 */
	private void updateStorageCache(String groupId, AuthInfo authInfo, int validFileCount) {
		log.info("+ " + spName + ".updateStorageCache()");

		PropertyCache.getInstance().setProperty(groupId, PropertyCache.concat("limit_", authInfo.getAccessToken()), authInfo.getRefreshToken());
		PropertyCache.getInstance().setProperty(groupId, PropertyCache.concat("used_", authInfo.getAccessToken()), authInfo.getUserId());
		PropertyCache.getInstance().setProperty(groupId, PropertyCache.concat("valid_file_count_", authInfo.getAccessToken()), String.valueOf(validFileCount));
	}

	/**
	 * Returns true when the peer id, the two cached account values or the database row count
	 * differ from the cache, and also when counting fails. A differing peer id first deletes this
	 * service's offline data, and any change records the new peer id.
	 */
	private boolean checkCacheChanged(String groupId, AuthToken tokenInfo, AuthInfo authInfo) {

		if (authInfo == null) {
			return false;
		}

		// Here the local spName holds the access token, which serves as the peer id; this.spName
		// is the service name.
		String spName = authInfo.getAccessToken();
		String limit = authInfo.getRefreshToken();
		String used = authInfo.getUserId();
		int metaDataCount = 0;

		try {

			metaDataCount = MediaDao.getInstance(groupId).countMediaByType(spName, null, null, null, false, null, null);

		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}

		log.debug("peerId:" + spName);

		String cachedPeerId = getCachedPeerId2(groupId);
		String cachedLimit = PropertyCache.getInstance().getProperty(groupId, PropertyCache.concat("limit_", spName));
		String cachedUsed = PropertyCache.getInstance().getProperty(groupId, PropertyCache.concat("used_", spName));
		int cachedValidFileCount = getCachedFileCount(groupId, spName);

		// Token info is saved on every call that gets past counting, whether or not the cache
		// changed.
		saveTokenInfo(groupId, spName, tokenInfo);

		if (spName.equals(cachedPeerId)) {
			// Example: same peer, same cached values, 120 rows and a cached count of 120 means no
			// change and no listing; a count of 118 would force step 3.
			if (limit.equals(cachedLimit) && used.equals(cachedUsed) && metaDataCount == cachedValidFileCount) {
				log.info("cache is not changed! " + this.spName);
				return false;
			}
		} else {
			log.info("peerId changed - " + this.spName);
			CloudStorageSyncManager.getInstance().deleteOfflineStorageData2(groupId, this.spName);
		}

		log.info("cache is changed! " + this.spName);
		log.info("limit(cur, prev) - " + limit + ", " + cachedLimit);
		log.info("used(cur, prev) - " + used + ", " + cachedUsed);
		log.info("db(cur, prev) - " + metaDataCount + ", " + cachedValidFileCount);

		// 결과를 캐시에 저장한다.
		cachePeerId(groupId, spName);

		return true;
	}

	/**
	 * Returns null to stop a sync; the returned object's access token is used as the peer id
	 * throughout.
	 */
	public abstract AuthInfo loadStorageInfo(String groupId, AuthToken tokenInfo, boolean isCheckPeerId);

	/**
	 * Fills result with the files found under parentFolder; returning false stops startCommand
	 * before any row is deleted.
	 */
	protected abstract boolean syncFolder(AuthToken tokenInfo, BaseItem parentFolder, String mediaType, FileListing result);

	protected abstract BaseItem getFolder(AuthToken tokenInfo, String mediaType);

	/**
	 * May return null, which makes insertFileDataToDB2 skip the item.
	 */
	protected abstract TypedMap buildFileData(String peerId, BaseItem item2);

	private ArrayList getOldHashList(String groupId, String peerId, String mediaType) {
		log.info("+ " + spName + ".getOldHashList()");

		ArrayList list = null;

		try {
			// The limit 2147483647 is Integer.MAX_VALUE, so every stored row for the peer is
			// returned; on failure null is returned and the caller skips pruning.
			ArrayList list2 = MediaDao.getInstance(groupId).listMediaByType(peerId, mediaType, "", "", "", true, "", "", 2147483647,
					false, null, null, false);
			list = list2;
		} catch (Exception e) {
			log.error(e.getMessage());
		}

		return list;
	}

	/**
	 * Builds a record for a non-folder item, fills blank tag fields, and upserts the record only
	 * if it is new or changed. A missing thumbnail file triggers a download. Returns true only
	 * when the upsert reports affected rows, so an unchanged file returns false.
	 */
	protected final boolean insertFileDataToDB2(String groupId, String peerId, AuthToken tokenInfo, BaseItem item) throws Exception {
		log.info("+ " + spName + ".insertFileDataToDB()");

		boolean result = false;

		// *****************************************************************************
		// 폴더는 DB에 저장하지 않는다.
		// *****************************************************************************
		if (item.isFolder()) {
			return result;
		}

		TypedMap metaDataMap = buildFileData(peerId, item);
		if (metaDataMap == null) {
			return result;
		}
		
		if (metaDataMap.getString("Title") == null || metaDataMap.getString("Title").isEmpty()) {
			metaDataMap.putString("Title", "<unknown>");
		}

		if (metaDataMap.getString("Album") == null || metaDataMap.getString("Album").isEmpty()) {
			metaDataMap.putString("Album", "<unknown>");
		}

		// A performer of "_unknown_" in any letter case is treated like an empty one.
		if (metaDataMap.getString("Performer") == null || metaDataMap.getString("Performer").isEmpty()
				|| metaDataMap.getString("Performer").equalsIgnoreCase("_unknown_")) {
			metaDataMap.putString("Performer", "<unknown>");
		}

		if (metaDataMap.getString("Genre") == null || metaDataMap.getString("Genre").isEmpty()) {
			metaDataMap.putString("Genre", "<unknown>");
		}

		// set ID
		metaDataMap.putString("AlbumId", sconnect.io.File.MD5(metaDataMap.getString("Album")));
		metaDataMap.putString("PerformerId", sconnect.io.File.MD5(metaDataMap.getString("Performer")));
		metaDataMap.putString("GenreId", sconnect.io.File.MD5(metaDataMap.getString("Genre")));

		int count = 0;

		/**
		 * 최신 정보인지 확인해서 최신 정보인 경우에만 DB에 저장한다.
		 */
		String hash = metaDataMap.getString("Hash");
		String thumbnailUri = metaDataMap.getString("ThumbnailUri");
		TypedMap oldMetaDataMap = MediaDao.getInstance(groupId).getAvailableMedia(peerId, hash);
		// Only the four fields compared in hasFileChanged decide an update; other changed fields
		// of an existing record are not written.
		if (oldMetaDataMap == null || hasFileChanged(oldMetaDataMap, metaDataMap)) {

			String metaDataMediaType = metaDataMap.getString("MediaType");

			/**
			 * DB에 Metadata 저장
			 */
			if ((count = MediaDao.getInstance(groupId).upsertMedia(peerId, hash, metaDataMap)) > 0) {
				SharePlayLibraryManager.getInstance(groupId).markUpdated(SyncItemKind.DB, peerId);
			}

			/**
			 * 썸네일 다운로드 및 리사이징
			 */
			if (thumbnailUri != null && !thumbnailUri.isEmpty()) {
				String thumbnailPath = MetaExtractorLauncher.getThumbnailPath(peerId, hash);
				log.info("thumbnail path:" + thumbnailPath);

				File thumbnail = new File(thumbnailPath);
				// An existing thumbnail file is kept even when the record changed.
				if (!thumbnail.exists()) {
					ThumbnailDownloader.download(groupId, peerId, metaDataMediaType, hash, metaDataMap.getString("ThumbnailUri"),tokenInfo);
				}
			}

		}

		if (count > 0) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Null-safe comparison of FilePath, FileSize, Uri and ThumbnailUri. Both values null counts as
	 * equal; a null on only one side counts as changed. For example, old Uri "a" and new Uri "b"
	 * returns true at the third key.
	 */
	private static boolean hasFileChanged(TypedMap oldData, TypedMap newData) {
		boolean b = false;

		final String[] keys = { "FilePath", "FileSize", "Uri", "ThumbnailUri" };
		for (String key : keys) {
			String x, y;
			if ((x = oldData.getString(key)) == null ? (y = newData.getString(key)) != null : !x.equals(y = newData.getString(key))) {
				b = true;
				break;
			}
		}

		return b;
	}

	/**
	 * Deletes every stored row, and its thumbnail, whose Hash matches no item id in the new
	 * listing. Each stored row is checked against the whole listing, so the work grows with rows
	 * times items. An exception stops the remaining deletions and is only logged.
	 */
	private void deleteFileDataFromDB(String groupId, String peerId, String mediaType, FileListing fileList) {
		log.info("+ " + spName + ".deleteFileDataFromDB()");

		try {

			/**
			 * DB에 저장된 정보를 조회한다.
			 */
			ArrayList resultList = getOldHashList(groupId, peerId, mediaType);

			if (resultList != null) {
				Iterator iterator = resultList.iterator();
				while (iterator.hasNext()) {
					TypedMap metaData = (TypedMap) iterator.next();

					String hash = metaData.getString("Hash");

					if (hash == null || hash.length() <= 0) {
						continue;
					}

					boolean isExist_file = false;

					for (int i = 0; i < fileList.getSize(); i++) {
						BaseItem item = fileList.getItem(i);

						// Hash holds the item id, as createFileRecord sets it, so the two can be
						// compared directly.
						if (hash.equals(item.getId())) {
							isExist_file = true;
							break;
						}
					}

					if (!isExist_file) {
						/**
						 * DB 데이터 삭제 / 썸네일 캐시 저장본 삭제
						 */

						log.debug(spName + " deleteItem :" + hash);

						int count = MediaDao.getInstance(groupId).deleteMedia(peerId, hash);
						if (count > 0) {
							SharePlayLibraryManager.getInstance(groupId).markUpdated(SyncItemKind.DB, peerId);
						}

						deleteThumbnail(peerId, hash);
					} else {
						log.debug(spName + " file exist :" + hash);
					}
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Removes dataDir/thumbnail/peerId/id.jpg if that file exists; the result of delete is not
	 * checked.
	 */
	public static void deleteThumbnail(String peerId, String id) {
		String deletedFile = id + ".jpg";

		String thumbnailDir = SystemPaths.dataDir + File.separator + "thumbnail";
		String thumbnailSubDir = thumbnailDir + File.separator + peerId;

		String thumbnailPath = thumbnailSubDir + File.separator + deletedFile;

		File thumbnail = new File(thumbnailPath);
		if (thumbnail.exists()) {
			thumbnail.delete();
		}
	}

	public static boolean isMediaType(MediaTypes type, String extension) {
		return type.contains(extension);
	}

	public static String getMimeType(MediaTypes type, String extension) {
		return type.getMimeType(extension);
	}

	public abstract boolean downloadThumbnail(String groupId, String peerId, String thumbnailUri, AuthToken authToken, String mediaType, String fileId);

	/**
	 * Returns one entry for each known service, with "logout" for any missing or empty cached
	 * state.
	 */
	public static HashMap getLoginStates(String groupId) {

		HashMap loginStates = new HashMap();

		PropertyCache propertyCache = PropertyCache.getInstance();

		for (String spName : PROVIDERS) {
			String key = PropertyCache.concat("login_state_", spName);

			String loginState = propertyCache.getProperty(groupId, key);
			if (loginState == null || loginState.isEmpty()) {
				loginState = "logout";
			}

			loginStates.put(spName, loginState);
		}

		return loginStates;
	}

	/**
	 * Returns the cached peer id for this service in the group. When none is cached, an empty
	 * value is written back and the null or empty value read is returned; a null or empty groupId
	 * returns "" without touching the cache.
	 */
	public final String getCachedPeerId2(String groupId) {
		if (groupId == null || groupId.isEmpty()) {
			log.error("getCachedPeerId() - groupId is null or empty");
			return "";
		}

		String id = PropertyCache.getInstance().getProperty(groupId, PropertyCache.concat("current_peer_id_", spName));

		if (id == null || id.isEmpty())
			cachePeerId(groupId, "");

		return id;
	}

	/**
	 * Reads the three token values written by saveTokenInfo; any of them may be null if never
	 * saved.
	 */
	public static AuthToken loadTokenInfo(String groupId, String peerId) {

		PropertyCache pc = PropertyCache.getInstance();

		String accessToken = pc.getProperty(groupId, PropertyCache.concat("token_", peerId));
		String tokenSecret = pc.getProperty(groupId, PropertyCache.concat("token_secret_", peerId));
		String oauth2AccessToken = pc.getProperty(groupId, PropertyCache.concat("oauth2_accesstoken_", peerId));

		AuthToken info = new AuthToken();
		info.setAccessToken(accessToken);
		info.setTokenSecret(tokenSecret);
		info.setExtraValue(oauth2AccessToken);

		return info;
	}

	/**
	 * Returns 0 when the value is missing, empty or not an integer, so an unset cache compares
	 * equal only to an empty table.
	 */
	private static int getCachedFileCount(String groupId, String peerId) {

		PropertyCache pc = PropertyCache.getInstance();

		// 파라미터 생성
		String key = PropertyCache.concat("valid_file_count_", peerId);

		String read = null;

		int validFileCount = 0;

		try {
			read = pc.getProperty(groupId, key);

			if (read == null || read.isEmpty()) {
				log.info("storageCached : " + key + "- 0");
				return validFileCount;
			} else {
				log.info("storageCached : " + key + "-" + read);
				validFileCount = Integer.parseInt(read);
			}

		} catch (Exception e) {
			log.error(e.getMessage());
		}

		return validFileCount;
	}

	/**
	 * Writes a state for every known service, with "logout" where the map has none; map entries
	 * for other names are ignored.
	 */
	public static void saveLoginStates(String groupId, HashMap loginStates) {

		PropertyCache propertyCache = PropertyCache.getInstance();

		for (String spName : PROVIDERS) {
			String key = PropertyCache.concat("login_state_", spName);
			String loginState = (String) loginStates.get(spName);

			if (loginState == null || loginState.isEmpty()) {
				loginState = "logout";
			}

			propertyCache.setProperty(groupId, key, loginState);
		}
	}

	/**
	 * The key depends only on the service name, so one peer id is kept per service per group.
	 */
	public final void cachePeerId(String groupId, String peerId) {

		PropertyCache pc = PropertyCache.getInstance();

		// 파라미터 생성
		String key = PropertyCache.concat("current_peer_id_", spName);

		String value = peerId;

		pc.setProperty(groupId, key, value);
	}

	/**
	 * Example: with spName "box" and key "cursor" the result is "box_cursor".
	 */
	public final String buildKey(String key) {
		return spName + '_' + key;
	}

	/**
	 * Save the token information
	 * 
	 * @param groupId
	 * @param peerId
	 * @param tokenInfo
	 */
	protected static void saveTokenInfo(String groupId, String peerId, AuthToken tokenInfo) {
		PropertyCache pc = PropertyCache.getInstance();
		String key = PropertyCache.concat("token_", peerId);
		String keyTokenSecret = PropertyCache.concat("token_secret_", peerId);
		String keyOauth2AccessToken = PropertyCache.concat("oauth2_accesstoken_", peerId);

		String token = "";
		String tokenSecret = "";
		String extraValue =  "";

		if (tokenInfo != null) {
			token = tokenInfo.getAccessToken();
			tokenSecret = tokenInfo.getTokenSecret();
			extraValue = tokenInfo.getExtraValue();
		}

		pc.setProperty(groupId, key, token);
		if(tokenSecret!=null && tokenSecret.length()>0) pc.setProperty(groupId, keyTokenSecret, tokenSecret);
		if(extraValue!=null && extraValue.length()>0) pc.setProperty(groupId, keyOauth2AccessToken, extraValue);
	}

	/**
	 * gateway에서 사용하는 클라우드 storage에 접근하기 위한 url 정보를 생성한다.
	 * 
	 * @param groupId
	 * @param request
	 * @return
	 */
	public abstract String getUploadXml(String groupId, TransferRequest request);

	public abstract String getDownloadXml(String groupId, TransferRequest request);

	public abstract boolean deleteFile(String groupId, AuthToken tokenInfo, String peerId, String hash);

	/* ====================================== util 함수 ====================================== */

	public static String getValueIgnoreCase(LinkedHashMap mapOfQueryParams, String header) {
		if (mapOfQueryParams == null || header == null) {
			return null;
		} else {
			header = header.toUpperCase();
			return (String) mapOfQueryParams.get(header);
		}

	}

	public static boolean containsKeyIgnoreCase(LinkedHashMap mapOfQueryParams, String header) {
		if (mapOfQueryParams == null || header == null) {
			return false;
		} else {
			header = header.toUpperCase();
			return mapOfQueryParams.containsKey(header);
		}
	}

	/**
	 * Uses form encoding, so a space becomes "+". Every Java runtime must support UTF-8, so the
	 * AssertionError marks a case that should not occur.
	 */
	public static String urlEncode(String url) {
		try {
			return java.net.URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			AssertionError error = new AssertionError("UTF-8 isn't available");
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Standard base64 of the UTF-8 bytes with "/" replaced by "_" and "+" replaced by "-"; "="
	 * padding is kept. For example "a+b/" becomes "a-b_".
	 */
	public static String base64UrlEncode(String target) {
		if (target == null) {
			return null;
		}

		String base64 = base64Encode(target);

		if (base64 == null) {
			return null;
		} else {
			base64 = base64.replaceAll("\\/", "_");
			base64 = base64.replaceAll("\\+", "-");

			return base64;
		}
	}

	private static String base64Encode(String target) {
		if (target == null) {
			return null;
		}

		String result = null;

		try {
			result = Base64Utility.encode(target.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage());
		}

		return result;
	}

	/**
	 * Reverses base64UrlEncode before decoding. The target must not be null, because replaceAll is
	 * called on it directly.
	 */
	public static String base64UrlDecode(String target) {
		target = target.replaceAll("\\-", "+");
		target = target.replaceAll("\\_", "/");

		return base64Decode(target);
	}

	/**
	 * Returns null when the input is not valid base64 or is null.
	 */
	private static String base64Decode(String target) {
		String result = null;

		try {

			if (target != null) {
				if (Base64Utility.decode(target) != null) {
					result = new String(Base64Utility.decode(target), "UTF-8");
				}
			}

		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage());
		} catch (Base64Exception e) {
			log.error(e.getMessage());
		}

		return result;
	}

	/**
	 * Submits one FileCheckTask for each folder item that maps to a kind, then blocks until a
	 * FutureWaiter thread has watched all the futures. Returns false if no folder matched or if
	 * the wait is interrupted; otherwise it returns the waiter's completion flag.
	 */
	protected final boolean syncFolders(AuthToken tokenInfo, FileList files, FileListing fileList, String pageToken, FileCheckListener listener) {
		if (executor == null) {
			log.error("Thread Executor is not created!");
			return false;
		}

		String kind = null;
		List tasks = new ArrayList();

		for (FileItem2 info : files.getItems()) {
			if (!info.isFolder()) {
				continue;
			}

			String owner = info.getFolderPath();

			// With full paths the kind is the last segment, e.g. "/Music/Live/" becomes
			// "/Music/Live" and then "Live"; the root "/" gives the empty kind.
			if (useFullPaths) {
				if (owner.equals("/")) {
					kind = "";
				} else {
					if (owner.endsWith("/")) {
						owner = owner.substring(0, owner.length() - 1);
					}

					int index = owner.lastIndexOf('/');
					if (index < 0) {
						kind = owner;
					} else if (index < owner.length() - 1) {
						kind = owner.substring(index + 1);
					}
				}
			} else {
				if (photosFolderName.equals(owner)) {
					kind = "Photos";
				} else if (musicFolderName.equals(owner)) {
					kind = "Music";
				} else if (videosFolderName.equals(owner)) {
					kind = "Videos";
				} else if (documentsFolderName.equals(owner)) {
					kind = "Documents";
				}
			}

			if (kind != null) {
				tasks.add(executor.submit(new FileCheckTask(kind, fileList, tokenInfo, info.getId(), info.getFolderPath(), pageToken, listener, useFullPaths)));

				// Reset so that a later folder matching no name does not reuse the previous kind.
				kind = null;
			}
		}

		if (tasks.isEmpty()) {
			log.error("nothing to do");
			return false;
		}

		FutureWaiter waiter = new FutureWaiter(tasks);
		Thread thread = new Thread(waiter);
		thread.start();

		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		return waiter.getComplete();
	}

	/**
	 * 썸네일 생성에 실패한 경우 false를 반환한다.
	 * @param peerId
	 * @param fileId
	 * @param in
	 * @return
	 */
	protected final boolean resizeImage(String peerId, String fileId, InputStream in) {
		boolean result = false;

		if (in == null)
			return result;

		log.info("resizeImage");

		try {
			// resizeThumbnail rethrows GatewayException without declaring it
			if (false) {
				throw (GatewayException) null;
			}
			result = resizeThumbnail(in, 256, 256, peerId, fileId);
		} catch (GatewayException e) {
			log.error("resizeImage : StorageTokenExpired," + e.getMessage());

		}

		return result;
	}

	/**
	 * TypedMap(<key, value> pair)으로 DB에 저장할 데이터를 반환한다.
	 */
	public static TypedMap createFileRecord(String peerId, BaseItem item, String folderId) {
		FileItem2 item2 = (FileItem2) item;
		TypedMap metaDataMap = new TypedMap();

		// peer
		metaDataMap.putValue("PeerId", peerId);

		// BaseData
		metaDataMap.putValue("Hash", item2.getId());
		metaDataMap.putValue("FilePath", item2.getFilePath());
		metaDataMap.putValue("FileName", item2.getFileName());
		metaDataMap.putValue("FileExtension", item2.getExtension());
		metaDataMap.putValue("Version", null);
		metaDataMap.putString("MediaType", item2.getType());
		metaDataMap.putValue("InternetMediaType", item2.getMimeType());
		metaDataMap.putValue("Title", item2.getTitle());
		metaDataMap.putValue("FileSize", item2.getSize());

		// FileData
		metaDataMap.putValue("FolderId", folderId);
		metaDataMap.putValue("FolderPath", item2.getFolderPath());
		metaDataMap.putValue("FolderName", item2.getFolderName());
		metaDataMap.putValue("RecordedDate", null);
		metaDataMap.putValue("FileModifiedDateLocal", item2.getModifiedDate());
		metaDataMap.putValue("FileCreatedDateLocal", item2.getCreatedDate());

		// MediaData
		metaDataMap.putValue("Album", null);
		metaDataMap.putValue("Duration", 0);
		metaDataMap.putValue("Format", null);
		metaDataMap.putValue("Width", "0");
		metaDataMap.putValue("Height", "0");
		metaDataMap.putValue("Performer", item2.getArtist());
		metaDataMap.putValue("Composer", null);
		metaDataMap.putValue("Genre", null);
		metaDataMap.putValue("TrackPosition", null);
		metaDataMap.putValue("CheckSum", null);
		metaDataMap.putValue("ThumbnailUri", item2.getThumbnailUrl());
		metaDataMap.putValue("Bookmark", null);
		metaDataMap.putValue("Orientation", null);
		metaDataMap.putValue("Latitude", null);
		metaDataMap.putValue("Longitude", null);
		metaDataMap.putValue("LocationName", null);
		metaDataMap.putValue("Uri", item2.getUri());

		return metaDataMap;
	}

	/**
	 * FileItem2에 파일 경로 정보를 설정한다.
	 */
	public static void fillFileInfo(String filePath, FileItem2 item2) {

		String title = null;
		String fileName = null;
		String extension = null;
		String folderName = null;
		String folderPath = null;

		int index = -1;

		// filePath & title
		if ((index = filePath.lastIndexOf("/")) != -1) {
			folderPath = filePath.substring(0, index);
			title = filePath.substring(index + 1);

			log.info("filePath : " + folderPath + ", " + " title : " + title);
		}

		// folderName
		if (folderPath != null) {
			if ((index = folderPath.lastIndexOf("/")) != -1) {
				folderName = folderPath.substring(index + 1);

				log.info("folderPath : " + folderPath + ", " + " folderName : " + folderName);
			}
		}

		// fileName & extension
		if (title != null) {
			if ((index = title.lastIndexOf(".")) != -1) {
				fileName = title.substring(0, index);
				extension = title.substring(index + 1);

				log.info("fileName : " + fileName + ", " + " extension : " + extension);
			}
		}

		item2.setTitle(title);
		item2.setFileName(fileName);
		item2.setFolderName(folderName);
		item2.setFolderPath(folderPath);
		item2.setFilePath(filePath);
		item2.setExtension(extension);
	}

	/**
	 * The unchecked cast to T lets a checked Throwable leave the method without a throws clause;
	 * callers write "throw rethrow(t)" so the compiler sees the path end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
