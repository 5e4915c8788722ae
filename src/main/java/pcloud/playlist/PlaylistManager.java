/*
 * Process-wide singleton that keeps every M3u8Session in a Hashtable keyed by
 * DeviceXmlParser.joinTwo(name, id). It persists the whole table with Java serialization to
 * playlist_mata.txt under the system data path. Each add, each remove and each call to save
 * rewrites the entire file. On load, sessions with any missing segment file are discarded, both
 * here and in the CacheManager registry.
 */
package pcloud.playlist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import link.util.system.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.cache.CacheManager;
import app.upnp.DeviceXmlParser;

public class PlaylistManager {
	private static Logger log = LoggerFactory.getLogger(PlaylistManager.class);

	private static CacheManager sessionRegistry = CacheManager.getInstance();
	private static PlaylistManager theInstance = null;
	private String filePath = "";
	private boolean loaded;
	private Hashtable sessions;

	private PlaylistManager() {
		this.sessions = new Hashtable();

		String strPath = SystemInfo.getDataPath();
		this.filePath = String.format("%s%s%s", strPath, File.separator,
				"playlist_mata.txt");

		// theInstance is assigned before loading, so a getInstance call made during loadPlaylists
		// returns this object instead of constructing a second one.
		theInstance = this;
		// True when loading succeeded or when no file existed yet. It is false after a read or
		// close failure, in which case the table stays empty.
		this.loaded = loadPlaylists();
	}

	public static synchronized PlaylistManager getInstance() {
		if (theInstance == null) {
			theInstance = new PlaylistManager();
		}

		return theInstance;
	}

	public final boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * Returns -1 when name or session is null. Otherwise it returns 0, replacing any existing
	 * session under the same key and saving.
	 */
	public final int addPlaylist(String name, String id, M3u8Session session) {
		if (name == null) {
			return -1;
		}
		if (session == null) {
			return -1;
		}

		String key = DeviceXmlParser.joinTwo(name, id);
		this.sessions.put(key, session);
		save();

		return 0;
	}

	public final M3u8Session find(String name, String id) {
		String key = DeviceXmlParser.joinTwo(name, id);
		return (M3u8Session) this.sessions.get(key);
	}

	public final boolean remove(String name, String id) {
		String key = DeviceXmlParser.joinTwo(name, id);
		if (this.sessions.remove(key) == null) {
			log.error("no item mapped to key:[" + key + "] exits");
			return false;
		}

		save();

		return true;
	}

	/**
	 * Returns true only if the table was written and the stream closed without error. A close
	 * failure overrides a successful write.
	 */
	public final boolean save() {
		ObjectOutputStream objOut = null;
		boolean stored = false;

		log.debug("================== playlist manager store ===================");
		try {
			objOut = new ObjectOutputStream(
					new FileOutputStream(this.filePath));
			objOut.writeObject(this.sessions);
			stored = true;
		} catch (Exception ex) {
			log.error(ex.toString());
		} finally {
			if (objOut != null) {
				try {
					objOut.close();
				} catch (IOException e) {
					log.error(e.toString());
					return false;
				}
			}
		}

		return stored;
	}

	public final boolean loadPlaylists() {
		ObjectInputStream objIn = null;
		boolean succeeded = false;

		log.debug("================== playlist manager load ===================");
		try {
			File file = new File(this.filePath);

			if (!file.exists()) {
				log.debug("cannot find : [" + this.filePath + "]");

				// A missing file is a normal first run and counts as a successful load.
				return true;
			}

			objIn = new ObjectInputStream(new FileInputStream(this.filePath));
			this.sessions = ((Hashtable) objIn.readObject());

			// collect sessions whose segment files are missing
			Vector removeKeys = new Vector();
			Enumeration enu = this.sessions.keys();

			while (enu.hasMoreElements()) {
				String key = (String) enu.nextElement();
				M3u8Session playlist = (M3u8Session) this.sessions.get(key);
				Vector segments = playlist.getSegments();

				for (int i = 0; i < segments.size(); i++) {
					TsSegment tsSegment = (TsSegment) segments.get(i);

					File segment_file = new File(tsSegment.getTsPath());
					if (!segment_file.exists()) {
						log.error("File : [" + tsSegment.getTsPath()
								+ "] doesn't exist");

						// A session is queued once for every missing file, so its key may appear
						// several times. Repeated removals below are harmless.
						removeKeys.add(key);
					}
				}
				log.debug("key : [" + key + "], path : ["
						+ playlist.getSegmentCount() + "]");
			}

			// Removal happens after the enumeration finishes, so the table is not changed while
			// its keys are being iterated.
			for (int i = 0; i < removeKeys.size(); i++) {
				String strKey = (String) removeKeys.get(i);

				sessionRegistry.removeEntryByKey(strKey);
				this.sessions.remove(strKey);
			}
			succeeded = true;
		} catch (Exception ex) {
			log.error(ex.toString());
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (IOException e) {
					log.error(e.toString());
					return false;
				}
			}
		}

		return succeeded;
	}

	public final void clearPlaylists() {
		this.sessions.clear();
	}
}
