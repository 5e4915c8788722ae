/*
 * Serves HLS playlists and MPEG-TS segment files through servlet responses for two kinds of
 * source: live transcoding sessions, found through PlaylistManager as M3u8Session objects, and VOD
 * cache items from VodAggregator. For live sessions, each viewer's position is stored in
 * SessionRegistry under (key, context path, oid). writeLivePlaylist reads that position to build
 * the playlist, and writeSegment advances it after each segment is sent. For VOD, streamSegment
 * turns the segment URI into a time. If that time falls outside the window of the item's current
 * TsReceiver, it starts a replacement receiver, waits for a seek to finish and swaps the new
 * receiver into the cache item. Each successful write refreshes the access time held in the shared
 * CacheManager.
 */
package pcloud.streaming;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.EofException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.config.AppConfig;
import pcloud.security.key.KeyProvider;
import pcloud.cache.CacheManager;
import pcloud.session.ServerCache;
import pcloud.session.TcpServer;
import pcloud.session2.SessionRegistry;
import pcloud.playlist.M3u8Session;
import pcloud.playlist.PlaylistFlag;
import pcloud.playlist.PlaylistManager;
import pcloud.playlist.VodPlaylist;
import pcloud.hls.TsReceiver;
import pcloud.seek.SeekRequest;
import pcloud.seek.SeekRequestHandler;
import pcloud.streamcache.ReentrantGate;
import pcloud.transcode.Transcoder;
import pcloud.vod.cache.CacheItem;
import pcloud.vod.cache.VodAggregator;
import link.util.system.SystemConfig;
import app.upnp.DeviceXmlParser;

public class HlsPlaylistServer {

    private static Logger logger = LoggerFactory.getLogger(HlsPlaylistServer.class);

    /**
     * Shared per-viewer store keyed by (sKey, context path, oid). The live methods use its use
     * count as the number of segments served and its priority as the current segment index.
     */
    private static SessionRegistry indexStore = SessionRegistry.getInstance();

    /**
     * Per (context path, oid) transcoding tracker: error flag, state code and last access time.
     * removeEntry drops the entry after an error or when a session ends.
     */
    private static CacheManager transcodeTracker = CacheManager.getInstance();

    /**
     * Used only by writeVodPlaylist to get the IV for the application token.
     */
    private static KeyProvider keyProvider = KeyProvider.getInstance();

