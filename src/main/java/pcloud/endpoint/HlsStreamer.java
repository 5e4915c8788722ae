/*
 * Serves HLS streaming requests for stored video items and starts transcoding pipelines on demand.
 * Each entry point looks the item up through an API client, turns the requested resolution into
 * width, height and bitrate (clamped to the source size in most paths), and builds a profile id
 * that, with the file id and peer id, keys the shared singleton registries. On a cache miss it
 * writes a manifest XML from a template, starts a TcpServer holding that manifest, starts a
 * listener thread on an ephemeral socket and then launches the transcoder against the TcpServer's
 * port. Segment requests choose between finished and in-progress delivery from the cache entry's
 * flags. The status helpers answer BUSY when the transcoder limit is reached and the peer has no
 * transcoder of its own.
 */
package pcloud.endpoint;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import javax.servlet.http.HttpServletResponse;

import link.util.system.SystemConfig;
import link.util.system.SystemPaths;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.cache.CacheEntry;
import pcloud.cache.CacheManager;
import pcloud.client.ApiClientRegistry;
import pcloud.core.api.ApiMethod;
import pcloud.core.api.ApiResponse;
import pcloud.core.config.AppConfig;
import pcloud.hls.TsReceiver;
import pcloud.manifest.ManifestEditor;
import pcloud.playlist.M3u8Session;
import pcloud.playlist.PlaylistManager;
import pcloud.playlist.VodPlaylist;
import pcloud.seek.SeekRequestHandler;
import pcloud.session.ServerCache;
import pcloud.session.TcpServer;
import pcloud.session2.SessionRegistry;
import pcloud.streamcache.FileUtil;
import pcloud.streamcache.Resolution;
import pcloud.streaming.HlsPlaylistServer;
import pcloud.transcode.Transcoder;
import pcloud.transcode.TranscoderManager;
import pcloud.vod.cache.CacheItem;
import pcloud.vod.cache.VodAggregator;
import app.upnp.DeviceXmlParser;

public class HlsStreamer {
	
	static private Logger logger = LoggerFactory.getLogger(HlsStreamer.class);
	
	/**
	 * Singleton registry of transcoder processes, queried per peer and per client key for capacity
	 * and started through startTranscoder or registerTranscoder.
	 */
	private static TranscoderManager processorRegistry = TranscoderManager.getInstance();
	/**
	 * Singleton session registry keyed by peer, file and profile; holds the reset and
	 * force-stopped flags that the status and reset endpoints set and the playlist endpoint reads.
	 */
	private static SessionRegistry sessionManager = SessionRegistry.getInstance();
	/**
	 * Singleton cache of encoded outputs keyed by file and profile; it is also a thread that is
	 * started lazily as a daemon by the first request that finds it not running.
	 */
	private static CacheManager cacheManager = CacheManager.getInstance();
	/**
	 * Singleton holding the playlist sessions registered per file and profile; its saved state is
	 * reloaded together with the cache on the first request.
	 */
	private static PlaylistManager playlistManager = PlaylistManager.getInstance();
	/**
	 * ServerCache singleton; keyed by file, profile and peer, it hands out the TcpServer that
	 * carries the manifest to a transcoder, and stopping or releasing an entry ends that pipeline.
	 */
	private static ServerCache transcodeManager = ServerCache.getInstance();
	/**
	 * VodAggregator singleton tracking the VOD transcoding jobs (CacheItem) started by
	 * handleVodRequest; it also validates whether cached output is still usable for VOD.
	 */
	private static VodAggregator contentCacheManager = VodAggregator.getInstance();
	
