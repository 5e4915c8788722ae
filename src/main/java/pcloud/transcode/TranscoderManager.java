/*
 * Keeps at most one Transcoder per file, profile and peer key in a singleton table.
 * startTranscoder checks its arguments, launches the process, starts the waiting thread and only
 * then stores the entry; stopTranscoder removes the entry and terminates it. isAvailable holds the
 * number of running encoders, meaning status 1, under the configured maximum. It does this by
 * stopping running encoders of the requested media type and adding each one to the SessionRegistry
 * forced-stop list. An entry stays in the table after its process exits on its own, until
 * stopTranscoder removes it.
 */
package pcloud.transcode;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.system.SystemConfig;
import pcloud.cache.CacheEntry;
import pcloud.cache.CacheManager;
import pcloud.session.ServerCache;
import pcloud.session.TcpServer;
import pcloud.session2.SessionRegistry;
import app.upnp.DeviceXmlParser;

public class TranscoderManager {

	private static Logger logger = LoggerFactory
			.getLogger(TranscoderManager.class);

	private static TranscoderManager instance = null;

	private static SessionRegistry sessionRegistry = SessionRegistry
			.getInstance();

	/**
	 * 인코딩 처리기들
	 */
	private Hashtable transcoders = new Hashtable();

	/**
	 * 인코딩 처리기 실행 파일
	 */
	private String executablePath = "";

	private TranscoderManager() {
	}

	public static synchronized TranscoderManager getInstance() {
		if (instance == null) {
			instance = new TranscoderManager();
		}
		return instance;
	}

	/**
	 * 인코딩 처리기 실행 파일을 설정한다.
	 */
	public final void setExecutablePath(String executablePath) {
		this.executablePath = executablePath;
	}

	/**
	 * 피어 Id를 통해서 Transcoder 인스턴스를 검색한다.
	 * 
	 * @param peerId
	 * @return
	 */
	public final Transcoder getProcessor(String peerId) {

		// Returns the first match ignoring case, or null; Hashtable order is unspecified, so when
		// one peer has several transcoders any of them may come back.
		Collection collection = transcoders.values();

		Iterator iterator = collection.iterator();

		while (iterator.hasNext()) {

			Transcoder transcoder = (Transcoder) iterator.next();

			if (transcoder.getPeerId().equalsIgnoreCase(peerId)) {
				return transcoder;
			}

		}

		return null;
	}

	/**
	 * 현재 가동되고 있는 인코딩 작업의 개수를 반환한다.
	 * 
	 * @return
	 */
	public final int countRunning() {
		int count = 0;

		String keys[] = new String[transcoders.keySet().size()];
		keys = (String[]) transcoders.keySet().toArray(keys);

		for (int x = 0; x < keys.length; x++) {
			Transcoder transcoder = (Transcoder) transcoders.get(keys[x]);
			// Transcoders that finished, failed or were stopped but are still in the table are not
			// counted.
			if (transcoder.getStatus() == 1) {

				count++;
			}
		}

		return count;
	}

	/**
	 * 인코딩 처리기를 가동한다.
	 * 
	 * @param fileId
	 * @param profileId
	 * @param peerId
	 * @param mediaType
	 * @param port
	 * @param timeout
	 * @return
	 */
	public final boolean startTranscoder(String fileId, String profileId,
			String peerId, String mediaType, int port, int timeout) {

		if (fileId == null) {
			return false;
		}
		if (fileId.length() == 0) {
			return false;
		}
		if (profileId == null) {
			return false;
		}
		if (profileId.length() == 0) {
			return false;
		}
		if (peerId == null) {
			return false;
		}
		if (peerId.length() == 0) {
			return false;
		}
		if (mediaType == null) {
			return false;
		}
		if (mediaType.length() == 0) {
			return false;
		}
		// Together with the next check, only ports 1 to 65534 are accepted.
		if (port <= 0) {
			return false;
		}
		if (port >= 65535) {
			return false;
		}

		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		// A key still in the table, even one whose process has finished, blocks a new start until
		// stopTranscoder removes it.
		if (transcoders.containsKey(key)) {
			logger.info("Processor already running");
			return false;
		}

		Transcoder transcoder = new Transcoder(fileId, profileId, peerId,
				mediaType);

		if (!transcoder.launch(executablePath, port, timeout)) {
			logger.error("cannot execute processor");
			return false;
		}

		// As a daemon, the waiting thread does not keep the JVM alive.
		transcoder.setDaemon(true);
		transcoder.start();

		transcoders.put(key, transcoder);
		return true;
	}