    /**
     * Waits until the live transcoder has produced enough segments, then writes a playlist built
     * from this viewer's stored position. With resetTsIndex, the position moves first to the
     * segment found for resetTime. Each wait polls every 100 ms and gives up when the counter
     * passes 200, after about 202 polls (roughly 20 seconds). A transcoding error ends the wait at
     * once with a 500 response.
     */
    public void writeLivePlaylist(final String SvrContextPath, final String sOid, final String sKey, final HttpServletResponse response,
                                        boolean resetTsIndex, final int resetTime) throws IOException {
        //find m3u8 object
        M3u8Session M3u8Session = PlaylistManager.getInstance().find(SvrContextPath, sOid);
        if (M3u8Session == null) {
            String msg = "cannot find play list - file id : [" + SvrContextPath + "], profile id : [" + sOid + "]";
            logger.error(msg);

            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cannot find play list");
            return;
        }
        //wait until satisfied download requirement  
        int defNbrNeedSegmentsForPlay = SystemConfig.getSegmentsForPlay();

        if (resetTsIndex) {
            // Looks up the segment for resetTime minus 10. The viewer's counters are then set to
            // zero served and that index as the current position, so the next playlist starts
            // there.
            int nIndex = M3u8Session.findSegmentIndex(resetTime - 10);
            indexStore.setUseCount(sKey, SvrContextPath, sOid, 0);
            indexStore.setPriority(sKey, SvrContextPath, sOid, nIndex);
            logger.info("reset - downloading ts index : [" + nIndex + "], segmented cnt : [" + Integer.toString(M3u8Session.getSegmentCount()) + "]");

            // The wait only happens when the segment at nIndex has not been produced yet.
            // Otherwise the reset position can be served right away.
            if (M3u8Session.getSegmentCount() <= nIndex) {
                logger.info("waiting transcoding - reset");
                int nTimeoutCnt = 0;
                while (true) {
                    try {
                        // An interrupted sleep is ignored and polling goes on. The loop ends only
                        // on error, readiness or timeout.
                        Thread.sleep(100);
                    } catch (InterruptedException ex1) {
                    }

                    // The error check runs before the readiness check, so a failed transcode is
                    // reported even if segments exist. The tracker entry is removed before the
                    // response is sent.
                    if (transcodeTracker.hasError(SvrContextPath, sOid)) {
                        logger.error("transcoding error - file id : [" + SvrContextPath + "], profile id : [" + sOid + "]");
                        int nErrCode;
                        String errdesc;
                        nErrCode = transcodeTracker.getProfileState(SvrContextPath, sOid);
                        errdesc = DeviceXmlParser.resultCodeName(nErrCode);
                        logger.error("error code : [" + nErrCode + "], error msg : [" + errdesc + "]");
                        transcodeTracker.removeEntry(SvrContextPath, sOid);
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errdesc);
                        return;
                    }

                    // Ready once defNbrNeedSegmentsForPlay segments exist from nIndex onward. For
                    // example, with nIndex 5 and 3 needed, this waits until the count exceeds 7,
                    // meaning segments 5, 6 and 7 exist.
                    if ((M3u8Session.getSegmentCount()) > (nIndex + defNbrNeedSegmentsForPlay - 1)) {
                        logger.info("ready to download - reset");
                        break;
                    }

                    if (nTimeoutCnt++ > 200) {
                        logger.error("TIme out. Fail to download");
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Timeout to downlod m3u8");
                        return;
                    }
                }
            }
        } else {
            // Without a reset, the only requirement is the total segment count from the start of
            // the stream.
            if (M3u8Session.getSegmentCount() < defNbrNeedSegmentsForPlay) {
                logger.info("waiting transcoding");
                int nTimeoutCnt = 0;
                while (true) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }

                    if (transcodeTracker.hasError(SvrContextPath, sOid)) {
                        logger.error("transcoding error - file id : [" + SvrContextPath + "], profile id : [" + sOid + "]");
                        int nErrCode = transcodeTracker.getProfileState(SvrContextPath, sOid);
                        String errdesc = DeviceXmlParser.resultCodeName(nErrCode);
                        logger.error("error code : [" + nErrCode + "], error msg : [" + errdesc + "]");
                        transcodeTracker.removeEntry(SvrContextPath, sOid);
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errdesc);
                        return;
                    }

                    if (M3u8Session.getSegmentCount() >= defNbrNeedSegmentsForPlay) {
                        logger.info("ready to download");
                        break;
                    }

