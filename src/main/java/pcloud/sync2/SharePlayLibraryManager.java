/*
 * Keeps one media library manager per group id, which indexes local media folders into MediaDao
 * and drives synchronization with the group's peers and cloud storages. Folder scans and watcher
 * events go through addItemToLibrary and removeItemFromLibrary. These mark rows used ("Y") or
 * unused ("N") and queue metadata extraction, and each change bumps per-peer and global timestamps
 * through markUpdated. A background thread started by the constructor reads those timestamps every
 * ten seconds to decide which online peers to force-sync, sync or notify, and on every fifth
 * active pass it also asks the cloud sync manager to sync. The remaining public methods answer
 * queries from the same DAO: searches, counts, JSON content selections, thumbnails, journals and
 * peer lists. They also delete files locally, on a peer device or on a cloud storage, then mark
 * the matching rows unused.
 */
package pcloud.sync2;

import com.solvalor.seclib.PeerInfo;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pcloud.signin.SignInManager;
import pcloud.cache.PropertyCache;
import pcloud.sync.AuthToken;
import pcloud.sync.CloudProvider;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync.GatewayException;
import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;
import pcloud.media.Album;
import pcloud.media.Album2;
import pcloud.media.Artist;
import pcloud.media.DidlItem;
import pcloud.media.Folder;
import pcloud.media.MediaItem;
import pcloud.media.MediaProvider;
import pcloud.media.MediaType;
import pcloud.media.RemoteCommand;
import pcloud.conn.SecLibManager;

import sconnect.system.ChangedFile;
import sconnect.system.FolderWatcher;
import sconnect.system.IFolderChangeListener;

/**
 * Runs as its own polling thread and also receives folder change events from the FolderWatcher
 * instances it creates for each scanned root.
 */