    /**
     * Answers a live HLS playlist request: serves from cache when the cached entry can start at
     * the bookmark, otherwise rebuilds the cache entry and starts a full transcoding pipeline
     * before writing the live playlist. Lombok's SneakyThrows lets IOException from sendError and
     * socket creation escape without being declared.
     */
    @SneakyThrows
    public static void handleHlsRequest(String fileId, String serviceType, String resolution, String bookmark, String peerId, String clientKey, HttpServletResponse response) {
    	logger.info("===================== getRequestType =====================");
		logger.info("fileId : " + fileId);
		logger.info("serviceType : " + serviceType);
		logger.info("resolution : " + resolution);
		logger.info("bookmark : " + bookmark);
		logger.info("peerId : " + peerId);
		// File id, service type, resolution and peer id are required; bookmark and client key may
		// be null, and a null bookmark means encoding starts at 0.
		if (fileId != null && serviceType != null && resolution != null && peerId != null) {
			// The id must end in ".m3u8" in any letter case; for example "abc123.M3U8" becomes the
			// bare id "abc123", while "abc123.ts" is rejected with 400.
			String extension = fileId.substring(fileId.length() - 5, fileId.length());
			if (extension.equalsIgnoreCase(".m3u8")) {
				fileId = fileId.substring(0, fileId.length() - 5);
			} else {
				logger.error("HLS Error!! -  wrong file Id: 400");
			    response.sendError(400, "wrong file Id");
				return;
			}
			
			Resolution resol = new Resolution(resolution);
			if (resol.isInvalid()) {
				logger.error("HLS Error!! -  resolution or ration wrong parameter: 400");
			    response.sendError(400, "wrong parameter");
				return;
			}
			
			ApiResponse item = null;
			try {
				// Lookup failures are only printed; item then stays null and the request ends with
				// the 400 "file id is wrong" branch at the bottom.
				item = (ApiResponse)ApiClientRegistry.getClient(clientKey).call(ApiMethod.ITEM_DATA_FILE, AppConfig.getToken(), fileId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (item != null) {
				String sourcePath = item.getSourcePath();
				logger.info("Source File Path : " + sourcePath);
				
				// do not go beyond the source resolution
				if (resol.getWidth() >= item.getWidth() && resol.getHeight() >= item.getHeight() && item.getWidth() > 0 && item.getHeight() > 0) {
					String sourceResolution = String.format("%sx%s", item.getWidth(), item.getHeight());
					
					resol = new Resolution(sourceResolution);
					if (resol.isInvalid()) {
						resol = new Resolution(resolution);
					}
				}
				
				// Create profile
				int width = resol.getWidth();
				int height = resol.getHeight();
				int bitrate = resol.defaultBitrate();
				// The profile id is built from the possibly clamped values, so two requests that
				// clamp to the same source size share one cache entry and one pipeline.
				String profileId = DeviceXmlParser.resolutionKey(width, height, bitrate);
				logger.debug("file id : [" + fileId + "], peer id : [" + peerId + "], profile id : [" + profileId + "]");
				
				// The reset flag is read before this request changes it, so it reflects what
				// getSessionStatus or resetSessions set earlier; it may still be forced true by
				// the idle check below.
				boolean bReset = sessionManager.getFlag(fileId, profileId, peerId);
				
				int encodingStart = 0;
				// A non-numeric bookmark throws NumberFormatException, which leaves the method
				// uncaught.
				if (bookmark != null) {
					encodingStart = Integer.parseInt(bookmark);
				}
				
				final String outPath = SystemPaths.getOutputPath();
				File outPathDir = new File(outPath);
				
				// mkdir creates only the last directory level; the per-content directory is made
				// later by FileUtil.makeDirectory.
				if (!outPathDir.exists()) {
					outPathDir.mkdir();
				}
				
				final String templatePath = SystemPaths.getTemplatePath();
				final String processorPath = SystemConfig.getTranscoderPath();
				// The output directory is derived from the content id and the requested resolution
				// string, not the clamped one.
				String outputPath = FileUtil.getOutputPath(item.getContentId(), resolution, outPath);
				long curTime;
				final String outputPlaylist = outputPath + File.separator + "index.m3u8";
				
				HlsPlaylistServer hlsServer = new HlsPlaylistServer();
				
				// check saved disk cache
				if (!cacheManager.isLoaded()) {
					cacheManager.setLoaded(true);

					boolean bCache = cacheManager.loadCache();
					boolean bPlaylist = playlistManager.loadPlaylists();
					boolean bContents = contentCacheManager.loadCache();
					if (!bCache || !bPlaylist || !bContents) {
						logger.error("cache or playlist load failed - all files will be removed in [" + outPath + "]");
						
						FileUtil.clearDirectory(outPath, false);
						cacheManager.clear();
						playlistManager.clearPlaylists();
						contentCacheManager.clearCache();
					}
				}

				// create session
				if (!sessionManager.hasSession(peerId, fileId, profileId)) {
					sessionManager.createSession(peerId, fileId, profileId);
				}
				
				// check force stopped session
				if (sessionManager.isForceStopped(fileId, profileId, peerId)) {
					logger.error("Forcing Stopped Session!. Close Session");
					response.sendError(400, "Forcing Stopped Session");
					return;
				}
				// After passing the check, any remaining forced-stop marks that involve this peer
				// are dropped.
				sessionManager.removeForcedStopsContaining(peerId);
				
				if (!cacheManager.isRunning2()) {
					cacheManager.setDaemon(true);
					cacheManager.start();
				}
				
				boolean cached = cacheManager.isCached(fileId, profileId);
				logger.info("bReset : [" + bReset + "], cached : [" + cached + "]");

				// If the entry was last touched over an hour ago (3,600,000 ms), the session is
				// marked as reset; e.g. an access 70 minutes old gives 4,200,000 and forces
				// bReset.
				long interval = System.currentTimeMillis() - cacheManager.getAccessTime(fileId, profileId);
				if (interval > 3600000){
					sessionManager.setReset(fileId, profileId, peerId, true);
					bReset = true;
				}

				// Access time is stored only after the idle interval is computed, so the check
				// above always measures the gap since the previous request.
				curTime = System.currentTimeMillis();
				cacheManager.setAccessTime(fileId, profileId, curTime); 
				if (cached) {
					int transcodingStatus = 0;
					CacheEntry cacheDb = cacheManager.getEntry(fileId, profileId);
					if (cacheDb != null){
						transcodingStatus = cacheDb.getStatus();
					}
					
					logger.info(String.format("Transcoding Status : %s", transcodingStatus));
					
					sessionManager.setReset(fileId, profileId, peerId, false);
					
					// A cached entry is served directly only if it can start at the bookmark; VOD
					// entries get the keyed playlist pointing at localhost port 16716, live
					// entries the live playlist with the reset flag.
					if (cacheDb != null && cacheDb.isAvailable(encodingStart)) {
						if (!cacheDb.isLive()) {
							hlsServer.writeVodPlaylistWithKey(fileId, profileId, peerId, response, true, true, "localHost", Integer.toString(16716));
						} else {
							hlsServer.writeLivePlaylist(fileId, profileId, peerId, response, bReset, encodingStart);
						}
						return;
					} else {
						// The stale entry is torn down in order: its TcpServer released, the cache
						// record removed, the session recreated, the playlist dropped; then the
						// directory and cache record are recreated exactly as on a miss.
						transcodeManager.releaseMatching(fileId, profileId);
						
						cacheManager.removeEntry(fileId, profileId);

						sessionManager.createSession(peerId, fileId, profileId);
						
						playlistManager.remove(fileId, profileId);
						
						if (!FileUtil.makeDirectory(outputPath)) {
							logger.error("HLS Error!! -  cannot create output directory: 500");
							response.sendError(500, "cannot create output directory");
							return;
						}

						// registerContents signals success with 0; any other value aborts with 500
						// before any process is started.
						if (cacheManager.registerContents(fileId, profileId, bitrate, outputPlaylist, outputPath, true) != 0) {
							logger.error("HLS Error!! -  cannot register contents info: 500");
							response.sendError(500, "cannot register contents info");
							return;
						}
					}
				} else {
					sessionManager.setReset(fileId, profileId, peerId, false);
					if (!FileUtil.makeDirectory(outputPath)) {
						logger.error("HLS Error!! -  cannot create output directory: 500");
						response.sendError(500, "cannot create output directory");
						return;
					}
					
					if (cacheManager.registerContents(fileId, profileId, bitrate, outputPlaylist, outputPath, true) != 0) {
						logger.error("HLS Error!! -  cannot register contents info: 500");
						response.sendError(500, "cannot register contents info");
						return;
					}
					
					// When this peer's session was reset, the TcpServer of whatever transcoder the
					// peer already runs, possibly for another file, is stopped before a new one is
					// started.
					if (bReset) {
						Transcoder transcoderinfo = processorRegistry.getProcessor(peerId);
						if (transcoderinfo != null) {
							TcpServer existManifest = null;
							existManifest = transcodeManager.getOrCreate(transcoderinfo.getFileId(), transcoderinfo.getProfileId(), transcoderinfo.getPeerId());
							if (existManifest != null) {
								existManifest.stopRunning(false);
							}
						}
					}
				}
				
				// Capacity is checked per client key only after the cache record is registered, so
				// a 503 here leaves that record in place.
				if (!processorRegistry.isAvailable(clientKey)) {
					response.sendError(503, "transcoding server is busy");
					return;
				}
				
				// Number of segments kept is buffer duration divided by segment duration with
				// integer division, e.g. 30 / 10 = 3 and 25 / 10 = 2; a segment duration of 0
				// keeps the default of 2.
				int nMaxSegment = 2;
				int segmentDurSec = SystemConfig.getSegmentDuration();
				int bufferDurSec = SystemConfig.getBufferDuration();
				if (segmentDurSec != 0) {
					nMaxSegment = bufferDurSec / segmentDurSec;
				}
				
				ServerSocket listenSocket_a = new ServerSocket(0);
				final String inputTemplate = templatePath + File.separator + "profile_pc_all_share_segment.xml";
				// create output xml file
				final String outputTemplate = outputPath + File.separator + "out.xml";
				ManifestEditor template = new ManifestEditor();
				template.setWidth(width);
				template.setHeight(height);
				template.setBitrate(bitrate);
				template.setSegmentDuration(segmentDurSec);
				logger.info("segmentedDurSec : " + segmentDurSec);
				template.setStartOffset(0.0);
				template.setSegmentation(segmentDurSec, nMaxSegment);
				logger.info("encoding start time : [" + encodingStart + "]");
				template.setEncodingStartTime(encodingStart);
				template.setSourcePath(sourcePath);
				template.setOutputPlaylist(outputPlaylist);
				template.setNotifyAddress("127.0.0.1", listenSocket_a.getLocalPort());
				template.setUseSource(true);
				// The manifest string is built from the shared segment template with this
				// profile's size, bitrate, segmentation and start time, and here the source path
				// comes from the item lookup.
				String strTemplate = template.buildFromTemplate(inputTemplate);

				// If the manifest cannot be written, the listen socket is closed here since no
				// session owns it yet.
				if (!FileUtil.writeFile(outputTemplate, strTemplate.getBytes())) {
					logger.error("HLS Error!! -  cannot create output xml: 500");
					response.sendError(500, "cannot create output xml");
					listenSocket_a.close();
					return;
				}
				
				TcpServer tcpServer = null;
				// The TcpServer holds the manifest text for the transcoder; it is started before
				// the transcoder so its port is open when the transcoder connects.
				tcpServer = transcodeManager.getOrCreate(fileId, profileId, peerId);
				if (tcpServer != null) {
					tcpServer.setTemplate(strTemplate);
					tcpServer.setDaemon(true);
					tcpServer.start();
				}
				
				// Endpoint data and the relative path become the segment URLs in the playlist; the
				// path embeds the app token and the file id under the local forward API on port
				// 16716.
				Endpoint endpoint = new Endpoint();
				endpoint.setHost("localhost");
				endpoint.setPort(Integer.toString(16716));
				String token = AppConfig.getToken();
				String relativePath = String.format("api/pCloud/forward/%s/contents/video/%s", token, fileId);
				endpoint.setFileId(fileId);
				endpoint.setWidth(Integer.toString(width));
				endpoint.setHeight(Integer.toString(height));
				endpoint.setBitrate(Integer.toString(bitrate));
				String queryString = String.format("profile=%s", profileId);
				logger.debug("relative path : [" + relativePath + "], profile id : [" + queryString + "]");
				
				M3u8Session session = new M3u8Session(fileId, profileId, outputPath, endpoint, relativePath, queryString, encodingStart, listenSocket_a);
				session.setSegmentDuration(segmentDurSec);

				// A nonzero result means the playlist could not be registered; the session thread
				// has not started yet, but requestStop and remove undo the registration attempt.
				if (playlistManager.addPlaylist(fileId, profileId, session) != 0){
					logger.error("HLS Error!! -  cannot register playlist: 500");
					response.sendError(500, "cannot register playlist");
					session.requestStop();
					playlistManager.remove(fileId, profileId);
					return;
				}
				
				session.setDaemon(true);
				session.start();
				
				processorRegistry.setExecutablePath(processorPath);
				// The transcoder is launched with the TcpServer's port and the value 5000; if no
				// TcpServer was obtained, launching is skipped and the request still proceeds to
				// write the playlist.
				if (tcpServer != null && !processorRegistry.startTranscoder(fileId, profileId, peerId, clientKey, tcpServer.getPort(), 5000))
				{
					logger.error("HLS Error!! -  cannot execute processor: 500");
					response.sendError(500, "cannot execute processor");
					return;
				}


				// Cache Starting Segment Number
				cacheManager.setStatus(fileId, profileId, 0);

				cacheManager.setEncodingStartTime(fileId, profileId, encodingStart);
				
				cacheManager.saveEntries();

				// The live playlist is written immediately, while the transcoder is still
				// producing segments.
				hlsServer.writeLivePlaylist(fileId, profileId, peerId, response, bReset, encodingStart);
			} else {
				logger.error("Fail to get item from DB");
				response.sendError(400, "file id is wrong");
			}
			
		} else {
			logger.error("HLS Error!! -  wrong parameter: 400");
		    response.sendError(400, "wrong parameter");
			return;
		}
    }   
    
    /**
     * Serves one segment of a playlist from handleHlsRequest: live entries are written from stored
     * output, while VOD entries and unknown file/profile pairs are streamed with the final flag
     * true. Only IOException is mapped to a 500.
     */
    @SneakyThrows
    public static void handleTsRequest(String fileId, String index, String profileId, String sequence, HttpServletResponse response) {
    	
		HlsPlaylistServer hlsServer = new HlsPlaylistServer();
		
		logger.info("ts id : [" + index + "]");
		
		CacheEntry cacheDb = cacheManager.getEntry(fileId, profileId);
		
		try {
			if (cacheDb != null) {
				logger.info("cache type : [" + (cacheDb.isLive() ? "live" : "vod") + "]");
			}
			
			if (cacheDb != null && cacheDb.isLive()) {
				hlsServer.writeSegment(fileId, profileId, index, sequence, response);
			} else {
				hlsServer.streamSegment(fileId, profileId, index, sequence, response, true);
			}
		} catch (IOException e) {
			response.sendError(500, e.getMessage());
		}
	
    }

    /**
     * Reports whether a peer may start streaming a file at a resolution, and marks that peer's
     * session for reset so the next playlist request restarts its pipeline; a force-stop mark is
     * cleared. Returns null on an invalid resolution or failed lookup.
     */
    public static JSONObject getSessionStatus(String fileId, String resolution, String peerId, String clientKey) {
    	
    	JSONObject resultPayload = null;
    	
    	String logText = String.format("fileId : %s, resolution : %s, peerId : %s", fileId, resolution, peerId);
		logger.info(logText);
		
		Resolution resol = new Resolution(resolution);
		if (resol.isInvalid()) {
			return null;
		}
		
		ApiResponse item = null;
		try {
			item = (ApiResponse)ApiClientRegistry.getClient(clientKey).call(ApiMethod.ITEM_DATA_FILE, AppConfig.getToken(), fileId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (item != null) {
			String sourcePath = item.getSourcePath();
			logger.info("Source File Path : " + sourcePath);
			
			// do not go beyond the source resolution
			if (resol.getWidth() >= item.getWidth() && resol.getHeight() >= item.getHeight() && item.getWidth() > 0 && item.getHeight() > 0) {
				String sourceResolution = String.format("%sx%s", item.getWidth(), item.getHeight());
				
				resol = new Resolution(sourceResolution);
				if (resol.isInvalid()) {
					resol = new Resolution(resolution);
				}
			}
			
			// Create profile
			int width = resol.getWidth();
			int height = resol.getHeight();
			int bitrate = resol.defaultBitrate();
			String profileId = DeviceXmlParser.resolutionKey(width, height, bitrate);
			logger.debug("file id : [" + fileId + "], peer id : [" + peerId + "], profile id : [" + profileId + "]");
			
			// Setting reset here is what makes the following handleHlsRequest stop the peer's
			// current transcoder before starting a new one.
			sessionManager.setReset(fileId, profileId, peerId, true);
			
			// check force stopped session
			if (sessionManager.isForceStopped(fileId, profileId, peerId)) {
				sessionManager.clearForceStopped(fileId, profileId, peerId);
			}
			
			resultPayload = new JSONObject();
			
			// With the limit at 2 and 2 transcoders running, a peer with no transcoder gets BUSY,
			// while a peer already running one gets OK because its pipeline will be replaced.
			if (processorRegistry.countRunning() >= SystemConfig.getMaxTranscoderCount()) {
				if (processorRegistry.getProcessor(peerId) == null) {
					resultPayload.put("result", "BUSY");
				} else {
					resultPayload.put("result", "OK");
				}
			} else {
				resultPayload.put("result", "OK");
			}
			
			logger.info("Response Payload : " + resultPayload.toString());
			
		} else {
			logger.error("Fail to get item from DB");
		}
		
		return resultPayload;
    }
    
    /**
     * Marks every listed file's session for the given peer as reset and clears force-stop marks,
     * then returns the same OK/BUSY answer as getSessionStatus. An empty array, invalid
     * resolution, non-string entry or failed lookup returns null, but files processed before the
     * failure stay reset.
     */
    public static JSONObject resetSessions(JSONArray payload, String resolution, String peerId, String clientKey) {
    	JSONObject resultPayload = null;
    	
    	Resolution resol = new Resolution(resolution);
		if (resol.isInvalid()) {
			return null;
		}
		
		if (payload.length() == 0) {
			return null;
		}
		
		for (int i=0; i<payload.length(); i++) {
			String fileId = null;
			try {
				fileId = payload.getString(i);
			} catch (JSONException e) {
				logger.error(e.getMessage(), e);
				return null;
			}
			
			ApiResponse item = null;
			try {
				item = (ApiResponse)ApiClientRegistry.getClient(clientKey).call(ApiMethod.ITEM_DATA_FILE, AppConfig.getToken(), fileId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (item != null) {
				String sourcePath = item.getSourcePath();
				logger.info("Source File Path : " + sourcePath);
				// The resolution is parsed again for each file because the previous iteration may
				// have replaced resol with that file's clamped source size.
				resol = new Resolution(resolution);
				
				// do not go beyond the source resolution
				if (resol.getWidth() >= item.getWidth() && resol.getHeight() >= item.getHeight() && item.getWidth() > 0 && item.getHeight() > 0) {
					String sourceResolution = String.format("%sx%s", item.getWidth(), item.getHeight());
					
					resol = new Resolution(sourceResolution);
					if (resol.isInvalid()) {
						resol = new Resolution(resolution);
					}
				}
				
				// Create profile
				int width = resol.getWidth();
				int height = resol.getHeight();
				int bitrate = resol.defaultBitrate();
				String profileId = DeviceXmlParser.resolutionKey(width, height, bitrate);
				logger.debug("file id : [" + fileId + "], peer id : [" + peerId + "], profile id : [" + profileId + "]");
				
				sessionManager.setReset(fileId, profileId, peerId, true);
				logger.info(String.format("[Reset Hls Session] fileId : %s, resolution : %s, peerId : %s", fileId, resolution, peerId));
				
				// check force stopped session
				if (sessionManager.isForceStopped(fileId, profileId, peerId)) {
					sessionManager.clearForceStopped(fileId, profileId, peerId);
				}
				
			} else {
				logger.error("Fail to get item from DB");
				return null;
			}
		}
		
		resultPayload = new JSONObject();
		
		if (processorRegistry.countRunning() >= SystemConfig.getMaxTranscoderCount()) {
			if (processorRegistry.getProcessor(peerId) == null) {
				resultPayload.put("result", "BUSY");
			} else {
				resultPayload.put("result", "OK");
			}
		} else {
			resultPayload.put("result", "OK");
		}
		
		logger.info("Response Payload : " + resultPayload.toString());
		
		return resultPayload;
    }

    /**
     * Capacity answer for a peer alone, without touching any session: BUSY only when the running
     * count has reached the configured maximum and this peer has no transcoder.
     */
    public static JSONObject getPeerStatus(String peerId) {
    	
    	JSONObject resultPayload = null;
    	
    	String logText = String.format("peerId : %s", peerId);
		logger.info(logText);
		
		resultPayload = new JSONObject();
		
		if (processorRegistry.countRunning() >= SystemConfig.getMaxTranscoderCount()) {
			if (processorRegistry.getProcessor(peerId) == null) {
				resultPayload.put("result", "BUSY");
			} else {
				resultPayload.put("result", "OK");
			}
		} else {
			resultPayload.put("result", "OK");
		}
		
		logger.info("Response Payload : " + resultPayload.toString());
		
		return resultPayload;
    }
    
    /**
     * Starts, or confirms, a background transcode under the app token as peer and reports success
     * as a boolean without writing a playlist. Unlike handleHlsRequest it accepts ids without the
     * ".m3u8" suffix, does not clamp to the source size, and builds the manifest with
     * setUseSource(false).
     */
    @SneakyThrows
    public static boolean startHlsTranscode(String fileId, String resolution, String bookmark, String clientKey, HttpServletResponse response) {
    	
    	String appToken = AppConfig.getToken();
    	
    	logger.info("fileId : " + fileId);
		logger.info("resolution : " + resolution);
		logger.info("bookmark : " + bookmark);
		logger.info("peerId : " + appToken);

		if (fileId != null  && resolution != null  && appToken != null) {
			String extension = fileId.substring(fileId.length() - 5, fileId.length());
			if (extension.equalsIgnoreCase(".m3u8")) {
				fileId = fileId.substring(0, fileId.length() - 5);
			} 
			
			
			Resolution resol = new Resolution(resolution);
			if (resol.isInvalid()) {
				logger.error("HLS Error!! -  resolution or ration wrong parameter: 400");
			    response.sendError(400, "wrong parameter");
				return false;
			}
			
			ApiResponse item = null;
			try {
				// Item may stay null after a failed lookup; the output path then stays empty and
				// the manifest gets a null source path, while the flow continues.
				item = (ApiResponse)ApiClientRegistry.getClient(clientKey).call(ApiMethod.ITEM_DATA_FILE, AppConfig.getToken(), fileId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			int width = resol.getWidth();
			int height = resol.getHeight();
			int bitrate = resol.defaultBitrate();
			String profileId = DeviceXmlParser.resolutionKey(width, height, bitrate);
			logger.debug("file id : [" + fileId + "], peer id : [" + appToken + "], profile id : [" + profileId + "]");
			
			int encondingStarttime = 0;
			if (bookmark != null) {
				encondingStarttime = Integer.parseInt(bookmark);
			}
			
			final String outPath = SystemPaths.getOutputPath();
			File outPathDic = new File(outPath);
			
			if (!outPathDic.exists()) {
				outPathDic.mkdir();
			}
			
			final String templatePath = SystemPaths.getTemplatePath();
			final String processorPath = SystemConfig.getTranscoderPath();
			
			String outputPath = "";
			if (item != null)
				outputPath = FileUtil.getOutputPath(item.getContentId(), resolution, outPath);

			long curTime;
			final String outputPlaylist = outputPath + File.separator + "index.m3u8";
			
			// Only the entry cache and playlists are loaded here; the VOD job store is left to the
			// other handlers.
			if (!cacheManager.isLoaded()) {
				cacheManager.setLoaded(true);
				
				boolean bCache = cacheManager.loadCache();
				boolean bPlaylist = playlistManager.loadPlaylists();
				if (!bCache || !bPlaylist) {
					logger.error("cache or playlist load failed - all files will be removed in [" + outPath + "]");
					FileUtil.clearDirectory(outPath, false);
					cacheManager.clear();
					playlistManager.clearPlaylists();
				}
			}
			
			if (!cacheManager.isRunning2()) {
				cacheManager.setDaemon(true);
				cacheManager.start();
			}
			
			boolean cached = cacheManager.isCached(fileId, profileId);
			int transcodingStatus = 0;
			logger.info("cached : [" + cached + "]");

			curTime = System.currentTimeMillis();
			cacheManager.setAccessTime(fileId, profileId, curTime); 
			if (cached) {
				int segmentStartIndex = 0;
				CacheEntry cacheDb = cacheManager.getEntry(fileId, profileId);
				if (cacheDb != null){
					segmentStartIndex = cacheDb.getBaseOffset();
					transcodingStatus = cacheDb.getStatus();
				}
				
				logger.info(String.format("Transcoding Status : %s", transcodingStatus));
				
				sessionManager.setReset(fileId, profileId, appToken, false);
				
				// The transcode counts as in progress or done when status is 1, or when status is
				// 0 and the bookmark is at or before the entry's base offset; e.g. base offset 120
				// and bookmark 60 with status 0 returns true, but bookmark 180 rebuilds.
				if ((encondingStarttime <= segmentStartIndex && transcodingStatus == 0) || transcodingStatus == 1) {
					logger.info(String.format("[Id : %s] Transcoding Status is ongoing or completed.", fileId));
					response.setStatus(200);
					return true;
				} else {
					transcodeManager.releaseMatching(fileId, profileId);
					
					cacheManager.removeEntry(fileId, profileId);

					sessionManager.createSession(appToken, fileId, profileId);
					
					playlistManager.remove(fileId, profileId);

					if (!FileUtil.makeDirectory(outputPath)) {
						logger.error("HLS Error!! -  cannot create output directory: 500");
						response.sendError(500, "cannot create output directory");
						return false;
					}

					if (cacheManager.registerContents(fileId, profileId, bitrate, outputPlaylist, outputPath, true) != 0) {
						logger.error("HLS Error!! -  cannot register contents info: 500");
						response.sendError(500, "cannot register contents info");
						return false;
					}
				}
			} else {
				if (!FileUtil.makeDirectory(outputPath)) {
					logger.error("HLS Error!! -  cannot create output directory: 500");
					response.sendError(500, "cannot create output directory");
					return false;
				}
				
				if (cacheManager.registerContents(fileId, profileId, bitrate, outputPlaylist, outputPath, true) != 0) {
					logger.error("HLS Error!! -  cannot register contents info: 500");
					response.sendError(500, "cannot register contents info");
					return false;
				}
			}
			
			if (!processorRegistry.isAvailable(clientKey)) {
				response.sendError(503, "transcoding server is busy");
				return false;
			}
			
			int nMaxSegment = 2;
			int segmentDurSec = SystemConfig.getSegmentDuration();
			int bufferDurSec = SystemConfig.getBufferDuration();
			if (segmentDurSec != 0)
				nMaxSegment = bufferDurSec / segmentDurSec;
		
			
			// Ephemeral notification port for the transcoder, owned from here on by the
			// M3u8Session created below.
			ServerSocket listenSocket = new ServerSocket(0);
			// create input xml file
			final String inputTemplate = templatePath + File.separator + "profile_pc_all_share_segment.xml";
			// create output xml file
			final String outputTemplate = outputPath + File.separator + "out.xml";
			ManifestEditor template = new ManifestEditor();
			template.setWidth(width);
			template.setHeight(height);
			template.setBitrate(bitrate);
			template.setSegmentDuration(segmentDurSec);
			logger.info("segmentedDurSec : " + segmentDurSec);
			template.setStartOffset(0.0);
			template.setSegmentation(segmentDurSec, nMaxSegment);
			logger.info("encoding start time : [" + encondingStarttime + "]");
			template.setEncodingStartTime(encondingStarttime);
			template.setSourcePath(item == null ? null : item.getSourcePath());
			template.setOutputPlaylist(outputPlaylist);
			template.setNotifyAddress("127.0.0.1", listenSocket.getLocalPort());
			template.setUseSource(false);
			String strTemplate = template.buildFromTemplate(inputTemplate);

			if (!FileUtil.writeFile(outputTemplate, strTemplate.getBytes())) {
				logger.error("HLS Error!! -  cannot create output xml: 500");
				response.sendError(500, "cannot create output xml");
				listenSocket.close();
				return false;
			}
			
			TcpServer tcpServer = null;
			tcpServer = transcodeManager.getOrCreate(fileId, profileId, appToken);
			if (tcpServer != null) {
				tcpServer.setTemplate(strTemplate);
				tcpServer.setDaemon(true);
				tcpServer.start();
			}
			
			Endpoint endpoint = new Endpoint();
			endpoint.setHost("localhost");
			endpoint.setPort(Integer.toString(16716));
			String token = AppConfig.getToken();
			String relativePath = String.format("api/pCloud/forward/%s/contents/video/%s", token, fileId);
			endpoint.setFileId(fileId);
			endpoint.setWidth(Integer.toString(width));
			endpoint.setHeight(Integer.toString(height));
			endpoint.setBitrate(Integer.toString(bitrate));
			String queryString = String.format("profile=%s", profileId);
			logger.debug("relative path : [" + relativePath + "], profile id : [" + queryString + "]");
			
			M3u8Session session = new M3u8Session(fileId, profileId, outputPath, endpoint, relativePath, queryString, encondingStarttime, listenSocket);
			session.setSegmentDuration(segmentDurSec);

			if (playlistManager.addPlaylist(fileId, profileId, session) != 0){
				logger.error("HLS Error!! -  cannot register playlist: 500");
				response.sendError(500, "cannot register playlist");
				return false;
			}
			
			session.setDaemon(true);
			session.start();

			processorRegistry.setExecutablePath(processorPath);
			// On launch failure the session thread is stopped and its playlist removed; the
			// TcpServer and cache record stay registered.
			if (tcpServer != null && !processorRegistry.startTranscoder(fileId, profileId, appToken, clientKey, tcpServer.getPort(), 5000))
			{
				logger.error("HLS Error!! -  cannot execute processor: 500");
				response.sendError(500, "cannot execute processor");
				session.requestStop();
				playlistManager.remove(fileId, profileId);
				return false;
			}


			// Cache Starting Segment Number
			cacheManager.setStatus(fileId, profileId, 0);

			cacheManager.setEncodingStartTime(fileId, profileId, encondingStarttime);
			
			cacheManager.saveEntries();
			
			// Success means the pipeline was started and status 0 recorded; the response body is
			// left empty.
			return true;
		}
		
		logger.error("HLS Error!! -  wrong parameter: 400");
	    response.sendError(400, "wrong parameter");
	    
	    return false;
		
    }
    
    /**
     * Answers a VOD playlist request by serving cached output, reusing a running VOD job, or
     * starting a new job made of a TcpServer, a TsReceiver, a Transcoder and a SeekRequestHandler,
     * all tied to one CacheItem registered in the VOD store.
     */
    @SneakyThrows
    public static void handleVodRequest(String fileId, String serviceType, String resolution, String bookmark, String peerId, String bitrateStr, boolean isSameAp, String clientKey, HttpServletResponse response) {
    	
    	logger.info("===================== getRequestType_vod =====================");
		logger.info("fileId : " + fileId);
		logger.info("serviceType : " + serviceType);
		logger.info("resolution : " + resolution);
		logger.info("bookmark : " + bookmark);
		logger.info("peerId : " + peerId);
		logger.info("isSameAp : " + isSameAp);

		if (fileId != null  && serviceType != null  && resolution != null && peerId != null) {
			String extension = fileId.substring(fileId.length() - 5, fileId.length());
			if (extension.equalsIgnoreCase(".m3u8")) {
				fileId = fileId.substring(0, fileId.length() - 5);
			} else {
				logger.error("HLS Error!! -  wrong file Id: 400");
			    response.sendError(400, "wrong file Id");
				return;
			}
			
			ApiResponse item = null;
			try {
				item = (ApiResponse)ApiClientRegistry.getClient(clientKey).call(ApiMethod.ITEM_DATA_FILE, AppConfig.getToken(), fileId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (item != null) {
				String sourcePath = item.getSourcePath();
				logger.info("Source File Path : " + sourcePath);
				
				Resolution resol = new Resolution(resolution);
				if (resol.isInvalid()) {
					logger.info("HLS Error!! -  resolution or ration wrong parameter: 400");
				    response.sendError(400, "wrong parameter");
					return;
				}
				int maxSpeed = 0;
				if(bitrateStr!=null)
					maxSpeed=Integer.parseInt(bitrateStr);
				int width = resol.getWidth();
				int height = resol.getHeight();
				// The bitrate depends on whether the peer is on the same access point and on the
				// speed cap; when the request is clamped to the source size, the bitrate falls
				// back to the default for that size.
				int bitrate = resol.bitrateFor(isSameAp, maxSpeed);
				
				// do not go beyond the source resolution
				if (resol.getWidth() >= item.getWidth() && resol.getHeight() >= item.getHeight() && item.getWidth() > 0 && item.getHeight() > 0) {
					String dResolution = String.format("%sx%s", item.getWidth(), item.getHeight());
					resol = new Resolution(dResolution);
					if (!resol.isInvalid()) {
						width =resol.getWidth();
						height = resol.getHeight();
						bitrate = resol.defaultBitrate();
					}
				}
				
				String profileId = DeviceXmlParser.resolutionKey(width, height, bitrate);
				logger.info("file id : [" + fileId + "], peer id : [" + peerId + "], profile id : [" + profileId + "]");
				
				final String outPath = SystemPaths.getOutputPath();
				final String tempdir = outPath + File.separator + "temp";
				File outPathDir = new File(outPath);
				
				if (!outPathDir.exists()) {
					outPathDir.mkdir();
				}
				
				final String templatePath = SystemPaths.getTemplatePath();
				final String processorPath = SystemConfig.getTranscoderPath();
				String outputPath = FileUtil.getOutputPath(item.getContentId(), resolution, outPath);
				// The transcoder writes into a mirrored path under "temp" inside the output root,
				// while the final directory is given to the TsReceiver below.
				final String tempPath = FileUtil.getOutputPath(item.getContentId(), resolution,tempdir);
				final String outputPlaylist = tempPath + File.separator + "index.m3u8";
				
				HlsPlaylistServer hlsServer = new HlsPlaylistServer();
				
				// check saved disk cache
				if (!cacheManager.isLoaded()) {
					cacheManager.setLoaded(true);

					boolean bCache = cacheManager.loadCache();
					boolean bPlaylist = playlistManager.loadPlaylists();
					boolean boutput = contentCacheManager.loadCache();
					if (!bCache || !bPlaylist || !boutput) {
						logger.error("cache or playlist load failed - all files will be removed in [" + outPath + "]");
						
						FileUtil.clearDirectory(outPath, false);
						cacheManager.clear();
						playlistManager.clearPlaylists();
						contentCacheManager.clearCache();
					}
				}

				// create session
				if (!sessionManager.hasSession(peerId, fileId, profileId)) {
					sessionManager.createSession(peerId, fileId, profileId);
				}
				
				
				if (!cacheManager.isRunning2()) {
					cacheManager.setDaemon(true);
					cacheManager.start();
				}
				
				boolean cached = cacheManager.isCached(fileId, profileId);
				cacheManager.setAccessTime(fileId, profileId, System.currentTimeMillis()); 

				if (cached) {
					// A cache hit also needs the VOD store to validate the item; otherwise the
					// request is handled as a miss.
					if (!contentCacheManager.validateItem(fileId, profileId)) {
						cached = false;
					}
				}
				logger.info("cached : [" + cached + "]");
				if (cached) {
					CacheEntry cacheDb = cacheManager.getEntry(fileId, profileId);
					if (cacheDb != null) {
						if (!cacheDb.isLive()) {	
							hlsServer.writeVodPlaylist(fileId, profileId, peerId, response, true, isSameAp);
							return;
						} else {
							logger.info("is available : [" + cacheDb.isAvailable(0) + "]");
							// A live entry is served as a full playlist only once its encoding is
							// completed and available from the start; an incomplete live entry
							// falls through to job lookup.
							if (cacheDb.isCompleted() && cacheDb.isAvailable(0)) {
								hlsServer.writeLivePlaylist(fileId, profileId, peerId, response, false, 0);
								return;
							}
						}
					}
				}

				// An existing job for this file, profile and peer is reused so repeated playlist
				// requests do not start a second transcoder.
				CacheItem job = contentCacheManager.find(fileId, profileId, peerId);
				if (job != null) {
					hlsServer.writeVodPlaylist(fileId, profileId, peerId, response, false, isSameAp);
					return;
				}
				
				if (!processorRegistry.isAvailable(clientKey)) {
					response.sendError(503, "transcoding server is busy");
					return;
				}

				
				CacheItem newJob = new CacheItem(profileId, fileId, peerId,bitrate);
				
				if (!FileUtil.makeDirectory(tempPath)) {
					logger.info("HLS Error!! -  cannot create output directory: 500");
					response.sendError(500, "cannot create output directory");
					return;
				}
				ServerSocket listenSocket = new ServerSocket(0);
				// create input xml file
				final String inputTemplate = templatePath + File.separator + "profile_pc_all_share_segment.xml";
				// create output xml file
				final String outputTemplate = tempPath + File.separator + "out.xml";
				final String sourcePathUrl = item.getSourcePath();
				ManifestEditor template = new ManifestEditor();
				template.setWidth(width);
				template.setHeight(height);
				template.setBitrate(bitrate);
				// VOD jobs use fixed 5-second segments with 2 kept in the manifest and always
				// start at 0, ignoring the configured durations and the bookmark.
				template.setSegmentDuration(5);
				template.setStartOffset(0.0);
				template.setSegmentation(5, 2);
				template.setEncodingStartTime(0);
				template.setSourcePath(sourcePathUrl);
				template.setOutputPlaylist(outputPlaylist);
				template.setNotifyAddress("127.0.0.1", listenSocket.getLocalPort());
				template.setUseSource(true);
				String strTemplate = template.buildFromTemplate(inputTemplate);

				if (!FileUtil.writeFile(outputTemplate, strTemplate.getBytes())) {
					logger.error("HLS Error!! -  cannot create output xml: 500");
					response.sendError(500, "cannot create output xml");
					listenSocket.close();
					return;
				}
				
				TcpServer tcpServer = null;
				tcpServer = transcodeManager.getOrCreate(fileId, profileId, peerId);
				if (tcpServer != null) {
					tcpServer.setTemplate(strTemplate);
					tcpServer.setDaemon(true);
					tcpServer.start();
					// The TcpServer and job reference each other, so stopping through either one
					// can reach the whole pipeline.
					tcpServer.setJob(newJob);
				}
				newJob.setHandle(tcpServer);
				
				Endpoint endpoint = new Endpoint();
				// ====== Endpoint Info
				endpoint.setHost((AppConfig.getToken()));
				endpoint.setFileId(fileId);
				endpoint.setWidth(Integer.toString(width));
				endpoint.setHeight(Integer.toString(height));
				endpoint.setBitrate(Integer.toString(bitrate));
				String relativePath = String.format("contents/video/%s", fileId);
				String queryString = String.format("profile=%s", profileId);
				logger.info("relative path : [" + relativePath + "], profile id : [" + queryString + "]");
				
				// ====== Init VodPlaylist
				VodPlaylist info = new VodPlaylist();
				info.setTargetDurationValue(5);
				info.setNode(endpoint);
				info.setStreamName(relativePath);
				info.setQuery(queryString);

				
				newJob.setInfo(info);

				// ====== Init TsReceiver
				TsReceiver playlist = new TsReceiver(fileId, profileId, peerId);
				playlist.setSegmentTime(5);
				playlist.setServerSocket(listenSocket);
				playlist.setStartIndex(0);
				playlist.setOutputDir(outputPath);
				playlist.setSourceDir(tempPath);
				playlist.setSource(info.getSource());
				playlist.setSettings(info.getSettings());
				playlist.setDaemon(true);
				playlist.start();

				newJob.setReceiver(playlist);

				processorRegistry.setExecutablePath(processorPath);
				// ====== Init Transcoder
				ServerSocket playerSocket = new ServerSocket(0);
				int nPlayerPort = playerSocket.getLocalPort();
				playerSocket.close();
				
				Transcoder processor = new Transcoder(fileId, profileId, peerId, clientKey);
				processor.setClientPort(nPlayerPort);
				processor.enableClientPort(true);
				// If the launch fails the TcpServer is closed; the TsReceiver already started is
				// not stopped here.
				if (tcpServer != null && !processor.launch(processorPath, tcpServer.getPort(), 5000)) {
					tcpServer.closeServer();
					response.sendError(500, "cannot execute processor");
					return;
				}
				processor.setDaemon(true);
				processor.start();

				// Registration failure stops the just-started transcoder thread before answering
				// 500.
				if (!processorRegistry.registerTranscoder(fileId, profileId, peerId, processor)) {
					processor.requestStop();
					response.sendError(500, "cannot add processor");
					return;
				}

				newJob.setState(processor);
				
				// ====== Init Server for playback
				SeekRequestHandler playbackSession = new SeekRequestHandler(nPlayerPort);
				playbackSession.setDaemon(true);
				playbackSession.start();

				newJob.setPlaybackSession(playbackSession);
				newJob.setLastAccessTime(System.currentTimeMillis());
				// The job is added to the VOD store only once every part is running, so a later
				// request for the same key finds a complete job.
				contentCacheManager.addItem(fileId, profileId, peerId, newJob);


				hlsServer.writeVodPlaylist(fileId, profileId, peerId, response, false, isSameAp);
			} else {
				logger.error("Fail to get item from DB");
				response.sendError(400, "file id is wrong");
			}
		} else {
			logger.info("HLS Error!! -  wrong parameter: 400");
		    response.sendError(400, "wrong parameter");
		    return;
		}
	}
    
    
    
    /**
     * Serves a segment for playlists from handleVodRequest: with no cache entry or an incomplete
     * live entry it streams with the final flag false; a completed, available live entry is
     * written from stored output; VOD entries stream with true. Any exception becomes a 500.
     */
    @SneakyThrows
    public static void handleCachedTsRequest(String fileId, String index, String profileId, String sequence, HttpServletResponse response) {
		HlsPlaylistServer hlsServer = new HlsPlaylistServer();
		
		CacheEntry cacheDb = cacheManager.getEntry(fileId, profileId);
		logger.info("ts id : [" + index + "], cache : [" + (cacheDb != null) + "]");
		
		try {
			if (cacheDb == null) {
				hlsServer.streamSegment(fileId, profileId, index, sequence, response, false);
			} else {
				logger.info("cache type : [" + (cacheDb.isLive() ? "live" : "vod") + "]");
				if (cacheDb.isLive()) {
					logger.info("is available : [" + cacheDb.isAvailable(0) + "]");
					if (cacheDb.isCompleted() && cacheDb.isAvailable(0)) {
						hlsServer.writeSegment(fileId, profileId, index, sequence, response);
					} else {
						hlsServer.streamSegment(fileId, profileId, index, sequence, response, false);
					}
				} else {
					hlsServer.streamSegment(fileId, profileId, index, sequence, response, true);
				}
			}
		} catch (Exception e) {
			response.sendError(500, e.getMessage());
		}
	}
    
    /**
     * Stops the existing TcpServer for a file, profile and peer so a new pipeline can take over.
     * Returns the OK payload only if such a server existed, and null on failed lookup or when none
     * was found.
     */
    public static JSONObject prepareSession(String fileId, String resolution, String peerId, String clientKey) {
    	Resolution resol = new Resolution(resolution);
    	JSONObject resultPayload = new JSONObject();
		resultPayload.put("result", "OK");
		ApiResponse item = null;
		
		try {
			// This lookup uses ITEM_DATA rather than the ITEM_DATA_FILE call used by the other
			// handlers, and the requested resolution is never checked for validity.
			item = (ApiResponse)ApiClientRegistry.getClient(clientKey).call(ApiMethod.ITEM_DATA, AppConfig.getToken(), fileId);
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		if (item != null) {
			// do not go beyond the source resolution
			if (resol.getWidth() >= item.getWidth() && resol.getHeight() >= item.getHeight() && item.getWidth() > 0 && item.getHeight() > 0) {
				String dResolution = String.format("%sx%s", item.getWidth(), item.getHeight());
				resol = new Resolution(dResolution);
				if (resol.isInvalid()) {
					resol = new Resolution(resolution);
				}
				
			}
			// Create profile
			int width = resol.getWidth();
			int height = resol.getHeight();
			int bitrate = resol.defaultBitrate();
			String profileId = DeviceXmlParser.resolutionKey(width, height, bitrate);
			// getEntry only looks the server up, so calling this for an idle key creates nothing
			// and returns null.
			TcpServer tcpServer = transcodeManager.getEntry(fileId, profileId, peerId);
			if (tcpServer != null){
				tcpServer.stopRunning(false);
			} else {
				return null;
			}
		}else {
			logger.error("Fail to get item from DB");
			return null;
		}
		return resultPayload;
    }
    
    /**
     * Stops the pipelines for every listed file via prepareSession, returning OK only if all
     * succeed; the first failure returns null without restarting the servers already stopped. An
     * empty array returns OK.
     */
    public static JSONObject prepareSessions(JSONArray payload, String resolution, String peerId, String clientKey) {
		
		JSONObject resultPayload = new JSONObject();
		resultPayload.put("result", "OK");
		
		for (int i=0; i<payload.length(); i++) {
			String fileId = null;
			try {
				fileId = payload.getString(i);
			} catch (JSONException e) {
				logger.error(e.getMessage(), e);
				return null;
			}

			if (prepareSession(fileId, resolution, peerId, clientKey) == null) {
				return null;
			}
		}
		
		return resultPayload;
	}
    
    
	/**
	 * Delegates to the transcoder registry's per-peer limit check; no session or cache state is
	 * read or changed.
	 */
	public static boolean isPeerBusy(String peerId) {
		return processorRegistry.exceedsLimitForType(peerId);
	}
    
    
}