                    if (nTimeoutCnt++ > 200) {
                        logger.error("TIme out. Fail to download");
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Timeout to downlod m3u8");
                        return;
                    }
                }
            }
        }

        // Read after any reset above, so a reset request builds its playlist from the new
        // position.
        int nUseCount = indexStore.getUseCount(sKey, SvrContextPath, sOid);
        int nCurrentTsIndex = indexStore.getPriority(sKey, SvrContextPath, sOid);

        PlaylistFlag flag = new PlaylistFlag();
        // The flag is filled in by buildPlaylist. It is only logged here, as updated or not
        // updated.
        String m3u8str = M3u8Session.buildPlaylist(nCurrentTsIndex, nUseCount, flag, sKey);
        logger.info("ts index : [" + nCurrentTsIndex + "], seq number : [" + nCurrentTsIndex + "] " + (flag.isActive() ? "updated" : "not updated"));

        // An empty playlist ends the session. The TCP server entry for this viewer is stopped, the
        // tracking entry is removed and a 500 is sent.
        if (m3u8str.length() == 0) {
            TcpServer serverConnection;

            serverConnection = ServerCache.getInstance().getEntry(SvrContextPath, sOid, sKey);

            if (serverConnection != null) {
                serverConnection.stopRunning(false);
            }
            //remove transcoding
            transcodeTracker.removeEntry(SvrContextPath, sOid);

            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "m3u8 is null");
            return;
        }

        logger.info("DownloadM3U8 m3u8 : \n" + m3u8str);

        response.setContentType("application/x-mpegURL");
        try {
            response.setContentLength(m3u8str.length());
            // writeStringToStream does not close the stream, so it is closed here on both the
            // failure and success paths.
            if (!writeStringToStream(response.getOutputStream(), m3u8str)) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "fail to _downloadstream");
                response.getOutputStream().close();
                return;
            }

            response.getOutputStream().close();
        } catch (IOException ex1) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex1.getMessage());
            return;
        }

        // Reached only after a successful write. Every early return leaves the access time
        // unchanged.
        transcodeTracker.setAccessTime(SvrContextPath, sOid, System.currentTimeMillis());
    }

    /**
     * Sends the live segment file named by sTsNum, then advances this viewer's counters. For
     * example, at position 4 with use count 2, serving a segment leaves position 5 and use count
     * 3. Counters change only after the copy succeeds.
     */
    public void writeSegment(final String SvrContextPath, final String sOid, final String sKey, final String sTsNum, final HttpServletResponse response) throws IOException {
        M3u8Session m3u8 = PlaylistManager.getInstance().find(SvrContextPath, sOid);
        if (m3u8 == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "playlist is not found");
            return;
        }

        // getPathByUri maps the requested URI to a file path. A null result means the segment is
        // unknown and yields a 500.
        String fileFullPath = m3u8.getPathByUri(sTsNum);
        if (fileFullPath == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "fileFullPath is null");
            return;
        }

        try {
            File segmentFile = new File(fileFullPath);
            response.setContentType("video/MP2T");
            response.setContentLength((int) segmentFile.length());
            // copyFileToStream closes the response stream on both paths. On failure this returns
            // without an error response and without touching the counters.
            if (!copyFileToStream(response.getOutputStream(), segmentFile)) {
                logger.info("Fail to download a segmented TS in streaming");
                return;
            }

            // The position is advanced from the stored value, not from the requested URI, so it
            // counts segments served, not which segment was asked for.
            int nTsIndex = indexStore.getPriority(sKey, SvrContextPath, sOid);
            //remove item
            indexStore.incrementUseCount(sKey, SvrContextPath, sOid);
            //update
            indexStore.setPriority(sKey, SvrContextPath, sOid, nTsIndex + 1);
            // When hasSegmentUri is true for this URI, both counters go back to zero after the
            // increment above, so the next playlist is built from index 0.
            if (m3u8.hasSegmentUri(sTsNum) == true) {
                //rewind = true
                indexStore.setUseCount(sKey, SvrContextPath, sOid, 0);
                indexStore.setPriority(sKey, SvrContextPath, sOid, 0);
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);

            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());

            return;
        }

        logger.info(fileFullPath + " is downloaded");

        //revise last access time
        transcodeTracker.setAccessTime(SvrContextPath, sOid, System.currentTimeMillis());
    }

    /**
     * Supplies the IV for the application token and a fixed ID string, then delegates. The URIs
     * are only rewritten with these when meetToDLna is set and the IV is non-empty.
     */
    public void writeVodPlaylist(final String SvrContextPath, final String sOid, final String sKey, final HttpServletResponse response,
                                       boolean isSegmentStreamed, boolean meetToDLna) throws IOException {
        String id16 = AppConfig.getToken();
        String iv16 = keyProvider.getIv(id16);
        String version16 = Integer.toString(16720);

        writeVodPlaylistWithKey(SvrContextPath, sOid, sKey, response, isSegmentStreamed, meetToDLna, iv16, version16);
    }

    /**
     * Writes a VOD playlist for a cache item. When isSegmentStreamed is false, the item is looked
     * up by the full (path, oid, key) triple. Otherwise it is looked up by path and oid only, and
     * sKey is replaced by the item's device id. The replaced key is then used both for building
     * the playlist and for the ServerCache lookup if the playlist is empty.
     */
    public void writeVodPlaylistWithKey(final String SvrContextPath, final String sOid, String sKey, final HttpServletResponse response,
                                              boolean isSegmentStreamed, boolean meetToDLna, String sIv, String sID) throws IOException {
        CacheItem ci;

        if (!isSegmentStreamed) {
            ci = VodAggregator.getInstance().find(SvrContextPath, sOid, sKey);
        } else {
            ci = VodAggregator.getInstance().findItem(SvrContextPath, sOid);
            //force to set skey
            sKey = ci.getDeviceId();
        }

        VodPlaylist M3u8Session = ci.getInfo();

        String m3u8str = M3u8Session.buildPlaylist(sKey);
        // rewriteUri is static on VodPlaylist. It runs on the already built playlist text only
        // when both conditions hold, and a null or empty IV skips it.
        if (meetToDLna && !(sIv == null || sIv.isEmpty())) {
            m3u8str = VodPlaylist.rewriteUri(m3u8str, sIv, sID);
        }

        // Empty-playlist handling is the same as in the live method: stop the viewer's TCP server,
        // drop the tracker entry and send a 500.
        if (m3u8str.length() == 0) {
            TcpServer serverConnection;

            serverConnection = ServerCache.getInstance().getEntry(SvrContextPath, sOid, sKey);

            if (serverConnection != null) {
                serverConnection.stopRunning(false);
            }
            //remove transcoding
            transcodeTracker.removeEntry(SvrContextPath, sOid);

            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "m3u8 is null");
            return;
        }

        logger.info("DownloadM3U8_vod m3u8 : \n" + m3u8str);

        response.setContentType("application/x-mpegURL");
        try {
            response.setContentLength(m3u8str.length());
            if (!writeStringToStream(response.getOutputStream(), m3u8str)) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "fail to _downloadstream");
                response.getOutputStream().close();
                return;
            }

            response.getOutputStream().close();
        } catch (IOException ex1) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex1.getMessage());
            return;
        }

        // The shared tracker is refreshed only for segment-streamed items. The cache item's own
        // access time is refreshed on every successful write.
        if (isSegmentStreamed) {
            transcodeTracker.setAccessTime(SvrContextPath, sOid, System.currentTimeMillis());
        }

        ci.setLastAccessTime(System.currentTimeMillis());
    }

    /**
     * Sends one VOD segment. Several steps produce the time and the receiver window the rest of
     * the method relies on. The URI is turned into a time with indexOfUri and checked against 0 <=
     * time < duration. The current receiver's window runs from getStartPos to getLastSegmentEnd,
     * where -1 means no segment has been produced yet. When the time is outside the window that
     * the current receiver will reach, a new receiver is started at that time. After any swap, the
     * segment path is looked up on whichever receiver is current.
     */
    public void streamSegment(final String SvrContextPath, final String sOid, final String sKey, final String sTsNum,
                                                final HttpServletResponse response, boolean isCached) throws IOException {
        CacheItem ci;

        if (!isCached) {
            ci = VodAggregator.getInstance().find(SvrContextPath, sOid, sKey);
        } else {
            ci = VodAggregator.getInstance().findItem(SvrContextPath, sOid);
        }

        SeekRequestHandler trh = ci.getPlaybackSession();
        VodPlaylist M3u8Session = ci.getInfo();
        TsReceiver receiver = ci.getPlaylist();
        Transcoder transcoder = ci.getState();

        // Duration and target duration come from the playlist. Target duration is the segment
        // length used both to size the window and to compute the start index.
        int duration = M3u8Session.getDuration();
        int nSegmentTime = M3u8Session.getTargetDuration();

        int requestTime;

        //find time information
        requestTime = M3u8Session.indexOfUri(sTsNum);

        //invalid - out of range
        if ((requestTime < 0) || (requestTime >= duration)) {
            logger.info("The requested time[" + requestTime + "] "
                    + " is out of range" + " - key : [" + DeviceXmlParser.joinThree(SvrContextPath, sOid, sKey) + "]");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The requested time is out of range");
            return;
        }

        // Both bounds are read once, before any swap. The second check in each branch still
        // compares against the old receiver's values, even if the first check has already replaced
        // it.
        int nFirstTime = receiver.getStartPos();
        int nLastTime = receiver.getLastSegmentEnd();
        logger.info("ts id : [" + sTsNum + "], request time : [" + requestTime + "]");

        // When nothing has been produced yet, a restart happens if the time is before the
        // receiver's start, or at least one segment length after it. For example, with segment 10
        // and start 0, a time of 10 restarts and a time of 9 does not.
        if (-1 == nLastTime) {
            logger.info("no one is create");
            if (requestTime < nFirstTime) {
                logger.info("no one pos.1 request time : [" + requestTime + "], first segmented ts start time : [" + nFirstTime + "]");

                ReentrantGate gate = new ReentrantGate();
                ServerSocket conn = null;
                TsReceiver tmpTsReceiver;

                // Port 0 binds any free local port. The socket is handed both to the new receiver
                // and to the seek request.
                conn = new ServerSocket(0);

                tmpTsReceiver = new TsReceiver(SvrContextPath, sOid, sKey);
                tmpTsReceiver.setSegmentTime(nSegmentTime);
                tmpTsReceiver.setServerSocket(conn);
                // The start index is the time divided by the segment length using integer
                // division. For example, a time of 45 with 10-second segments gives index 4.
                tmpTsReceiver.setStartIndex(requestTime / nSegmentTime);
                // Context and the no-end setting are carried over from the current receiver.
                // Source and encoding settings come from the playlist.
                tmpTsReceiver.setContext(receiver.getContext());
                tmpTsReceiver.setNoEnd(receiver.isNoEnd());
                tmpTsReceiver.setSource(M3u8Session.getSource());
                tmpTsReceiver.setSettings(M3u8Session.getSettings());
                if (requestTime > 0) {
                    tmpTsReceiver.setSeekMode(true);
                }

                // The receiver is a daemon thread and is started before the seek is submitted.
                tmpTsReceiver.setDaemon(true);
                tmpTsReceiver.start();

                final boolean isSucc;

                logger.info("------------------------ before seeking request [no one] ---------------------------");

                SeekRequest taskSeek = new SeekRequest(requestTime, conn, gate, System.currentTimeMillis());

                trh.submit(taskSeek);

                //wait for the seek request to finish
                gate.acquire(0L);

                logger.info("------------------------ after seeking request [no one] ---------------------------");

                isSucc = taskSeek.isSuccess();

                // On a failed seek, only the new receiver is stopped. The old receiver stays in
                // the cache item, and an empty response is left with no error status.
                if (!isSucc) {
                    tmpTsReceiver.requestStop();
                    logger.info("The requested time[" + requestTime + "] "
                            + " is out of range" + " - key : [" + DeviceXmlParser.joinThree(SvrContextPath, sOid, sKey) + "]");
                    response.setContentLength(0);

                    return;
                }

                // On success, the transcoder status is set to 1 and the old receiver is stopped.
                // The new one then replaces it both locally and in the cache item, so later
                // requests reuse it.
                transcoder.setStatus(1);

                receiver.requestStop();
                receiver = tmpTsReceiver;

                ci.setReceiver(receiver);
            }

            if ((requestTime - nFirstTime) >= nSegmentTime) {
                logger.info("no one pos.2 request time : [" + requestTime + "], first segmented ts start time : [" + nFirstTime + "]");

                ReentrantGate gate = new ReentrantGate();
                ServerSocket conn = null;
                TsReceiver tmpTsReceiver;

                conn = new ServerSocket(0);

                tmpTsReceiver = new TsReceiver(SvrContextPath, sOid, sKey);
                tmpTsReceiver.setSegmentTime(nSegmentTime);
                tmpTsReceiver.setServerSocket(conn);
                tmpTsReceiver.setStartIndex(requestTime / nSegmentTime);
                tmpTsReceiver.setContext(receiver.getContext());

                tmpTsReceiver.setNoEnd(receiver.isNoEnd());
                tmpTsReceiver.setSource(M3u8Session.getSource());
                tmpTsReceiver.setSettings(M3u8Session.getSettings());
                if (requestTime > 0) {
                    tmpTsReceiver.setSeekMode(true);
                }

                tmpTsReceiver.setDaemon(true);
                tmpTsReceiver.start();

                final boolean isSucc;

                logger.info("------------------------ before seeking request [no one] ---------------------------");

                SeekRequest taskSeek = new SeekRequest(requestTime, conn, gate, System.currentTimeMillis());

                trh.submit(taskSeek);

                //wait for the seek request to finish
                gate.acquire(0L);

                logger.info("------------------------ after seeking request [no one] ---------------------------");
                isSucc = taskSeek.isSuccess();

                if (!isSucc) {
                    tmpTsReceiver.requestStop();
                    response.setContentLength(0);

                    return;
                }

                transcoder.setStatus(1);

                receiver.requestStop();
                receiver = tmpTsReceiver;

                ci.setReceiver(receiver);
            }
        } else {
            // Once segments exist, a restart happens if the time is before the start, or at least
            // two segment lengths past the last segment end. For example, with segment 10 and last
            // end 30, a time of 50 restarts and 45 waits for the current receiver.
            if (requestTime < nFirstTime) {
                logger.info("request time : [" + requestTime + "], first segmented ts start time : [" + nFirstTime + "]");

                ReentrantGate gate = new ReentrantGate();
                ServerSocket conn = null;
                TsReceiver tmpTsReceiver;

                conn = new ServerSocket(0);

                tmpTsReceiver = new TsReceiver(SvrContextPath, sOid, sKey);
                tmpTsReceiver.setSegmentTime(nSegmentTime);
                tmpTsReceiver.setServerSocket(conn);
                tmpTsReceiver.setStartIndex(requestTime / nSegmentTime);
                tmpTsReceiver.setContext(receiver.getContext());
                tmpTsReceiver.setNoEnd(receiver.isNoEnd());
                tmpTsReceiver.setSource(M3u8Session.getSource());
                tmpTsReceiver.setSettings(M3u8Session.getSettings());
                if (requestTime > 0) {
                    tmpTsReceiver.setSeekMode(true);
                }

                tmpTsReceiver.setDaemon(true);
                tmpTsReceiver.start();

                final boolean isSucc;

                logger.info("------------------------ before seeking request ---------------------------");

                SeekRequest taskSeek = new SeekRequest(requestTime, conn, gate, System.currentTimeMillis());

                trh.submit(taskSeek);

                //wait for the seek request to finish
                gate.acquire(0L);

                logger.info("------------------------ after seeking request ---------------------------");

                isSucc = taskSeek.isSuccess();

                if (!isSucc) {
                    tmpTsReceiver.requestStop();
                    logger.info("The requested time[" + requestTime + "] "
                            + " is out of range" + " - key : [" + DeviceXmlParser.joinThree(SvrContextPath, sOid, sKey) + "]");
                    response.setContentLength(0);

                    return;
                }

                transcoder.setStatus(1);

                receiver.requestStop();
                receiver = tmpTsReceiver;

                ci.setReceiver(receiver);
            }

            // The two-segment margin lets a request just ahead of the current receiver be served
            // by it instead of starting a new one.
            if ((requestTime - nLastTime) >= (nSegmentTime * 2)) {
                logger.info("request time : [" + requestTime + "], last segmented ts start time : [" + nLastTime + "]");

                ReentrantGate gate = new ReentrantGate();
                ServerSocket conn = null;
                TsReceiver tmpTsReceiver;

                conn = new ServerSocket(0);

                tmpTsReceiver = new TsReceiver(SvrContextPath, sOid, sKey);
                tmpTsReceiver.setSegmentTime(nSegmentTime);
                tmpTsReceiver.setServerSocket(conn);
                tmpTsReceiver.setStartIndex(requestTime / nSegmentTime);
                tmpTsReceiver.setContext(receiver.getContext());

                tmpTsReceiver.setNoEnd(receiver.isNoEnd());
                tmpTsReceiver.setSource(M3u8Session.getSource());
                tmpTsReceiver.setSettings(M3u8Session.getSettings());
                if (requestTime > 0) {
                    tmpTsReceiver.setSeekMode(true);
                }

                tmpTsReceiver.setDaemon(true);
                tmpTsReceiver.start();

                final boolean isSucc;

                logger.info("------------------------ before seeking request ---------------------------");

                SeekRequest taskSeek = new SeekRequest(requestTime, conn, gate, System.currentTimeMillis());

                trh.submit(taskSeek);

                //wait for the seek request to finish
                gate.acquire(0L);

                logger.info("------------------------ after seeking request ---------------------------");
                isSucc = taskSeek.isSuccess();

                if (!isSucc) {
                    tmpTsReceiver.requestStop();
                    response.setContentLength(0);

                    return;
                }

                transcoder.setStatus(1);

                receiver.requestStop();
                receiver = tmpTsReceiver;

                ci.setReceiver(receiver);
            }
        }

        String fileFullPath;

        // The segment path is looked up on the current receiver, which may be the one that
        // replaced the old receiver above.
        fileFullPath = receiver.findSegmentPath(sTsNum);
        if (fileFullPath == null) {
            // When the segment is not available yet, a zero-length response is sent after a
            // 15-second pause. An interrupt during the pause is ignored.
            logger.info("response zero");
            response.setContentLength(0);
            try {
                Thread.sleep(15000);
            } catch (InterruptedException ex) {
            }

            return;
        }

        logger.info("ts id : [" + sTsNum + "], file path : [" + fileFullPath + "]");

        try {
            File segmentFile = new File(fileFullPath);
            response.setContentType("video/MP2T");
            response.setContentLength((int) segmentFile.length());
            if (!copyFileToStream(response.getOutputStream(), segmentFile)) {
                logger.info("Fail to download a segmented TS in streaming");
                return;
            }
        } catch (IOException ex) {
            logger.info(ex.getMessage());

            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());

            return;
        }

        logger.info(fileFullPath + " is downloaded");

        //revise last access time
        if (isCached) {
            // As in the VOD playlist method, the shared tracker is refreshed only for cached
            // lookups, while the item's access time is always refreshed on success.
            transcodeTracker.setAccessTime(SvrContextPath, sOid, System.currentTimeMillis());
        }

        ci.setLastAccessTime(System.currentTimeMillis());
    }

    /**
     * Copies the file to the stream in 32 KiB chunks, flushing after each one. It returns false
     * for a null argument or any I/O error. The finally block closes both the file and the
     * caller's output stream, so callers must not write to that stream afterwards. An error while
     * closing is only logged, and true is still returned if the copy itself succeeded.
     */
    private static boolean copyFileToStream(OutputStream oStream, File segmentFile) {
        if (oStream == null) {
            return false;
        }

        if (segmentFile == null) {
            return false;
        }
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(segmentFile);
            byte[] arrBuff = new byte[32 * 1024];
            int nReadCnt = 0;
            int nTotalCnt = 0;

            while ((nReadCnt = fis.read(arrBuff)) != -1) {
                oStream.write(arrBuff, 0, nReadCnt);
                oStream.flush();
                nTotalCnt += nReadCnt;
            }

            logger.debug("file size : [" + nTotalCnt + "]");

        } catch (FileNotFoundException ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        } catch (EofException ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }

                if (oStream != null) {
                    oStream.close();
                }
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        return true;
    }

    /**
     * Writes the string as UTF-8 bytes and flushes without closing the stream. It returns false
     * for a null stream, a null or empty string, or any exception during the write.
     */
    private static boolean writeStringToStream(OutputStream oStream, String sInput) {
        if (oStream == null) {
            return false;
        }
        if (sInput == null) {
            return false;
        }
        if (sInput.length() <= 0) {
            return false;
        }

        byte[] bytes = sInput.getBytes(Charset.forName("UTF-8"));

        try {
            oStream.write(bytes);
            oStream.flush();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }

        return true;
    }
}
