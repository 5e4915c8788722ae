/*
 * Runs one listening session per account, media type and job: the constructor binds a ServerSocket
 * on a free port reported by getPort, and doWork accepts connections, starting a daemon
 * ClientHandler for each with the current template and job. setTemplate and setJob must therefore
 * come before start, as handlers copy the values at accept time. Handlers report back through
 * setError, removeHandler and stopRunning. stopRunning tears the session down one way when a VOD
 * job is set and another for playlist or music sessions, updating status stores and unregistering
 * from ServerCache.
 */
package pcloud.session;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.cache.CacheManager;
import pcloud.hls.TsReceiver;
import pcloud.playlist.M3u8Session;
import pcloud.playlist.PlaylistManager;
import pcloud.playlist.VodPlaylist;
import pcloud.seek.SeekRequestHandler;
import pcloud.streamcache.FileUtil;
import pcloud.streamcache.StoppableThread;
import pcloud.transcode.Transcoder;
import pcloud.transcode.TranscoderManager;
import pcloud.transcodequeue.JobModel;
import pcloud.transcodequeue.WorkQueue;
import pcloud.vod.cache.CacheItem;
import pcloud.vod.cache.VodAggregator;
import app.upnp.DeviceXmlParser;

public class TcpServer extends StoppableThread {
	private static Logger logger = LoggerFactory.getLogger(TcpServer.class);
	private static TranscoderManager lockRegistry = TranscoderManager.getInstance();
	private static CacheManager statusStore = CacheManager.getInstance();
	private static WorkQueue musicStatusStore = WorkQueue.getInstance();
	private ServerSocket serverSocket = null;
	private HashMap handlers = new HashMap();
	private String queryXml = "";
	private String accountId = "";
	private String mediaType = "";
	private String jobId = "";
	/**
	 * Starts at 200 and is replaced by a JOBREPORT's code via setError; stopRunning treats only 0
	 * as a clean finish, so a session ending without any report counts as an error.
	 */
	private int errorCode = 200;
	private String errorMessage = DeviceXmlParser.resultCodeName(200);
	private CacheItem job = null;

	public TcpServer(String accountId, String mediaType, String jobId){
		this.accountId = accountId;
		this.mediaType = mediaType;
		this.jobId = jobId;
		try {
			serverSocket = new ServerSocket(0);
		} catch (IOException e) {
			logger.info("cannot create tcp server");
			e.printStackTrace();
		}
	}
	public final String getAccountId() {
		return accountId;
	}

	public final String getMediaType() {
		return mediaType;
	}

	public final String getJobId() {
		return jobId;
	}

	public final int getPort() {
		return serverSocket.getLocalPort();
	}

	public final void setTemplate(String queryXml) {
		logger.debug("[SetQueryXml] - " + queryXml);
		this.queryXml = queryXml;
	}

	public final synchronized void setError(int errorCode, String message) {
		this.errorCode = errorCode;
		errorMessage = message;
	}

	public final synchronized void removeHandler(ClientHandler handler) {
		handler.close();
		handler.requestStop();
		// Handlers are keyed by thread id boxed as Long, matching the key used in doWork.
		handlers.remove(new Long(handler.getId()));
	}