public class SharePlayLibraryManager implements Runnable, FolderChangeObserver,
		IFolderChangeListener {
	static Logger log = LoggerFactory.getLogger(SharePlayLibraryManager.class);
	/**
	 * Separate "meta" logger that carries the full instance status dumps and per-file add traces,
	 * so they can be routed apart from the normal log.
	 */
	private static Logger metaLog = LoggerFactory.getLogger("meta");

	/**
	 * Group id to manager map; reads and writes happen only inside the synchronized getInstance,
	 * and no code here ever removes an entry.
	 */
	private static Map instances = new LinkedHashMap();
	/**
	 * Source of the group's peer list, including each peer's id and online status, for
	 * synchronizeDeviceLibrary and pushSyncToPeers.
	 */
	private final SecLibManager peerManager = SecLibManager.getInstance();

	/**
	 * Per-group extractor that holds the queue of files awaiting metadata and thumbnail
	 * extraction; its hasPending result gates both isOnLibraryBuilding and the saved-time
	 * snapshot.
	 */
	private MetaExtractorLauncher metaExtractor = null;
	/**
	 * Per-group synchronizer used for device info, sync, push notifications and remote requests to
	 * peers.
	 */
	DeviceSynchronizer deviceSynchronizer = null;

	String groupId = null;
	/**
	 * Current device id; it is the peer id of every local media row and is part of each local
	 * media hash.
	 */
	private String localPeerId = null;

	/**
	 * Watched root directory to its watcher. The keys also act as the allow-list for
	 * addItemToLibrary, which ignores any path that does not start with one of them.
	 */
	private final Map folderWatchers = new LinkedHashMap();
	/**
	 * True only while folderChanged is applying an event, so isOnLibraryBuilding can report the
	 * library as busy.
	 */
	private boolean folderChanging = false;
	/**
	 * Busy flag that scanLibrary and rescanLibrary set and clear in finally; rescanLibrary refuses
	 * to start while it is set.
	 */
	private boolean rescanning = false;

	// peerId, MediaTime
	private final LinkedHashMap mediaTimes = new LinkedHashMap();

	/**
	 * The four global update times start at construction and change only through markUpdated,
	 * whichever peer the update is for.
	 */
	private long audioUpdateTime = System.currentTimeMillis();
	private long videoUpdateTime = System.currentTimeMillis();
	private long imageUpdateTime = System.currentTimeMillis();
	private long documentUpdateTime = System.currentTimeMillis();

	/**
	 * Snapshot of the four global times from the last sync round without pending extraction. It
	 * starts at 0, so the first later comparison sees every kind as changed.
	 */
	private long savedAudioTime = 0;
	private long savedVideoTime = 0;
	private long savedImageTime = 0;
	private long savedDocumentTime = 0;

	/**
	 * Count of completed synchronizeDeviceLibrary rounds; while it is 0 every sync-server peer
	 * gets a forced full sync.
	 */
	private long syncCount = 0;
	/**
	 * Counts active loop passes in run, so the cloud ping happens on passes 0, 5, 10 and so on.
	 */
	private long runCount = 0;

	/**
	 * Absolute paths currently being deleted by deleteFiles. The list is static and so shared by
	 * every group's manager, and it is always guarded by skipLock so folderChanged can ignore
	 * events for those paths.
	 */
	private static ArrayList skipFiles = new ArrayList();
	private static final Object skipLock = new Object();
	private boolean paused = false;

	private SharePlayLibraryManager() {
	}

	/**
	 * Returns the cached manager for the group or builds and caches a new one. A constructor
	 * failure is logged and rethrown as a generic Exception that keeps only the logged message,
	 * and since nothing is cached in that case the next call tries again.
	 */
	public static synchronized SharePlayLibraryManager getInstance(
			String groupId) throws Exception {
		SharePlayLibraryManager instance = (SharePlayLibraryManager) instances.get(groupId);

		if (instance == null) {
			try {
				instance = new SharePlayLibraryManager(groupId);

				instances.put(groupId, instance);
			} catch (Exception e) {
				log.error("+ AllSharePlayLibraryManager.getInstance:"
						+ e.getMessage());
				throw new Exception("AllSharePlayLibraryManager instance is null");
			}
		}
		return instance;
	}

	// Returns the literal "null" for a null input.
	private static String nullToEmpty(String str) {
		return str == null ? "null" : str;
	}

	/**
	 * Validates the group id and local device id before wiring collaborators, and starts the
	 * polling thread last so run sees every field already assigned; an empty or null id throws
	 * before any thread exists.
	 */
	private SharePlayLibraryManager(String groupId) throws Exception {
		log.warn("+ AllSharePlayLibraryManager:" + nullToEmpty(groupId));

		this.groupId = groupId;

		if ((groupId == null) || (groupId.isEmpty())) {
			throw new Exception("#[LibraryManager] group Id is null");
		}

		localPeerId = SignInManager.getCurrentDeviceId();

		if ((localPeerId == null) || (localPeerId.isEmpty())) {
			throw new Exception("# AllSharePlayClient.getPeerId() is null/empty.");
		}

		metaExtractor = MetaExtractorLauncher.getInstance(groupId);

		deviceSynchronizer = DeviceSynchronizer.getInstance(groupId);

		Thread t = new Thread(this);

		t.setName("AllSharePlayLibraryManager[" + groupId + "]");
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}

	/**
	 * With a non-empty peer id the per-peer times are used; otherwise the global times are. A kind
	 * outside the four media cases returns the sum of all four, so times 1000, 2000, 3000 and 4000
	 * give "10000". A null kind throws NullPointerException from the switch.
	 */
	public final String getLastUpdate(SyncItemKind kind, String peerId) {
		if ((peerId != null) && (!peerId.isEmpty())) {
			if (!mediaTimes.containsKey(peerId)) {
				mediaTimes.put(peerId, new MediaTimes());
			}

			MediaTimes peerTime = (MediaTimes) mediaTimes.get(peerId);
			switch (kind) {
			case IMAGE:
				return String.valueOf(peerTime.imageTime);
			case VIDEO:
				return String.valueOf(peerTime.videoTime);
			case AUDIO:
				return String.valueOf(peerTime.audioTime);
			case DOCUMENT:
				return String.valueOf(peerTime.documentTime);
			}
			return String.valueOf(peerTime.imageTime + peerTime.audioTime
					+ peerTime.videoTime + peerTime.documentTime);
		}

		switch (kind) {
		case IMAGE:
			return String.valueOf(imageUpdateTime);
		case VIDEO:
			return String.valueOf(videoUpdateTime);
		case AUDIO:
			return String.valueOf(audioUpdateTime);
		case DOCUMENT:
			return String.valueOf(documentUpdateTime);
		}
		return String.valueOf(imageUpdateTime + audioUpdateTime + videoUpdateTime + documentUpdateTime);
	}

	/**
	 * Updates both the peer's times and the global times, so a change on any peer also moves the
	 * global value. A null kind still creates the peer entry but changes no time, and DB sets all
	 * four times to one shared instant.
	 */
	public final void markUpdated(SyncItemKind kind, String peerId) {
		if (!mediaTimes.containsKey(peerId)) {
			mediaTimes.put(peerId, new MediaTimes());
		}

		MediaTimes peerTime = (MediaTimes) mediaTimes.get(peerId);
		if (kind != null) {
			switch (kind) {
			case IMAGE:
				peerTime.imageTime = System.currentTimeMillis();
				break;
			case VIDEO:
				peerTime.videoTime = System.currentTimeMillis();
				break;
			case AUDIO:
				peerTime.audioTime = System.currentTimeMillis();
				break;
			case DOCUMENT:
				peerTime.documentTime = System.currentTimeMillis();
				break;
			case DB:
				long now = System.currentTimeMillis();
				peerTime.documentTime = (peerTime.audioTime = peerTime.imageTime = peerTime.videoTime = now);
				break;
			}

			switch (kind) {
			case IMAGE:
				imageUpdateTime = System.currentTimeMillis();
				break;
			case VIDEO:
				videoUpdateTime = System.currentTimeMillis();
				break;
			case AUDIO:
				audioUpdateTime = System.currentTimeMillis();
				break;
			case DOCUMENT:
				documentUpdateTime = System.currentTimeMillis();
				break;
			case DB:
				long now = System.currentTimeMillis();
				documentUpdateTime = (audioUpdateTime = imageUpdateTime = videoUpdateTime = now);
				break;
			}
		}
	}

	/**
	 * Ignores invisible files and paths registered by deleteFiles, then maps the watcher action to
	 * library changes; any other action only toggles folderChanging.
	 */
	public void folderChanged(Object sender, ChangedFile event) {
		log.info("+ AllSharePlayLibraryManager.folderChanged:"
				+ event.getFilePath());

		if (!event.isVisible()) {
			return;
		}
		if (isSkipFile(event.getFilePath())) {
			return;
		}

		folderChanging = true;

		switch (event.getAction()) {
		case FILE_ACTION_ADDED:
			addItemToLibrary(event.getFilePath());

			break;
		case FILE_ACTION_REMOVED:
			removeItemFromLibrary(event.getFilePath());

			break;
		case FILE_ACTION_MODIFIED:
		case FILE_ACTION_RENAMED_MODIFIED:
			// Modified and renamed events first drop rows under the old path, then add the new
			// path, which re-checks size, date and version so changed content gets extracted
			// again.
			removeItemFromLibrary(event.getOldFilePath());
			addItemToLibrary(event.getFilePath());

			break;
		}

		folderChanging = false;
	}

	/**
	 * Stops watching each root and marks every row under it unused. An empty list returns false
	 * without touching anything. The first exception aborts the remaining directories and returns
	 * false before markUpdated runs, and the directories are reduced to their outermost paths
	 * first.
	 */
	public final boolean clearLibrary(List directories) {
		metaLog.warn("+ AllSharePlayLibraryManager.clearLibrary:" + directories);
		metaLog.warn("+ Before AllSharePlayLibraryManager.clearLibrary instance status: " + toString());

		if (directories.size() > 0) {
			directories = app.upnp.DeviceXmlParser.removeNestedPaths(directories);
			log.warn("+ DirectoryUtil.removeSubFolder:" + directories);

			try {
				Iterator i = directories.iterator();

				while (i.hasNext()) {
					String directory = (String) i.next();

					if (folderWatchers.containsKey(directory)) {
						FolderWatcher fw = (FolderWatcher) folderWatchers.remove(directory);
						// finalize is called directly here to shut the watcher down once it has
						// been removed from the map.
						fw.finalize();
					}

					// Queued extraction for files under the directory is withdrawn first, then the
					// loop pauses two seconds per directory before the DAO update, so clearing
					// three roots takes at least six seconds.
					metaExtractor.removeByPath(localPeerId, new File(directory));
					Thread.sleep(2000L);

					int mediaDeleteCount = MediaDao.getInstance(groupId).updateUseYnByPathPrefix(localPeerId, directory, "N");

					JSONObject userInfo = SignInManager.getUserInfo(groupId);

					String defaultfolder = userInfo.getJSONObject("folders").getJSONObject("sharedfolders").getString("defaultfolder");

					// The default shared folder stays in the library even when a parent root is
					// cleared. With directory C:\Media and default folder C:\Media\Shared,
					// "C:\Media\" is contained, so rows under the default folder are set back to
					// "Y" and that count is subtracted from the logged total. The match uses a
					// backslash, so only backslash-separated paths qualify.
					if (defaultfolder.contains(directory + "\\")) {
						mediaDeleteCount -= MediaDao.getInstance(groupId).updateUseYnByPathPrefix(localPeerId, defaultfolder, "Y");
					}

					log.warn("+ mediaDeleteCount:" + mediaDeleteCount);
				}

				markUpdated(SyncItemKind.DB, localPeerId);
			} catch (Exception e) {
				log.error(toString());
				log.error("+ clearLibrary Error:" + e.getMessage());

				return false;
			}
		} else {
			return false;
		}
		metaLog.warn("+ After AllSharePlayLibraryManager.clearLibrary instance status: " + toString());

		return true;
	}

	/**
	 * Makes the library match exactly the given roots. Folder paths stored in the DAO that fall
	 * under none of the roots are cleared, then the roots are scanned. With stored folders C:\A\x
	 * and C:\B\y and roots [C:\A], only C:\B\y is cleared. The test is a plain string prefix, so a
	 * stored C:\AB\z would also count as under C:\A.
	 */
	public final boolean rescanLibrary(List directories) {
		metaLog.warn("+ AllSharePlayLibrary.rescanLibrary:" + directories);
		metaLog.warn("+ Before AllSharePlayLibraryManager.rescanLibrary instance status: " + toString());
		try {
			if (rescanning) {
				log.warn("+ Library is already on Rescanning.");

				return false;
			}

			rescanning = true;

			directories = app.upnp.DeviceXmlParser.removeNestedPaths(directories);
			log.warn("+ DirectoryUtil.removeSubFolder:" + directories);

			List removedFolders = new ArrayList();
			MediaDao mDao = MediaDao.getInstance(groupId);
			ArrayList<TypedMap> folderList = mDao.getFolderPaths(localPeerId);
			for (TypedMap folderPaths : folderList) {
				String folderPath = folderPaths.getString("FolderPath");
				boolean isFolderPath = false;
				for (String directory : (List<String>) directories) {
					if (folderPath.startsWith(directory)) {
						isFolderPath = true;

						break;
					}
				}

				if (!isFolderPath) {
					removedFolders.add(folderPath);
				}
			}

			// clearLibrary's boolean result is not checked, so a failed clear still proceeds to
			// the scan.
			if (removedFolders.size() > 0) {
				clearLibrary(removedFolders);
			}

			scanLibrary(directories);
		} catch (Exception e) {
			log.error(toString());
			log.error("+ scanLibrary Error:" + e.getMessage());

			return false;
		} finally {
			rescanning = false;
		}
		metaLog.warn("+ After AllSharePlayLibraryManager.rescanLibrary instance status: " + toString());

		return true;
	}

	/**
	 * First marks rows whose files no longer exist as unused. It then makes sure each visible root
	 * has a watcher and adds the root's files unless nothing appears to have changed. It returns
	 * false on the first exception, and markUpdated(DB) runs only when every root was handled.
	 */
	public final boolean scanLibrary(List directories) {
		metaLog.warn("+ AllSharePlayLibrary.scanLibrary:" + directories);
		metaLog.warn("+ Before AllSharePlayLibraryManager.scanLibrary instance status: " + toString());

		try {
			rescanning = true;

			directories = app.upnp.DeviceXmlParser.removeNestedPaths(directories);
			log.warn("+ DirectoryUtil.removeSubFolder:" + directories);

			MediaDao mDao = MediaDao.getInstance(groupId);

			int deleteItemCountFileNotExist = mDao.updateUseYnIfMissing(localPeerId, "N");

			log.warn("+ deleteItemCountFileNotExist:" + deleteItemCountFileNotExist);
			Iterator i;
			for (i = directories.iterator(); i.hasNext();) {
				String directory = (String) i.next();

				File f = new File(directory);

				// Hidden roots are skipped entirely, with neither a watcher nor a scan, whether
				// hidden by file attribute or by the path rule.
				if ((f.isHidden()) || (link.util.system.FileUtil.isHiddenPath(directory))) {
					log.warn("+ Skip AddItemToLibrary:Directory[" + directory + "] is Hidden.");
				} else {
					if (!folderWatchers.containsKey(directory)) {
						FolderWatcher newFolder = FolderWatcher.create(this);
						newFolder.start(directory);

						folderWatchers.put(directory, newFolder);
					}

					boolean isnewfile = true;

					// A root is skipped only when both its file count and size match the stored
					// summary and the DAO reports no row needing a newer extractor version; a null
					// from hasNewerVersionInDirectory counts as nothing to upgrade.
					if ((!isDirectoryMediaChanged(directory)) && (mDao.hasNewerVersionInDirectory(localPeerId, directory, MetaExtractorLauncher.VERSION) == null)) {

						log.warn("+ Skip AddItemToLibrary:Directory[" + directory + "] media is unchanged.");

						isnewfile = false;
					}

					if (isnewfile) {
						addItemToLibrary(directory);
					}
				}
			}

			markUpdated(SyncItemKind.DB, localPeerId);
		} catch (Exception e) {
			log.error(toString());
			log.error("+ scanLibrary Error:" + e.getMessage());

			return false;
		} finally {
			rescanning = false;
		}
		metaLog.warn("+ After AllSharePlayLibraryManager.scanLibrary instance status: " + toString());

		return true;
	}

	/**
	 * Compares the stored count and byte total for the directory with a fresh walk of the disk. If
	 * the DB holds Count 10 and SizeBytes 5000 and the walk finds 11 files, it returns true. Any
	 * exception, such as a missing summary row, returns false, so the directory is treated as
	 * unchanged.
	 */
	private boolean isDirectoryMediaChanged(String directory) {
		try {
			TypedMap mediaInfo = MediaDao.getInstance(groupId).getDirectorySummary(localPeerId, directory);

			log.warn("+ mediaInfo[" + groupId + "]" + " : " + mediaInfo);

			File directoryFile = new File(directory);

			FolderSizeCalculator fsc = new FolderSizeCalculator(directoryFile);

			long mediasize = fsc.totalSize;
			long mediacount = fsc.fileCount;

			log.warn("+ directoryMediaReader.mediaCount[" + groupId + "]" + " : " + mediacount);
			log.warn("+ directoryMediaReader.mediaSize[" + groupId + "]" + " : " + mediasize);

			if ((mediacount != mediaInfo.getDecimal("Count").longValue()) || (mediasize != mediaInfo.getDecimal("SizeBytes").longValue())) {
				return true;
			}

			return false;
		} catch (Exception e) {
			log.error(toString());
			log.error("+ isDirectoryMediaChanged Checking Error:" + e.getMessage());
		}
		return false;
	}

	/**
	 * Empties the sync journal and stores a new DB key equal to the current time in milliseconds;
	 * if no key row exists a new map is saved. Errors are only logged.
	 */
	public final void resetSyncJournal() {
		log.warn("+ AllSharePlayLibraryManager.resetSyncJounalDB");
		try {
			int journalDeleteCount = MediaDao.getInstance(groupId).clearJournal();

			log.warn("+ journalDeleteCount:" + journalDeleteCount);

			TypedMap dbKeyMap = MediaDao.getInstance(groupId).getDbKey();

			if (dbKeyMap == null) {
				dbKeyMap = new TypedMap();
			}
			dbKeyMap.putString("DBKey", Long.toString(System.currentTimeMillis()));

			int infoDBKeyUpdateCount = MediaDao.getInstance(groupId).saveDbKey(dbKeyMap);

			log.warn("+ infoDBKeyUpdateCount:" + infoDBKeyUpdateCount);
		} catch (Exception e) {
			log.error(toString());
			log.error("+ resetSyncJounalDB: " + e.getMessage());
		}
	}

	/**
	 * One polling round over the group's peers. The local peer, peers whose status is not 1, and
	 * peers whose capabilities do not report syncServer are skipped. Per-peer failures are logged
	 * and the loop goes on, while a failure to fetch the peer list returns false and leaves
	 * syncCount unchanged.
	 */
	private boolean synchronizeDeviceLibrary() {
		try {
			Vector peerInfoList = new Vector();
			peerManager.getGroupPeerList(groupId, peerInfoList);

			metaLog.info("+ peerInfoList.size():" + peerInfoList.size());

			for (Iterator iterator = peerInfoList.iterator(); iterator.hasNext();) {
				PeerInfo peerInfo = (PeerInfo) iterator.next();

				metaLog.info("+ groupId:" + groupId);
				metaLog.info("+ peerId:" + peerInfo.getPeer_id());
				metaLog.info("+ peerStatus:" + peerInfo.getPeer_status());
				metaLog.info("+ localIp:" + peerInfo.getLocal_ip());
				metaLog.info("+ servicePort:" + peerInfo.getService_port());
				try {
					if (localPeerId.equalsIgnoreCase(peerInfo.getPeer_id())) {
						continue;
					}

					if (peerInfo.getPeer_status() != 1) {
						continue;
					}

					JSONObject deviceinfo = deviceSynchronizer.getDeviceInfo(peerInfo.getPeer_id());

					boolean isSyncer = false;
					// A missing capabilities object or flag makes the getter throw; the empty
					// catch leaves the value false, so such peers are treated as lacking the
					// capability.
					try {
						isSyncer = deviceinfo.getJSONObject("zCapabilities").getBoolean("syncServer");
					} catch (Exception e) {
					}
					boolean supportsPush = false;
					try {
						supportsPush = deviceinfo.getJSONObject("zCapabilities").getBoolean("supportsPush");
					} catch (Exception e) {
					}
					String version = extractVersion(deviceinfo);
					if (isSyncer) {
						// On the first completed round every sync-server peer gets a forced sync
						// with its reported version, a push if it supports one, and a 228x228
						// download request for each of its rows that has no thumbnail yet.
						if (syncCount == 0L) {
							deviceSynchronizer.forceSync(groupId, peerInfo.getPeer_id(), version);

							if (supportsPush) {
								deviceSynchronizer.notifyContentChanged(peerInfo.getPeer_id());
							}

							ThumbnailDownloader remoteCmdHolder = ThumbnailDownloader.getInstance(groupId);

							ArrayList<TypedMap> mlist = MediaDao.getInstance(groupId).listMissingThumbnails(peerInfo.getPeer_id());
							for (TypedMap m : mlist) {
								remoteCmdHolder.enqueue(m.getString("PeerId"), m.getString("MediaType"), m.getString("Hash"), m.getString("ThumbnailUri"), m.getString("FileName"), "228x228");
							}
						} else {
							// On later rounds a peer is synced only when the synchronizer marks it
							// pending, and pushed only when some global time differs from the
							// saved snapshot.
							if (deviceSynchronizer.isPending(peerInfo.getPeer_id())) {
								deviceSynchronizer.sync(groupId, peerInfo.getPeer_id(), version);
							}

							if (((savedAudioTime != audioUpdateTime) || (savedVideoTime != videoUpdateTime) || (savedImageTime != imageUpdateTime) || (savedDocumentTime != documentUpdateTime)) && (supportsPush)) {
								deviceSynchronizer.notifyContentChanged(peerInfo.getPeer_id());
							}
						}
					}
				} catch (Exception e) {
					log.error(toString());
					log.error("+ synchronizeDeviceLibrary:" + e.getMessage());
				}
			}
			// The snapshot is refreshed only when extraction is idle, so while files are still
			// being extracted every round keeps notifying push-capable peers.
			if (metaExtractor.hasPending() == false) {
				savedAudioTime = audioUpdateTime;
				savedVideoTime = videoUpdateTime;
				savedImageTime = imageUpdateTime;
				savedDocumentTime = documentUpdateTime;
			}
		} catch (Exception e) {
			log.error(toString());
			log.error("+ synchronizeDeviceLibrary:" + e.getMessage());

			return false;
		}
		syncCount += 1L;

		return true;
	}

	/**
	 * Each call creates and starts its own TimeoutWatchdog bound to this manager; separate calls
	 * are not merged.
	 */
	public final void scheduleSync(long delayMillis) {
		TimeoutWatchdog timeout = new TimeoutWatchdog(this, delayMillis);
		timeout.start();
	}

	/**
	 * Sends a content-changed notification to every online, push-capable peer other than this
	 * device. Peers with a null id are skipped, and any exception ends the loop for the peers that
	 * remain.
	 */
	public final void pushSyncToPeers() {
		Vector peerInfoList = new Vector();
		try {
			peerManager.getGroupPeerList(groupId, peerInfoList);

			log.info("+ peerInfoList.size():" + peerInfoList.size());

			for (Iterator iterator = peerInfoList.iterator(); iterator.hasNext();) {
				PeerInfo peerInfo = (PeerInfo) iterator.next();

				String peerId = peerInfo.getPeer_id();
				if ((peerId != null) && (!peerId.equalsIgnoreCase(localPeerId))) {
					if (peerInfo.getPeer_status() != 1) {
						continue;
					}

					JSONObject deviceinfo = deviceSynchronizer.getDeviceInfo(peerId);

					boolean supportsPush = false;
					try {
						supportsPush = deviceinfo.getJSONObject("zCapabilities").getBoolean("supportsPush");
					} catch (Exception e) {
					}

					if (supportsPush) {
						deviceSynchronizer.notifyContentChanged(peerId);
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Reads the version string from the device info's phone object, or returns "" when either key
	 * is absent; {"phone":{"pCloudVersion":"2.1"}} gives "2.1". A null device info throws, and
	 * callers catch that.
	 */
	static String extractVersion(JSONObject deviceinfo) {
		String version = "";
		if (deviceinfo.has("phone")) {
			JSONObject phoneinfo = deviceinfo.getJSONObject("phone");
			if (phoneinfo.has("pCloudVersion")) {
				version = phoneinfo.getString("pCloudVersion");
			}
		}
		return version;
	}

	/**
	 * Asks the cloud storage sync manager to sync this group with a fixed 100000 value, and
	 * returns true unless that call throws.
	 */
	private boolean pingLibrary(long delayMillis) {
		try {
			CloudStorageSyncManager.getInstance().doSync(groupId, 100000L);
			return true;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return false;
	}

	/**
	 * Acts only on paths under a watched root and returns after the first matching root.
	 * Directories recurse into each child, and every child is checked against the roots again. A
	 * file is re-extracted unless its stored row matches the current extractor version, size and
	 * modification second and still has its thumbnail on disk; otherwise its row is just switched
	 * back to "Y".
	 */
	private boolean addItemToLibrary(String filePath) {
		for (Iterator i = folderWatchers.keySet().iterator(); i.hasNext();) {
			if (filePath.startsWith((String) i.next())) {
				boolean needToUpdate = false;

				metaLog.info(" + AllSharePlayLibraryManager.addItemToLibrary():" + filePath);
				try {
					File path = new File(filePath);
					if (path.isHidden()) {
						return false;
					}
					if (path.isDirectory()) {
						File[] files = path.listFiles();
						if (files != null) {
							for (File child : files) {
								addItemToLibrary(child.getAbsolutePath());
							}
						}

					} else {
						if (!link.util.file.FileTypes.isSupported(path)) {
							return false;
						}
						// The hash combines the local peer id with the path, so the same path on
						// another device maps to a different row.
						String mediaHash = sconnect.io.File.MD5(localPeerId + filePath);

						boolean metaExists = false;

						if (MediaDao.getInstance(groupId).hasMedia(localPeerId, mediaHash)) {
							TypedMap media = MediaDao.getInstance(groupId).getMediaStatus(localPeerId, mediaHash);

							if (media.getString("Version").equals(MetaExtractorLauncher.VERSION)) {
								long fileSize = path.length();
								// Stored dates are in whole seconds, so a lastModified of
								// 1700000000123 ms compares as 1700000000.
								long fileModifiedDate = path.lastModified() / 1000L;
								if ((fileSize == media.getDecimal("FileSize").longValue()) && (fileModifiedDate == media.getDecimal("FileModifiedDateLocal").longValue())) {
									metaExists = true;
								}

							}

							// A row that exists but is not in use counts as a library change even
							// when its metadata is current, so markUpdated runs.
							if (!"Y".equals(media.getString("UseYn"))) {
								needToUpdate = true;
							}

							boolean thumbnailExists = false;

							String thumbnailUri = media.getString("ThumbnailUri");

							if ((thumbnailUri != null) && (!thumbnailUri.isEmpty())) {
								thumbnailExists = true;
							}

							if (thumbnailExists) {
								// A row whose ThumbnailUri is set but whose thumbnail file is
								// missing or empty is sent for extraction again even if the
								// version, size and date match.
								File thumbnail = new File(thumbnailPath(localPeerId, mediaHash));
								if ((!thumbnail.exists()) || (thumbnail.length() == 0L)) {
									metaExists = false;
								}
							}
						}

						if (!metaExists) {
							// A file that is already queued is left alone, so repeated events for
							// the same file neither queue it twice nor mark an update.
							if (!metaExtractor.isQueued(localPeerId, path)) {
								metaExtractor.launch(localPeerId, path, mediaHash);
								needToUpdate = true;
							}
						} else {
							MediaDao.getInstance(groupId).updateUseYnByHash(localPeerId, mediaHash, "Y");
						}
					}
				} catch (Exception e) {
					log.error(toString());
					log.error("+ addItemToLibrary:" + e.getMessage());

					return false;
				}
				if (needToUpdate) {
					markUpdated(SyncItemKind.DB, localPeerId);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Works by path prefix, so a directory path withdraws queued extraction and unmarks every row
	 * beneath it. It does not check the watched roots, and it bumps the timestamps only when at
	 * least one row changed.
	 */
	public final boolean removeItemFromLibrary(String filePath) {
		log.debug("+ removeItemFromLibrary" + ",filePath : " + filePath
				+ ",groupId: " + groupId);
		try {
			metaExtractor.removeByPath(localPeerId, new File(filePath));

			int deleteFileCount = MediaDao.getInstance(groupId).updateUseYnByPathPrefix(localPeerId, filePath, "N");
			if (deleteFileCount > 0) {
				markUpdated(SyncItemKind.DB, localPeerId);
			}
			return true;
		} catch (Exception e) {
			log.error(toString());
			log.error("+ removeItemFromLibrary:" + e.getMessage());
		}
		return false;
	}

	/**
	 * For the local peer the library is busy while scanning, while a folder event is being
	 * applied, or while extraction is pending. For another peer it is busy only while the
	 * synchronizer has that peer queued. For a null or empty id any of those conditions counts, or
	 * any synchronizer work at all. Errors return false.
	 */
	public final boolean isOnLibraryBuilding(String peerId) {
		metaLog.info(toString());
		try {
			if ((peerId != null) && (!peerId.isEmpty())) {
				if (localPeerId.equals(peerId)) {
					if (rescanning) {
						return true;
					}
					if (folderChanging) {
						return true;
					}

					if (metaExtractor.hasPending()) {
						return true;
					}
					return false;
				}

				if (deviceSynchronizer.isQueued(peerId)) {
					return true;
				}

			} else {
				if (rescanning) {
					return true;
				}
				if (folderChanging) {
					return true;
				}

				if (metaExtractor.hasPending()) {
					return true;
				}

				if (deviceSynchronizer.hasWork()) {
					return true;
				}

				return false;
			}
		} catch (Exception e) {
			log.error(toString());
			log.error("+ isOnLibraryBuilding Checking Error: "
					+ e.getMessage());
		}
		return false;
	}

	@lombok.SneakyThrows
	public final int countMediaItems(MediaType mediaType, String peerId) {
		switch (mediaType) {
		case Image:
			return MediaDao.getInstance(groupId).countMedia(peerId, "Image");
		case Document:
			return MediaDao.getInstance(groupId).countMedia(peerId, "Document");
		case Audio:
			return MediaDao.getInstance(groupId).countMedia(peerId, "Audio");
		case Video:
			return MediaDao.getInstance(groupId).countMedia(peerId, "Video");
		}
		return MediaDao.getInstance(groupId).countMedia(peerId, "");
	}

	@lombok.SneakyThrows
	public final long getMediaTotalSize(MediaType mediaType, String peerId) {
		switch (mediaType) {
		case Image:
			return MediaDao.getInstance(groupId).sumMediaSize(peerId, "Image");
		case Document:
			return MediaDao.getInstance(groupId).sumMediaSize(peerId, "Document");
		case Audio:
			return MediaDao.getInstance(groupId).sumMediaSize(peerId, "Audio");
		case Video:
			return MediaDao.getInstance(groupId).sumMediaSize(peerId, "Video");
		}
		return MediaDao.getInstance(groupId).sumMediaSize(peerId, "");
	}

	/**
	 * An empty peer id searches every device from loadPeerIds, matching rows by m.PeerId. For
	 * another peer with no start or end id, a daemon thread starts a remote sync but is not waited
	 * on, so the results come from rows already stored. Errors return an empty list.
	 */
	public final ArrayList searchItems(MediaType objectType, String peerId,
			String search, String searchAll, String sort, boolean isDescending,
			String startId, String endId, int pageSize) {
		metaLog.warn(toString());

		boolean isMultiLink = false;
		String idField = null;
		ArrayList peerIdList = null;

		if ((peerId == null) || (peerId.isEmpty())) {
			isMultiLink = true;
			idField = "m.PeerId";

			peerIdList = loadPeerIds();
		} else if (!localPeerId.equals(peerId)) {
			if (((startId == null) || (startId.isEmpty()))
					&& ((endId == null) || (endId.isEmpty()))) {

				Thread t = new Thread(new RemoteItemSyncTask(this, peerId,
						objectType));

				t.setDaemon(true);
				t.setName("SyncThread");
				t.start();
			}
		}

		ArrayList items = new ArrayList();
		try {
			MediaProvider provider = MediaProvider.createProvider(objectType);
			items = provider.listItems(groupId, peerId, search,
					searchAll, sort, isDescending, startId, endId,
					pageSize, isMultiLink, idField, peerIdList, false);
		} catch (Exception e) {
			log.error(toString());
			log.error("+ searchItemSortedList:" + e.getMessage());
		}

		return items;
	}

	/**
	 * Delegates with isDescending false, so the count always comes from the provider's addItems
	 * branch.
	 */
	public final int countSearchResults(MediaType objectType, String peerId,
			String search, String searchAll) {
		return countSearchResultsFiltered(objectType,peerId, search, searchAll, false);
	}

	/**
	 * An empty or null peer id switches to a multi-device query over loadPeerIds, and a null peer
	 * id is then passed as "". The isDescending flag chooses between the provider's removeItems
	 * and addItems. Errors return 0.
	 */
	public final int countSearchResultsFiltered(MediaType objectType, String peerId, String searchAll, String sort, boolean isDescending){

		boolean isMultiLink = false;
		String idField = null;
		ArrayList peerIdList = null;
		if ((peerId == null) || (peerId.isEmpty())) {
			isMultiLink = true;
			idField = "m.PeerId";
			peerIdList = loadPeerIds();
		}

		try {
			if(isDescending) {
				if (peerId != null) {
					return MediaProvider.createProvider(objectType)
							.removeItems(groupId, peerId, searchAll, sort,
									 isMultiLink, idField, peerIdList);
				}
				return MediaProvider.createProvider(objectType)
						.removeItems(groupId, "", searchAll, sort,
								 isMultiLink, idField, peerIdList);
			}

			if (peerId != null) {
				return MediaProvider.createProvider(objectType)
						.addItems(groupId, peerId, searchAll, sort,
								isMultiLink, idField, peerIdList);
			}
			return MediaProvider.createProvider(objectType)
					.addItems(groupId, "", searchAll, sort,
							isMultiLink, idField, peerIdList);

		} catch (Exception e) {
			log.error(toString());
			log.error("+ searchItemCount:" + e.getMessage());
		}
		return 0;
	}

	/**
	 * Same as buildContentList but without items in the recycle bin.
	 */
	public final ArrayList getContentList(String peerId, JSONObject in) {
		return buildContentList(peerId, in, false);
	}

	/**
	 * Turns a JSON selection into a flat list of media items. The selection has a view, an
	 * optional top-level "items" list, a "depth1" list and a "depth2" list of per-parent
	 * selections. Results of the three parts are appended in that order and never deduplicated.
	 * Any exception stops processing and returns the items gathered so far.
	 */
	public final ArrayList buildContentList(String peerId, JSONObject in,
			boolean includeRecycleBin) {
		ArrayList returnObj = new ArrayList();
		try {
			JSONObject items = in;
			// Accepts either a wrapper whose "items" is an object or the selection itself. When
			// "items" is an array, getJSONObject fails and the original object is used, and that
			// array is then read as the top-level selection.
			if (!in.isNull("items")) {
				try {
					items = in.getJSONObject("items");
				} catch (Exception localException) {
				}
			}
			String search = !items.isNull("search") ? items.getString("search")
					: null;
			String searchAll = !items.isNull("searchAll") ? items
					.getString("searchAll") : null;

			String view = !items.isNull("view") ? items.getString("view")
					: null;
			boolean isFolderView = !items.isNull("isFolderView") ? items
					.getBoolean("isFolderView") : false;
			String sort = !items.isNull("sort") ? items.getString("sort") : "";
			// Sort direction and field come from the request's sort string through the parser. An
			// empty sort leaves sortExp null, so the providers' default order applies.
			boolean isDescending = app.upnp.DeviceXmlParser.isUnknownSort(sort);
			String sortExp = (sort == null) || (sort.isEmpty()) ? null : app.upnp.DeviceXmlParser.sortFieldName(sort, isFolderView);

			String startId = !items.isNull("startId") ? items
					.getString("startId") : "";

			MediaType objectType = MediaType.Unknown;

			// The view and the folder flag choose the provider type; SONG with isFolderView gives
			// FolderAudio. FOLDER_ALL without the folder flag and any unknown view throw, which
			// ends the method with an empty list.
			if ("IMAGE".equalsIgnoreCase(view)) {
				if (isFolderView) {
					objectType = MediaType.FolderImage;
				} else {
					objectType = MediaType.Image;
				}
			} else if ("SONG".equalsIgnoreCase(view)) {
				if (isFolderView) {
					objectType = MediaType.FolderAudio;
				} else {
					objectType = MediaType.Audio;
				}
			} else if ("CLIP".equalsIgnoreCase(view)) {
				if (isFolderView) {
					objectType = MediaType.FolderVideo;
				} else {
					objectType = MediaType.Video;
				}
			} else if (("DOC".equalsIgnoreCase(view))
					|| ("DOCUMENT".equalsIgnoreCase(view))) {
				if (isFolderView) {
					objectType = MediaType.FolderDocument;
				} else {
					objectType = MediaType.Document;
				}
			} else if (("FOLDER_ALL".equalsIgnoreCase(view)) && (isFolderView)) {
				objectType = MediaType.FolderAll;
			} else if ("ALBUM".equalsIgnoreCase(view)) {
				objectType = MediaType.Album;
			} else if ("ARTIST".equalsIgnoreCase(view)) {
				objectType = MediaType.Artist;
			} else if ("GENRE".equalsIgnoreCase(view)) {
				objectType = MediaType.Genre;
			} else {
				throw new Exception("Invalid view name["
						+ nullToEmpty(view) + "]");
			}

			if (!items.isNull("items")) {
				JSONArray deviceItems = items.getJSONArray("items");
				// Any status other than EXCLUDE means the listed hashes are included; in exclude
				// mode everything except them is selected. A missing status key throws.
				boolean isIncluding = !"EXCLUDE".equalsIgnoreCase(items.getString("status"));

				List<String> mediaHashes = new ArrayList<String>();
				for (int i = 0; i < deviceItems.length(); i++) {
					mediaHashes.add(deviceItems.getString(i));
				}

				// The top-level selection is the only one that honours startId; its children are
				// then expanded with no sort or filter.
				ArrayList itemList = MediaProvider.createProvider(objectType).listItems(
								groupId, peerId, search, searchAll, sortExp, isDescending, startId, null, Integer.MAX_VALUE, isIncluding, getIdField(objectType), mediaHashes, includeRecycleBin);

				for (Iterator iterator = itemList.iterator(); iterator
						.hasNext();) {
					MediaItem item = (MediaItem) iterator.next();
					switch (objectType) {
					case Image:
					case Document:
					case Audio:
					case Video:
						returnObj.add(item);
						break;
					case Album:
						Album artistItem = (Album) item;
						returnObj.addAll(artistItem.listSongs(
								null, false, null, null, Integer.MAX_VALUE,
								false, null, includeRecycleBin));
						break;
					case Artist:
						Artist genreItem = (Artist) item;
						returnObj.addAll(genreItem.listSongs(
								null, false, null, null, Integer.MAX_VALUE,
								false, null, includeRecycleBin));
						break;
					case Genre:
						Album2 albumItem = (Album2) item;
						returnObj.addAll(albumItem.loadSongs(
								null, false, null, null, Integer.MAX_VALUE, 
								false, null, includeRecycleBin));
						break;
					case FolderImage:
					case FolderDocument:
					case FolderAudio:
					case FolderVideo:
					case FolderAll:
						Folder folderItem = (Folder) item;
						returnObj.addAll(folderItem.listItems(null, false,
								null, null, Integer.MAX_VALUE, 
								false, null, includeRecycleBin));
						break;
					default:
						throw new Exception("Invalid ObjectType:"
								+ objectType);
					}
				}
			}

			if (!items.isNull("depth1")) {
				JSONObject depth1Item = items.getJSONObject("depth1");
				JSONArray deviceItems = depth1Item.getJSONArray("items");
				boolean isIncluding = !"EXCLUDE".equalsIgnoreCase(depth1Item.getString("status"));

				List<String> mediaHashes = new ArrayList<String>();
				for (int i = 0; i < deviceItems.length(); i++) {
					mediaHashes.add(deviceItems.getString(i));
				}

				// Depth1 children are expanded with the request's sort, unlike the top-level
				// selection.
				ArrayList itemList = MediaProvider.createProvider(objectType).listItems(
								groupId, peerId, search, searchAll, sortExp, isDescending, null, null, Integer.MAX_VALUE, isIncluding, getIdField(objectType), mediaHashes, includeRecycleBin);

				for (Iterator iterator = itemList.iterator(); iterator
						.hasNext();) {
					MediaItem item = (MediaItem) iterator.next();
					switch (objectType) {
					case Image:
					case Document:
					case Audio:
					case Video: 
						returnObj.add(item);
						break;
					case Album:
						Album artistItem = (Album) item;
						returnObj.addAll(artistItem.listSongs(
								sortExp, isDescending, null, null, Integer.MAX_VALUE, 
								false, null, includeRecycleBin));
						break;
					case Artist:
						Artist genreItem = (Artist) item;
						returnObj.addAll(genreItem.listSongs(
								sortExp, isDescending, null, null, Integer.MAX_VALUE, 
								false, null, includeRecycleBin));
						break;
					case Genre:
						Album2 songItem = (Album2) item;
						returnObj.addAll(songItem.loadSongs(
								sortExp, isDescending, null, null, Integer.MAX_VALUE, 
								false, null, includeRecycleBin));
						break;
					case FolderImage:
					case FolderDocument:
					case FolderAudio:
					case FolderVideo:
					case FolderAll:
						Folder folderItem = (Folder) item;
						returnObj.addAll(folderItem.listItems(
								sortExp, isDescending, null, null, Integer.MAX_VALUE, 
								false, null, includeRecycleBin));
						break;
					default:
						throw new Exception("Invalid ObjectType:"
								+ objectType);
					}
				}
			}
			if (!items.isNull("depth2")) {
				JSONArray depth2Item = items.getJSONArray("depth2");
				for (int i = 0; i < depth2Item.length(); i++) {
					JSONObject mediaObtype = depth2Item.getJSONObject(i);
					String pItemId = mediaObtype.getString("id");
					boolean isIncluding = !"EXCLUDE".equalsIgnoreCase(mediaObtype.getString("status"));

					JSONArray deviceItems = mediaObtype.getJSONArray("items");

					List<String> mediaHashes = new ArrayList<String>();

					for (int j = 0; j < deviceItems.length(); j++) {
						mediaHashes.add(deviceItems.getString(j));
					}

					// Depth2 looks up each parent by its id, then applies that entry's own hash
					// list and include flag to the parent's children. A parent that cannot be
					// found is skipped silently.
					MediaItem item = getItemByType(objectType,
							peerId, pItemId);
					if (item != null) {
						switch (item.getType()) {
						case Image:
						case Document:
						case Audio:
						case Video:
							returnObj.add(item);
							break;
						case Album:
							Album artistItem = (Album) item;
							returnObj.addAll(artistItem
									.listSongs(sortExp,
											isDescending, 
											null, null, 
											Integer.MAX_VALUE,
											isIncluding, mediaHashes,
											includeRecycleBin));

							break;
						case Artist:
							Artist genreItem = (Artist) item;
							returnObj.addAll(genreItem
									.listSongs(sortExp,
											isDescending, 
											null, null, 
											Integer.MAX_VALUE,
											isIncluding, mediaHashes,
											includeRecycleBin));

							break;
						case Genre:
							Album2 songItem = (Album2) item;
							returnObj.addAll(songItem
									.loadSongs(sortExp,
											isDescending, 
											null, null, 
											Integer.MAX_VALUE,
											isIncluding, mediaHashes,
											includeRecycleBin));

							break;
						case FolderImage:
						case FolderDocument:
						case FolderAudio:
						case FolderVideo:
						case FolderAll:
							Folder folderItem = (Folder) item;
							returnObj.addAll(folderItem
									.listItems(sortExp,
											isDescending, 
											null, null, 
											Integer.MAX_VALUE,
											isIncluding, mediaHashes,
											includeRecycleBin));

							break;
						default:
							throw new Exception("Invalid ObjectType:"
									+ objectType);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(toString());
			log.error("+ buildContentList:" + e.getMessage());
		}
		return returnObj;
	}

	/**
	 * Column matched against the hash list for each type. Plain media match by hash, groupings by
	 * their own id column and folder views by folder id; any other type gives null.
	 */
	private static String getIdField(MediaType objectType) {
		String idField = null;

		switch (objectType) {
		case Image:
			idField = "m.Hash";
			break;
		case Audio:
			idField = "m.Hash";
			break;
		case Video:
			idField = "m.Hash";
			break;
		case Document:
			idField = "m.Hash";
			break;
		case Album:
			idField = "m.AlbumId";
			break;
		case Artist:
			idField = "m.PerformerId";
			break;
		case Genre:
			idField = "m.GenreId";
			break;
		case FolderImage:
		case FolderAudio:
		case FolderVideo:
		case FolderDocument:
		case FolderAll:
			idField = "m.FolderId";
			break;
		}

		return idField;
	}

	/**
	 * For a forward page (startIndex >= 0) it is the first page only when no sort is given. For a
	 * backward page, fewer items than |startIndex| means the start was reached; for example
	 * startIndex -20 with 15 items returns true. Otherwise the first item's row number is compared
	 * with nFirstId, and a row number that is not an integer throws NumberFormatException.
	 */
	public static boolean matchesFirstPage(String sortExpr, String search,
			int startIndex, List mos, int nFirstId) {
		if (startIndex >= 0) {
			return ((sortExpr == null) || (sortExpr.isEmpty()))
					|| (sortExpr.trim().length() <= 0);
		}
		if (mos.size() < Math.abs(startIndex)) {
			return true;
		}

		return Integer.parseInt(((MediaItem) mos.get(0)).rowNum) == nFirstId;
	}

	/**
	 * Mirror of matchesFirstPage. A forward page with fewer items than startIndex is the last one;
	 * otherwise the last row number must equal nLastId, so 20 items ending at rowNum "40" with
	 * nLastId 40 gives true. A backward page counts as last only when no sort is given.
	 */
	public static boolean matchesLastPage(String sortExpr, String search,
			int startIndex, List mos, int nLastId) {
		if (startIndex >= 0) {
			if (mos.size() < startIndex) {
				return true;
			}

			return Integer.parseInt(((MediaItem) mos.get(mos.size() - 1)).rowNum) == nLastId;
		}

		return ((sortExpr == null) || (sortExpr.isEmpty()))
				|| (sortExpr.trim().length() <= 0);
	}

	/**
	 * Every failure, including provider creation, yields null so callers can try another type.
	 */
	public final MediaItem getItemByType(MediaType objectType,
			String peerId, String mediaHash) {
		try {
			MediaProvider mp = MediaProvider.createProvider(objectType);

			return mp.getItem(groupId, peerId, mediaHash);
		} catch (Exception localException) {
		}
		return null;
	}

	/**
	 * Tries each MediaType in declaration order and returns the first item found, so when several
	 * providers know the hash the earliest type wins.
	 */
	public final MediaItem findItem(String peerId, String hash) {
		try {
			for (MediaType objectType : MediaType.values()) {
				MediaItem item = getItemByType(objectType, peerId, hash);
				if (item != null) {
					return item;
				}
			} 
		} catch (Exception localException) {
		}
		return null;
	}

	/**
	 * Wraps the available-media row in a DidlItem; DAO or construction errors are logged at warn
	 * level and give null.
	 */
	public final MediaItem getItemByHash(String peerId, String hash) {
		try {
			TypedMap mediaInfo = MediaDao.getInstance(groupId).getAvailableMedia(peerId, hash);

			MediaItem media = new DidlItem(groupId, mediaInfo);

			return media;
		} catch (Exception e) {
			log.warn("+ getItemByHash:" + e.getMessage());
		}
		return null;
	}

	private MediaItem getItemByFilePath(String peerId, String filePath) {
		try {
			TypedMap mediaInfo = MediaDao.getInstance(groupId).getMediaByFilePath(peerId, filePath);

			MediaItem media = new DidlItem(groupId, mediaInfo);

			return media;
		} catch (Exception e) {
			log.warn("+ getItemByFilePath:" + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns peer ids that have media in use, excluding this device and cloud storage ids. A null
	 * peer id in the result makes equals throw, and the list collected so far is returned.
	 */
	public final ArrayList getPeerIds() {
		ArrayList<String> peerIds = new ArrayList<String>();
		try {
			MediaDao mDao = MediaDao.getInstance(groupId);
			ArrayList<TypedMap> mediaList = mDao.listActivePeerIds();
			
			for (TypedMap mediaObject : mediaList) {
				String peerId = mediaObject.getString("PeerId");
				if (!peerId.equals(localPeerId)) {
					if (!CloudProvider.isProvider(peerId)) {
						peerIds.add(peerId);
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return peerIds;
	}

	/**
	 * Finds copies of the item across all known devices by name, extension and size. Audio matches
	 * on the title returned by getTitle4 rather than the file name, and other types give an empty
	 * list.
	 */
	public final ArrayList getRelatedItems(DidlItem id) {
		ArrayList deviceIdList = loadPeerIds();
		ArrayList items = new ArrayList();
		try {
			MediaDao mDao = MediaDao.getInstance(groupId);
			List<TypedMap> mediaList = new ArrayList<TypedMap>();
			switch (id.getType()) {
			case Image:				
				mediaList = mDao.findMediaByNameAndSize("Image", id.getFileName(), id.getFileExtension(), id.getSize2(), true, "m.PeerId", deviceIdList);
				break;
			case Document:
				mediaList = mDao.findMediaByNameAndSize("Document", id.getFileName(), id.getFileExtension(), id.getSize2(), true, "m.PeerId", deviceIdList);
				break;				
			case Audio:
				mediaList = mDao.findMediaByNameAndSize("Audio", id.getTitle4(), id.getFileExtension(), id.getSize2(), true, "m.PeerId", deviceIdList);
				break;
			case Video:
				mediaList = mDao.findMediaByNameAndSize("Video", id.getFileName(), id.getFileExtension(), id.getSize2(), true, "m.PeerId", deviceIdList);				
				break;
			}
			
			for (TypedMap mediaObject : mediaList) {
				items.add(new DidlItem(groupId, mediaObject));
			}
		} catch (Exception localException) {
			log.error(localException.getMessage());
		}

		return items;
	}

	/**
	 * Reads the thumbnail fully into memory in 1 KB chunks. A missing or empty file first triggers
	 * a refresh that depends on the owner: a local peer re-adds the file, a cloud storage
	 * downloads it directly, and a remote peer schedules a download at the requested size. If the
	 * file still cannot be read, an empty stream is returned.
	 */
	public final ByteArrayInputStream getThumbnailStream(String peerId, String hash, String thumbnailSize) {
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		try {
			MediaDao mDao = MediaDao.getInstance(groupId);
			TypedMap mediaObject = mDao.getAvailableMedia(peerId, hash);

			String mediaPeerId = mediaObject.getString("PeerId");
			String mediaHash = mediaObject.getString("Hash");

			String thumbPath = thumbnailPath(mediaPeerId, mediaHash);

			File thumbnail = new File(thumbPath);

			if ((!thumbnail.exists()) || (thumbnail.length() == 0L)) {
				boolean isLocalPeerFile = false;
				// The local-peer test uses the requested peer id, not the row's PeerId, which is
				// what the thumbnail path is built from.
				if (localPeerId != null) {
					isLocalPeerFile = localPeerId.equals(peerId);
				}

				if (isLocalPeerFile) {
					log.info("local pc thumbnail not exists");
					addItemToLibrary(mediaObject.getString("FilePath"));
				} else if (CloudProvider.isProvider(peerId)) {
					log.info("cloud storage thumbnail not exists");
					String cloudAccount = CloudProvider.extractSpName(peerId);

					CloudStorageSyncManager manager = CloudStorageSyncManager.getInstance();
					AuthToken token = manager.getTokenInfo(groupId, cloudAccount, peerId);
					pcloud.sync.ThumbnailDownloader downloader = new pcloud.sync.ThumbnailDownloader(groupId, mediaObject.getString("PeerId"),
																				  mediaObject.getString("MediaType"),
																				  mediaObject.getString("Hash"), 
																				  mediaObject.getString("ThumbnailUri"), token);
					try {
						downloader.downloadThumbnail();
					} catch (GatewayException e) {
						AuthToken resetedToken = CloudStorageSyncManager.getInstance().resetTokenInfo(groupId, cloudAccount, mediaObject.getString("PeerId"));
						if ((resetedToken != null) && (resetedToken.hasAccessToken())) {
							downloader.downloadThumbnail();
						}
					}
				} else {
					log.info("remote device thumbnail not exists");
					ThumbnailDownloader remoteCmdHolder = ThumbnailDownloader.getInstance(groupId);
					remoteCmdHolder.schedule(mediaObject.getString("PeerId"),
											 mediaObject.getString("MediaType"),
											 mediaObject.getString("Hash"),
											 mediaObject.getString("ThumbnailUri"),
											 mediaObject.getString("FileName"),
											 thumbnailSize);
				}

				// The file is opened again after the refresh, so a thumbnail written synchronously
				// by the download is picked up in the same call.
				thumbnail = new File(thumbPath);
			}
			fis = new FileInputStream(thumbnail);

			baos = new ByteArrayOutputStream();

			byte[] xmlBuffer = new byte[1024];
			int readCount;
			while ((readCount = fis.read(xmlBuffer)) != -1) {
				baos.write(xmlBuffer, 0, readCount);
			}
			return new ByteArrayInputStream(baos.toByteArray());
		} catch (Exception e) {
			log.warn("+ getThumbnailStreamByHash:" + e.getMessage());
		} finally {
			try {
				baos.close();
			} catch (Exception localException4) {
			}
			try {
				fis.close();
			} catch (Exception localException5) {
			}
		}
		return new ByteArrayInputStream(new byte[0]);
	}

	public static String thumbnailPath(String peerId, String fileHash) {
		return MetaExtractorLauncher.getThumbnailPath(peerId, fileHash);
	}

	/**
	 * The hash argument is Base64 of the UTF-8 file path. Encoding "a.mp3" gives "YS5tcDM=", and
	 * if the stored row for that path is audio the result is "contents/music/" plus its location.
	 * An unknown path or a type other than the four falls back to "contents/file/" plus the
	 * encoded value.
	 */
	public final String getContentUrl(String peerId, String encodedHash) throws Exception {
		String filePath = new String(Base64.decodeBase64(encodedHash), "UTF-8");
		DidlItem file = (DidlItem) getItemByFilePath(peerId, filePath);
		if (file != null) {
			if (file.getType() == MediaType.Audio) {
				return "contents/music/" + file.getLocation();
			}
			if (file.getType() == MediaType.Image) {
				return "contents/photo/" + file.getLocation();
			}
			if (file.getType() == MediaType.Video) {
				return "contents/video/" + file.getLocation();
			}
			if (file.getType() == MediaType.Document) {
				return "contents/doc/" + file.getLocation();
			}
		}
		return "contents/file/" + encodedHash; 
	}

	/**
	 * Registers every path in skipFiles before deleting, so watcher events caused by the deletion
	 * are ignored, and unregisters them in finally. After deleting, rows for vanished files are
	 * marked unused and markUpdated(DB) runs even when an exception occurred. The returned list
	 * holds the files that could not be deleted.
	 */
	public final List deleteFiles(List files, boolean moveToTrash) {
		List failList = new ArrayList();
		
		try {
		    Iterator iterator = files.iterator();
		    File file;
		    while (iterator.hasNext()) {
	        	file = (File)iterator.next();
	            String fileName = file.getAbsolutePath();
	            synchronized (skipLock) {
	                log.info("addSkipFile - " + fileName);
	                if (!skipFiles.contains(fileName)) {
	                    skipFiles.add(fileName);
	                }
	            }
		    }
		    
			if (moveToTrash) {
				// The recycle directory is created with mkdir, which needs the data path to exist
				// already.
				File recyclePath = new File(link.util.system.SystemPaths.dataPath + File.separator + "recycle");
				if(!recyclePath.exists()) {
					recyclePath.mkdir();
				}
				File transactionFile = null;
				try {
					// The transaction file name is the MD5 of the current millisecond, and it
					// lists the absolute paths to trash, one per line in UTF-8, for the tray agent
					// to read.
					String fileName = sconnect.io.File.MD5(Long.toString(System.currentTimeMillis()));
					transactionFile = new File(recyclePath + File.separator + fileName);
					log.info("+ transactionDataFile:" + transactionFile.getAbsolutePath());
					
					FileOutputStream fos = null;
					OutputStreamWriter osw = null;
					BufferedWriter writer = null;
					try {
						fos = new FileOutputStream(transactionFile);
						osw = new OutputStreamWriter(fos, "UTF-8");
						writer = new BufferedWriter(osw);						
						
						int fileSize = files.size();
						for (int i = 0; i < fileSize; i++) {
							writer.write(((File)files.get(i)).getAbsolutePath());
							writer.newLine();
						}
						writer.flush();						
					} finally {
						if(fos != null)
							fos.close();
						if(osw != null)
							osw.close();
						if(writer != null)
							writer.close();
					}
					
					link.util.agent.ASPAgentClient.connect();
					JSONObject resultObj = link.util.agent.ASPAgentClient.sendtoTrayAgent("MOVE_TO_TRASH", transactionFile.getAbsolutePath());
					// When the agent is unreachable or reports ERROR the files are deleted
					// directly. In this fallback only files that still exist and refuse deletion
					// count as failures.
					if ((resultObj == null) || (resultObj.getString("result").equalsIgnoreCase("ERROR"))) {
						log.error("+ deleteFiles-ASPAgentClient.sendtoTrayAgent Error:" + resultObj);
	
						iterator = files.iterator();
						while (iterator.hasNext()) {
							file = (File)iterator.next();
							if ((file.exists()) && (!file.delete())) {
								failList.add(file);
							}
						}
					}
				} finally {
					// The transaction file is removed whether or not the agent call succeeded; an
					// exception while checking or deleting it is swallowed.
					try { 
						if(transactionFile.exists()) 
							transactionFile.delete(); 
					} catch (Exception e) { 
					}
				}
				
			} else {
				iterator = files.iterator();
				while (iterator.hasNext()) {
					file = (File)iterator.next();
					// In direct mode any false from File.delete is a failure, including for a file
					// that does not exist.
					if (!file.delete()) {
						failList.add(file);
					}
				}
			}
			int deleteFileCount =  MediaDao.getInstance(groupId).updateUseYnIfMissing(localPeerId, "N");
			log.info("+ deleteItemCountFileNotExist:" + deleteFileCount);
			
		} catch (Exception e) {
			log.error(toString());
			log.error("+ deleteFiles:" + e.getMessage());
		} finally {
			for (Iterator i = files.iterator(); i.hasNext();) {
		        File file = (File) i.next();
		        String fileName = file.getAbsolutePath();	
		        removeSkipFile(fileName);
			}
		}	
		markUpdated(SyncItemKind.DB, localPeerId);
		
		return failList;
	}

	/**
	 * Deletes a selection on a peer device with a POST request, then marks the matching rows
	 * unused locally. Album, artist and genre selections are first expanded into their songs and
	 * rewritten as a SONG request whose depth1 includes each song's location. The peer's
	 * timestamps are bumped whatever the result.
	 */
	public final JSONObject deleteDeviceSyncFiles(String deviceId, JSONObject b, String requestId, String view) throws Exception {
		JSONObject resultOb = null;

		log.info("deleteDeviceSyncFiles-" + requestId);
		if (b.has("view")) {
			if (("ALBUM".equalsIgnoreCase(b.getString("view")))
					|| ("ARTIST".equalsIgnoreCase(b.getString("view")))
					|| ("GENRE".equalsIgnoreCase(b.getString("view")))) {
				// Instances are created only through getInstance under their group id, so this
				// lookup returns this same manager.
				SharePlayLibraryManager manger = getInstance(groupId);

				ArrayList songlist = manger.getContentList(deviceId, b);

				JSONObject deleteJson = new JSONObject();

				deleteJson.put("view", "SONG");
				deleteJson.put("searchAll", "");
				JSONObject depth1Items = new JSONObject();

				depth1Items.put("status", "INCLUDE");
				JSONArray itemList = new JSONArray();
				for (MediaItem item : (List<MediaItem>) songlist) {
					itemList.put(item.getLocation());
				}
				depth1Items.put("items", itemList);
				deleteJson.put("depth1", depth1Items);
				deleteJson.put("depth2", new JSONArray());
				if (b.has("inRecycleBin")) {
					deleteJson.put("inRecycleBin", b.getBoolean("inRecycleBin"));
				}
				b = deleteJson;
			}
		}
		
		resultOb = DeviceSynchronizer.getInstance(groupId).request(deviceId, b, requestId, "POST");

		// Local rows are unmarked only on an "OK" result, and they are listed from the request
		// actually sent, with the view argument filling in only when the request has none.
		if ((resultOb != null) && ("OK".equals(resultOb.getString("result")))) {
			if (b.isNull("view")) {
				b.put("view", view);
			}
			ArrayList deleteMediaItems = getContentList(deviceId, b);

			for (MediaItem item : (List<MediaItem>) deleteMediaItems) {
				log.info("deleteDeviceSyncFiles userId,peerId,hash-" + 
						 groupId + ", " + deviceId + ", "
						+ item.getLocation());
				
				MediaDao.getInstance(groupId).updateUseYnByHash(deviceId, item.getLocation(), "N");
			}
		}

		markUpdated(SyncItemKind.DB, deviceId);

		return  resultOb;
	}

	/**
	 * Deletes the selected items from a cloud storage one at a time with the account's token,
	 * including items in the recycle bin. Tasks add failures to the shared list, and the result
	 * reports the first failure and the count. An unrecognized view leaves the kind null, so
	 * markUpdated only creates the peer entry.
	 */
	public final JSONObject deleteStorageSyncFiles(String deviceId, JSONObject jobj, String view) throws Exception {
		JSONObject resultObj = new JSONObject();
		String errorCode = null;
		SyncItemKind syncKind = null;
		String cloudAccount = CloudProvider.extractSpName(deviceId);
		final ArrayList deleteFailList = new ArrayList();
		if ("IMAGE".equals(view)) {
			syncKind = SyncItemKind.IMAGE;
			errorCode = "-705321";
		} else if ("SONG".equals(view)) {
			syncKind = SyncItemKind.AUDIO;
			errorCode = "-705321";
		} else if ("CLIP".equals(view)) {
			syncKind = SyncItemKind.VIDEO;
			errorCode = "-705321";
		} else if ("DOCUMENT".equals(view)) {
			syncKind = SyncItemKind.DOCUMENT;
			errorCode = "-705321";
		}

		CloudStorageSyncManager manager = CloudStorageSyncManager.getInstance();
		AuthToken token = manager.getTokenInfo(groupId, cloudAccount, deviceId);

		if (jobj.isNull("view")) {
			jobj.put("view", view);
		}
		ArrayList deleteMediaItems = buildContentList(deviceId, jobj, true);

		ThreadGroup group = new ThreadGroup("Thread-deleteStorageSyncFiles");
		int mediaSize = deleteMediaItems.size();
		for (int i = 0; i < mediaSize; i++) {
			MediaItem item = (MediaItem) deleteMediaItems.get(i);
			String deleteId = item.getLocation();

			// Each delete runs on its own daemon thread, and the loop polls the group every 100 ms
			// until no thread is active before starting the next one.
			Thread t = new Thread(group, new StorageFileDeleteTask(this, cloudAccount, token, deviceId, deleteId, deleteFailList));

			t.setDaemon(true);
			t.start();

			while (group.activeCount() > 0) {
				log.warn("+ delete wait...");
				Thread.sleep(100L);
			}
		}


		if (deleteFailList.size() > 0) {
			log.error("delete" + view + "ById Exception");
			resultObj.put("result", errorCode);
			resultObj.put("fileName", deleteFailList.get(0).toString());
			resultObj.put("numOfUndeleted", deleteFailList.size());
		} else {
			resultObj.put("fileName", "");
			resultObj.put("numOfUndeleted", 0);
			resultObj.put("result", "OK");
		}
		markUpdated(syncKind, deviceId);
		
		return resultObj;
	}

	/**
	 * Marks all four media types of a remote peer unused and deletes its sync history entries of
	 * kind REQ/Sync. The local device is never cleared, and errors are logged with their stack
	 * trace.
	 */
	public final synchronized void removeDeviceLibrary(String peerId) {
		if ((peerId != null) && (!peerId.isEmpty())) {
			boolean isLocalPeerFile = false;
			if (localPeerId != null) {
				isLocalPeerFile = localPeerId.equals(peerId);
			}

			if (isLocalPeerFile) {
				return;
			}
			try {
				int deleteCount = 0;

				MediaDao mDao = MediaDao.getInstance(groupId);
				if (mDao != null) {
					int deleteCountImage = mDao.markAllUnused(peerId, "Image");
					log.error("+ deleteCountImage:" + deleteCountImage);
					deleteCount += deleteCountImage;

					int deleteCountAudio = mDao.markAllUnused(peerId, "Audio");
					log.error("+ deleteCountAudio:" + deleteCountAudio);
					deleteCount += deleteCountAudio;

					int deleteCountVideo = mDao.markAllUnused(peerId, "Video");
					log.error("+ deleteCountVideo:" + deleteCountVideo);
					deleteCount += deleteCountVideo;

					int deleteCountDocument = mDao.markAllUnused(peerId, "Document");
					log.error("+ deleteCountDocument:" + deleteCountDocument);
					deleteCount += deleteCountDocument;
					if (deleteCount > 0) {
						markUpdated(SyncItemKind.DB, peerId);
					}
					MediaDao.getInstance(groupId).deleteSyncHistory("REQ", peerId, "Sync");
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	public static boolean isSupported() {
		return true;
	}

	/**
	 * Removes one occurrence of the exact absolute path; the lock is the same one used by
	 * deleteFiles and isSkipFile.
	 */
	private static void removeSkipFile(String fileName) {
        synchronized (skipLock) {
            log.info("removeSkipFile - " + fileName);
            skipFiles.remove(fileName);
        }
    }
	
	/**
	 * Exact string match, so a watcher event skips a file only when its path has the same absolute
	 * form that deleteFiles stored.
	 */
	private static boolean isSkipFile(String fileName) {
        synchronized (skipLock) {
            if (skipFiles.contains(fileName)) {
                log.info("+ Skip : " + fileName);
                return true;
            } else {
                return false;
            }
        }
    }

	/**
	 * Returns "" on any error, including a missing key row, whose null map makes getString throw.
	 */
	public final String getCurrentDbKey() {
		try {
			MediaDao mDao = MediaDao.getInstance(groupId);
			
			TypedMap dbkeyMap = mDao.getDbKey();
			
			return dbkeyMap.getString("DBKey");
		} catch (Exception e) {
			log.error(toString());
			log.error("+ getCurrentDBkey:" + e.getMessage());
		}
		return "";
	}

	/**
	 * Highest journal number between this device and the given peer, or 0 on error.
	 */
	public final int getJournalMaxNo(String peerId) {
		String localPeerId = this.localPeerId;
		int journalMaxNo = 0;
		try {
			MediaDao mDao = MediaDao.getInstance(groupId);
			journalMaxNo = mDao.getJournalLastNo(localPeerId, peerId);
		} catch (Exception e) {
			log.error(toString());
			log.error("+ getJournalMaxNo:" + e.getMessage());
		}
		return journalMaxNo;
	}

	/**
	 * Page of local media rows between startNo and endNo for the four media types, wrapped as
	 * DidlItem; other types and errors give an empty list.
	 */
	public final ArrayList getSyncItems(MediaType objectType, int startNo,
			int endNo) {
		ArrayList items = new ArrayList();

		ArrayList<TypedMap> mediaList = null;

		String localPeerId = this.localPeerId;
		try {
			MediaDao mDao = MediaDao.getInstance(groupId);

			switch (objectType) {
			case Image:
				mediaList = mDao.listMediaPage(localPeerId, "Image", startNo, endNo);
				break;
			case Document:
				mediaList = mDao.listMediaPage(localPeerId, "Document", startNo, endNo);
				break;
			case Audio:
				mediaList = mDao.listMediaPage(localPeerId, "Audio", startNo, endNo);
				break;
			case Video: 
				mediaList = mDao.listMediaPage(localPeerId, "Video", startNo, endNo);
				break;
			default:
				mediaList = new ArrayList<TypedMap>();
				break;
			}

			for (TypedMap mediaObject : mediaList) {
				items.add(new DidlItem(groupId, mediaObject));
			}
		} catch (Exception e) {
			log.error(toString());
			log.error("+ getSyncItemMediaList: " + e.getMessage());
		}
		return items;
	}

	/**
	 * Journal entries of the local peer in the given range, wrapped as RemoteCommand; other types
	 * and errors give an empty list.
	 */
	public final ArrayList getJournalList(MediaType objectType, int startNo, int endNo) {
		ArrayList returnObj = new ArrayList();

		ArrayList<TypedMap> mediaList = null;

		String localPeerId = this.localPeerId;
		try {
			MediaDao mDao = MediaDao.getInstance(groupId);
			
			switch (objectType) {
			case Image:
				mediaList = mDao.listJournal(localPeerId, "Image", startNo, endNo);
				break;
			case Document:
				mediaList = mDao.listJournal(localPeerId, "Document", startNo,  endNo);
				break;
			case Audio:
				mediaList = mDao.listJournal(localPeerId, "Audio", startNo, endNo);
				break;
			case Video:
				mediaList = mDao.listJournal(localPeerId, "Video", startNo, endNo);
				break;
			default:
				mediaList = new ArrayList<TypedMap>();
				break;
			}
			
			for (TypedMap mediaObject : mediaList) {
				returnObj.add(new RemoteCommand(groupId, mediaObject));
			}
		} catch (Exception e) {
			log.error(toString());
			log.error("+ getJournalList: " + e.getMessage());
		}
		return returnObj;
	}

	/**
	 * The upper bound is always Integer.MAX_VALUE, so the count covers every journal entry from
	 * startNo on. Other types and errors give 0.
	 */
	public final int getJournalCount(MediaType objectType, int startNo, int endNo) {
		int journalCount = 0;

		String localPeerId = this.localPeerId;
		
		try {
			MediaDao mDao = MediaDao.getInstance(groupId);
			
			switch (objectType) {
			case Image:
				journalCount = mDao.countJournal(localPeerId, "Image", startNo, Integer.MAX_VALUE);
				break;
			case Document:
				journalCount = mDao.countJournal(localPeerId, "Document", startNo, Integer.MAX_VALUE);
				break;
			case Audio:
				journalCount = mDao.countJournal(localPeerId, "Audio", startNo, Integer.MAX_VALUE);
				break;
			case Video:
				journalCount = mDao.countJournal(localPeerId, "Video", startNo, Integer.MAX_VALUE);
				break;
			default:
				break;
			}	
		} catch (Exception e) {
			log.error(toString());
			log.error("+ getJournalCount: " + e.getMessage());
		}
		return journalCount;
	}

	/**
	 * Journal entry with the given sync number, or null for other types, a missing entry or an
	 * error.
	 */
	public final RemoteCommand getLastJournal(MediaType objectType, int syncNo) {
		TypedMap mediaObject = null;

		String localPeerId = this.localPeerId;
		
		try {
			MediaDao mDao = MediaDao.getInstance(groupId);
			
			switch (objectType) {
			case Image:
				mediaObject = mDao.getJournal(localPeerId, "Image", syncNo);
				break;
			case Document:
				mediaObject = mDao.getJournal(localPeerId, "Document", syncNo);
				break;
			case Audio:
				mediaObject = mDao.getJournal(localPeerId, "Audio", syncNo);
				break;
			case Video:
				mediaObject = mDao.getJournal(localPeerId, "Video", syncNo);
				break;
			default:
				log.error("+ AllSharePlayLibraryManager.getLastJournal");
				break;
			}
			if(mediaObject == null)
				return null;
			
			return new RemoteCommand(groupId, mediaObject);
		} catch (Exception e) {
			log.error(toString());
			log.error("+ getJournal: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Status block that every error path logs before its message: group, user, watched roots and
	 * the queue sizes of the extractor, the synchronizer and its thumbnail downloader.
	 */
	@Override
	public String toString() {
		StringBuffer borderString = new StringBuffer();
		borderString.append(
				"\n =======================================================================");

		borderString.append("\n [ AllSharePlayLibrary Info ]");
		borderString.append("\n + groupId:" + groupId);
		borderString.append("\n + userId:"
				+ SignInManager.getUserIdByGroup(groupId));
		borderString.append("\n + localPeerId:" + localPeerId);
		borderString.append("\n + folderWatchers");
		for (Iterator i = folderWatchers.keySet().iterator(); i.hasNext();) {
			borderString.append("\n - " + i.next());
		}
		borderString.append("\n + MetaExtractorLauncher:" + metaExtractor);
		if (metaExtractor != null) {
			borderString.append("\n - runningCount:"
					+ metaExtractor.getQueueSize());
		}

		borderString.append("\n + DeviceSynchronizer: " + deviceSynchronizer);
		if (deviceSynchronizer != null) {
			borderString.append("\n - runningCount:"
					+ deviceSynchronizer.getQueueSize());

			borderString.append("\n + thumbnailDownloader: "
					+ deviceSynchronizer.thumbnails);
			if (deviceSynchronizer.thumbnails != null) {
				borderString
						.append("\n - thumbnail download runningCount:"
								+ deviceSynchronizer.thumbnails
										.getQueueSize());
			}
		}

		borderString.append(
				"\n =======================================================================");

		return borderString.toString();
	}

	/**
	 * Polls forever and swallows interrupts during the ten-second sleep, so the thread never ends.
	 * Each pass for the currently signed-in group runs one sync round, and every fifth such pass,
	 * starting with the first, also pings cloud sync.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(10000L);
			} catch (Exception localException1) {
			}
			if (metaLog.isWarnEnabled()) {
				metaLog.info(toString());
			}
			try {
				// Passes for a group that is not the current one skip both sync and ping without
				// advancing runCount; a failing group lookup is treated the same way.
				if (!groupId.equals(SignInManager.getCurrentGroupId())) {
					continue;
				}
			} catch (Exception e) {
				log.error(e.getMessage());
				continue;
			}
			synchronizeDeviceLibrary();

			if (runCount++ % 5L == 0L)
				pingLibrary(100000L);
		}
	}

	/**
	 * Converts an XML content selection into the JSON shape that buildContentList reads. The
	 * output holds depth1 and, when Folder elements exist, depth2, with an empty search and the
	 * view derived from ContentType; it is wrapped together with SPName, UserID and CurrentTab.
	 * PHOTO maps to IMAGE, MUSIC to ARTIST, VIDEO to CLIP, DOC or DOCUMENT to DOC, and anything
	 * else to "".
	 */
	public static JSONObject parseContentXml(Document content) {
		NodeList nList = null;

		int itemIndex = 0;
		int folderIndex = 0;

		String status = "";

		JSONObject obj = new JSONObject();
		JSONObject contents = new JSONObject();

		JSONObject depth1 = new JSONObject();

		JSONArray depth2Array = new JSONArray();
		JSONArray depth1Array = new JSONArray();
		JSONArray emptyArray = new JSONArray();

		JSONObject item = new JSONObject();
		JSONObject folder = null;

		String spName = "";
		String contentType = "";
		String userId = "";

		String view = "";
		nList = content.getElementsByTagName("SPName");
		if (nList.getLength() > 0) {
			spName = nList.item(0).getTextContent();
		}

		nList = content.getElementsByTagName("ContentType");
		if (nList.getLength() > 0) {
			contentType = nList.item(0).getTextContent();
		}

		nList = content.getElementsByTagName("UserID");
		if (nList.getLength() > 0) {
			userId = nList.item(0).getTextContent();
		}

		// The first Status element in document order, wherever it sits, becomes the default status
		// for depth1 and for folders that have none of their own.
		nList = content.getElementsByTagName("Status");
		if (nList.getLength() > 0) {
			status = nList.item(0).getTextContent();
		}

		NodeList folderNodeList = content.getElementsByTagName("Folder");

		if ("PHOTO".equalsIgnoreCase(contentType)) {
			view = "IMAGE";
		} else if ("MUSIC".equalsIgnoreCase(contentType)) {
			view = "ARTIST";
		} else if ("VIDEO".equalsIgnoreCase(contentType)) {
			view = "CLIP";
		} else if (("DOCUMENT".equalsIgnoreCase(contentType))
				|| ("DOC".equalsIgnoreCase(contentType))) {
			view = "DOC";
		}

		nList = content.getElementsByTagName("Depth1");
		if (nList.getLength() > 0) {
			Node nNode = nList.item(0);
			NodeList childList = nNode.getChildNodes();
			for (int j = 0; j < childList.getLength(); j++) {
				Node childNode = childList.item(j);

				// Only non-empty Items children are kept. A Status child of Depth1 overrides the
				// default, and the last one wins.
				if ((childNode.getNodeName().equals("Items"))
						&& (!childNode.getTextContent().isEmpty())) {
					depth1Array.put(itemIndex++, childNode.getTextContent());
				}
				if (childNode.getNodeName().equals("Status")) {
					status = childNode.getTextContent();
				}
			}

			depth1.put("items", depth1Array);
			// Depth1 keeps its status when it has items. With no items but some folders its status
			// is "", so the folders carry the selection; with neither it keeps the default. A
			// document without Depth1 gets INCLUDE with an empty list.
			if (depth1Array.length() > 0)
				depth1.put("status", status);
			else if (folderNodeList.getLength() > 0)
				depth1.put("status", "");
			else
				depth1.put("status", status);
		} else {
			depth1.put("status", "INCLUDE");
			depth1.put("items", emptyArray);
		}

		if (folderNodeList.getLength() > 0) {
			String pItemId = "";
			// Each Folder becomes a depth2 entry with its items, ID and status. The id and status
			// variables are not reset per folder, so a folder missing them inherits the previous
			// folder's values.
			for (int i = 0; i < folderNodeList.getLength(); i++) {
				itemIndex = 0;

				folder = new JSONObject();
				JSONArray depth = new JSONArray();
				Node nNode = folderNodeList.item(i);
				NodeList childList = nNode.getChildNodes();
				for (int j = 0; j < childList.getLength(); j++) {
					Node childNode = childList.item(j);
					if (childNode.getNodeName().equals("Items")) {
						depth.put(itemIndex++, childNode.getTextContent());
					}
					if (childNode.getNodeName().equals("ID")) {
						pItemId = childNode.getTextContent();
					}
					if (childNode.getNodeName().equals("Status")) {
						status = childNode.getTextContent();
					}
				}

				folder.put("items", depth);
				folder.put("id", pItemId);
				folder.put("status", status);

				depth2Array.put(folderIndex++, folder);
			}

			contents.put("depth2", depth2Array);
		}

		contents.put("depth1", depth1);
		contents.put("search", "");
		contents.put("view", view);

		obj.put("Contents", contents);
		obj.put("SPName", spName);
		obj.put("UserID", userId);
		obj.put("CurrentTab", contentType);

		return obj;
	}

	/**
	 * Stores the device list JSON as a string in the property cache under the group's
	 * "device_list" key, which loadPeerIds reads back; a null object is ignored.
	 */
	public static void saveDeviceList(String groupId, JSONObject jobj) {
		if (jobj == null) {
			return;
		}

		PropertyCache prop = PropertyCache.getInstance();
		prop.setProperty(groupId, "device_list", jobj.toString());
	}

	/**
	 * Missing, empty or unparsable cached JSON is treated as no device list, so only storages and
	 * the local device remain.
	 */
	private ArrayList loadPeerIds() {
		PropertyCache prop = PropertyCache.getInstance();
		JSONObject jobj = null;
		String deviceList = prop.getProperty(groupId, "device_list");
		if ((deviceList != null) && (!deviceList.isEmpty())) {
			try {
				jobj = new JSONObject(deviceList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return buildDeviceList(jobj);
	}

	/**
	 * Builds the device id list in order: logged-in cloud storages, then the cached peerIds, then
	 * this device if it is not already present. Storages [S] with peerIds [A, B] give [S, A, B,
	 * local]. Duplicates between storages and peerIds are kept, and a missing peerIds array only
	 * prints a stack trace.
	 */
	public final ArrayList buildDeviceList(JSONObject jobj) {
		ArrayList devices = new ArrayList();

		CloudStorageSyncManager cm = CloudStorageSyncManager.getInstance();
		devices.addAll(cm.getLoggedInStorages(groupId));
		if (jobj != null) {
			try {
				JSONArray deviecIds = jobj.getJSONArray("peerIds");
				for (int i = 0; i < deviecIds.length(); i++) {
					devices.add(deviecIds.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!devices.contains(localPeerId)) {
			devices.add(localPeerId);
		}
		return devices;
	}

	/**
	 * True when the major part before the first dot of the peer's reported version is above 1.
	 * "2.0.3" gives true, "1.9" gives false, and "10" with no dot or ".5" with a leading dot gives
	 * false. A non-numeric major part or missing device info also gives false.
	 */
	public final boolean hasNewerVersion(String peerId) {
		try {
			DeviceSynchronizer synchronizer = DeviceSynchronizer.getInstance(groupId);
			JSONObject deviceInfo = synchronizer.getDeviceInfo(peerId);
			String currentVersion = extractVersion(deviceInfo);
			int dotIdx = currentVersion.indexOf('.');
			if ((dotIdx > 0) && (dotIdx < currentVersion.length())) {
				int majorVer = Integer.parseInt(currentVersion.substring(0, dotIdx));
				if (majorVer > 1) {
					return true;
				}
				return false;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public final void setPaused(boolean paused) {
        this.paused = paused;
    }
    
    public final boolean getPaused() {
        return this.paused;
    }
}