	/**
	 * 인코딩 처리기를 종료한다.
	 * 
	 * @param fileId
	 * @param profileId
	 * @param peerId
	 */
	public final void stopTranscoder(String fileId, String profileId,
			String peerId) {

		if (fileId == null) {
			return;
		}
		if (fileId.length() == 0) {
			return;
		}

		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		logger.info("file id : [" + fileId + "], profile id : [" + profileId
				+ "], peer id : [" + peerId + "]");

		// An unknown key does nothing; only fileId is checked here, unlike in startTranscoder.
		Transcoder transcoder = (Transcoder) transcoders.remove(key);

		if (transcoder != null)
			transcoder.terminate();
	}

	/**
	 * 인코딩 처리기를 추가한다.
	 * 
	 * @param fileId
	 * @param profileId
	 * @param peerId
	 * @param transcoder
	 */
	public final boolean registerTranscoder(String fileId, String profileId,
			String peerId, Transcoder transcoder) {

		if (fileId == null) {
			return false;
		}
		if (fileId.length() == 0) {
			return false;
		}
		if (profileId == null) {
			return false;
		}
		if (profileId.length() == 0) {
			return false;
		}
		if (peerId == null) {
			return false;
		}
		if (peerId.length() == 0) {
			return false;
		}
		if (transcoder == null) {
			return false;
		}

		String key = DeviceXmlParser.joinThree(fileId, profileId, peerId);

		if (transcoders.containsKey(key)) {
			logger.info("Processor already running");
			return false;
		}
		// The transcoder is only stored, not launched or started.
		transcoders.put(key, transcoder);
		return true;
	}

	/**
	 * 하나의 인코딩 작업이 시작 가능한지 확인한다. 한도를 넘으면 같은 미디어 형식의
	 * 작업을 중지한다.
	 * 
	 * @return
	 */
	public final boolean isAvailable(String mediaType) {

		if (countRunning() >= SystemConfig.getMaxTranscoderCount()) {

			// With a maximum of 4 and 5 running, the target is 5 - 4 + 1 = 2, so stopping two
			// transcoders of this media type leaves 3 running and room for one more.
			int stopTargetProcessCount = (countRunning() - SystemConfig
					.getMaxTranscoderCount()) + 1;

			logger.info(String.format("Stop Process Count : %s",
					stopTargetProcessCount));

			int stoppedCount = 0;

			String keys[] = new String[transcoders.keySet().size()];
			keys = (String[]) transcoders.keySet().toArray(keys);

			for (int x = 0; x < keys.length; x++) {
				Transcoder transcoder = (Transcoder) transcoders.get(keys[x]);
				if (transcoder.getStatus() == 1
						&& transcoder.getMediaType().equalsIgnoreCase(mediaType)) {

					// The post-increment lets exactly stopTargetProcessCount matches through: with
					// a target of 2, the checks see 0 and 1 and stop those, then see 2 and break.
					if (stoppedCount++ >= stopTargetProcessCount) {
						break;
					}
					String fileId = transcoder.getFileId();
					String profileId = transcoder.getProfileId();
					String peerId_ = transcoder.getPeerId();
					logger.info(String.format(
							"%s.%s.%s Transcoding Instance is stopping...",
							fileId, profileId, peerId_));

					// The peer's server is stopped before the process is terminated, and then the
					// cache entry and the forced-stop list record the stop.
					TcpServer server = ServerCache.getInstance().getOrCreate(
							fileId, profileId, peerId_);
					if (server != null) {
						server.stopRunning(false);
					}

					transcoder.terminate();
					transcoders.remove(keys[x]);

					CacheManager cacheManager = CacheManager.getInstance();
					CacheEntry cacheEntry = cacheManager.getEntry(fileId,
							profileId);

					if (cacheEntry != null) {
						cacheEntry.setProfileState(0, "Stopped by User");
					}

					sessionRegistry.addForcedStop(transcoder.getFileId(),
							transcoder.getProfileId(), transcoder.getPeerId());
				}
			}
		}

		// Checked again because too few running transcoders may share the media type; other types
		// are never stopped here.
		if (countRunning() >= SystemConfig.getMaxTranscoderCount()) {
			return false;
		}
		return true;
	}

	public final boolean exceedsLimitForType(String mediaType) {

		int allCount = 0;
		int mediaTypeCount = 0;
		String keys[] = new String[transcoders.keySet().size()];
		keys = (String[]) transcoders.keySet().toArray(keys);

		for (int x = 0; x < keys.length; x++) {
			Transcoder transcoder = (Transcoder) transcoders.get(keys[x]);
			if (transcoder.getStatus() == 1) {
				allCount++;
				if (transcoder.getMediaType().equalsIgnoreCase(mediaType)) {
					mediaTypeCount++;
				}
			}
		}

		// True when running transcoders of other media types alone reach the maximum; with a
		// maximum of 3 and 2 video plus 1 audio running, audio gives 3 - 1 = 2, so false, while an
		// unused type gives 3, so true.
		if ((allCount - mediaTypeCount) >= SystemConfig.getMaxTranscoderCount()) {
			return true;
		}

		return false;
	}
}