	/**
	 * backup true means the job finished: ClientHandler passes true for error code "0", while
	 * ServerCache passes false to abort.
	 */
	public final void stopRunning(boolean backup) {
		try {
			logger.debug("stop running - completed : ["+backup+"]");
			// Vod 미디어 여부
			if(job != null) { 
				closeHandlers();
				// An aborted VOD job is fully dismantled: listener, transcoder, TS receiver and
				// its source directory, seek session, playlist info, and its VodAggregator and
				// ServerCache entries.
				if (!backup) {
					closeServer(); //ServerSocket 닫기
					lockRegistry.stopTranscoder(accountId, mediaType, jobId);
					TsReceiver playlist = job.getPlaylist();
					if(playlist != null) {
						playlist.requestStop();
						FileUtil.clearDirectory(playlist.getSourceDir(), true);
					}
					
					SeekRequestHandler playbackSession = job.getPlaybackSession();
					if(playbackSession != null) {
						playbackSession.requestStop();
					}
					
					VodPlaylist info = job.getInfo();
					if(info != null)
						info.reset();
					
					VodAggregator.getInstance().removeItem(accountId, mediaType, jobId);
					ServerCache.getInstance().remove(accountId, mediaType, jobId);
				} else { //정상종료
					// A finished VOD job records its access time and disables seeking before
					// checking whether the container is complete.
					statusStore.setAccessTime(accountId, mediaType, System.currentTimeMillis());
					TsReceiver playlist = job.getPlaylist();
					if(playlist != null) {
						playlist.disableSeek(true);

						// mode = 1 (컨테이너가 완료되지 않은 경우)
						if (!playlist.isComplete()) {//mode 1
							// With an incomplete container everything is stopped and the output
							// directory is registered as content; only a return of 0 concatenates
							// the segments, marks status 1 and the job closed, and saves the
							// aggregator.
							closeServer();
							SeekRequestHandler playbackSession = job.getPlaybackSession();
							if(playbackSession != null)
								playbackSession.requestStop();
							lockRegistry.stopTranscoder(accountId, mediaType, jobId);
							playlist.requestStop();
							String path = playlist.getOutputDir();
							logger.info("path : " + path);
							// Strips one trailing separator for the second path argument. Example:
							// "/data/out/" becomes "/data/out", while the first argument keeps the
							// original form.
							if (path.charAt(path.length() - 1) == File.separatorChar) {
								path = path.substring(0, path.length() - 1);
							}
							logger.info("path : " + path);

							int ret = statusStore.registerContents(accountId, mediaType, job.getPriority(), playlist.getOutputDir(), path, false);
							if(ret == 0) {
								playlist.concatenateSegments();

								statusStore.setStatus(accountId, mediaType, 1);
								job.markClosed(true);
								VodAggregator.getInstance().saveToFile();
							}
							ServerCache.getInstance().remove(accountId, mediaType, jobId);
						} else { //mode 2: 컨테이너가 완료된 경우(정상적인 컨테이너인 경우)
							// A complete container only marks the transcoder with status 2; the
							// listener stays open and the ServerCache entry is kept.
							Transcoder transcoder = job.getState();
							if(transcoder != null)
								transcoder.setStatus(2);
						}
					}
				}
				statusStore.saveEntries();
			} else {
				// Closing the listener first makes the blocked accept in doWork throw, ending its
				// loop.
				serverSocket.close();
				closeHandlers();
				lockRegistry.stopTranscoder(accountId, mediaType, jobId);
				// Non-music sessions finish through the account's M3u8Session: a finished job is
				// concatenated and gets status 1, otherwise status 2. A non-zero errorCode,
				// including the initial 200, also records the profile state and removes the entry.
				if (mediaType.compareToIgnoreCase("music") != 0) {
					M3u8Session m3u8 = PlaylistManager.getInstance().find(accountId, mediaType);	
					if (backup) {
						m3u8.stop(true);
						m3u8.concatenate();
					}
					m3u8.requestStop();
					statusStore.setAccessTime(accountId, mediaType, System.currentTimeMillis());
					if (backup) {
						statusStore.setStatus(accountId, mediaType, 1);
					} else {
						statusStore.setStatus(accountId, mediaType, 2);
					}
					if (errorCode != 0 ) {
						statusStore.setProfileState(accountId, mediaType, errorCode, errorMessage);
						statusStore.removeEntry(accountId, mediaType);
					}
					statusStore.saveEntries();
				} else {
					// Music sessions update the account's job in WorkQueue instead: status 1 on
					// code 0, otherwise the error code and message.
					JobModel status = musicStatusStore.getJob(accountId);
					if (status != null ) {
						if (errorCode == 0) {
							status.status = 1;
						} else {
							status.status = errorCode;
							status.errorMessage = errorMessage;
						}
						if (!musicStatusStore.updateJob(status)) {
							logger.error("[StopRunning] - status update fail: [" + status.sourcePath + "]");
						}
					}
				}
				ServerCache.getInstance().remove(accountId, mediaType, jobId);
				logger.info("stop running TCP server" + (errorCode != 0 ? " error transcoding" : " no error transcoding"));

				Thread.sleep(200L);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Closing each handler's socket ends its blocked read; the map is cleared afterwards, so later
	 * removeHandler calls find nothing to remove.
	 */
	private void closeHandlers() {
		Iterator itor = handlers.values().iterator();
		while (itor.hasNext()) {
			ClientHandler handler = (ClientHandler) itor.next();
			handler.close();
			handler.requestStop();
		}
		handlers.clear();
	}

	@Override
	protected final void doWork() {
		logger.debug("start running TCP server");
		try {
			// The loop ends when accept throws, as happens after the listener is closed; the catch
			// then ends doWork.
			while (super.isRunning()) {
				Socket socket = null;
				socket = serverSocket.accept();
				if (socket == null) {
					logger.error("Socket is null");
					continue;
				}

				ClientHandler handler = new ClientHandler(socket, queryXml, this);
				handler.setJob(job);

				handler.setDaemon(true);
				handler.start();

				handlers.put(new Long(handler.getId()), handler);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Close failures are ignored so the handlers are still closed.
	 */
	public final synchronized void closeServer() {
		try {
			serverSocket.close();
		} catch (IOException localIOException) {
		}
		closeHandlers();
	}
	public final void setJob(CacheItem job) {
		this.job = job;
	}
}
