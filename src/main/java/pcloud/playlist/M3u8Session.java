/*
 * Receives a stream of TS segments over one socket connection, writes each segment to a numbered
 * file in the target directory, and builds HLS playlists from the segments received so far. The
 * constructor is given a bound ServerSocket. When run as a StoppableThread, doWork accepts one
 * connection, parses each length-prefixed segment, saves it and appends a TsSegment to
 * m_vtSegments. Playlist requests read that vector through findSegmentIndex and buildPlaylist.
 * stop marks the playlist completed, which switches buildPlaylist to a full list ending in
 * EXT-X-ENDLIST. Each new segment and each stop call persists all sessions through
 * PlaylistManager.save.
 */
package pcloud.playlist;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.endpoint.Endpoint;
import pcloud.session.ServerCache;
import pcloud.streamcache.FileUtil;
import pcloud.streamcache.StoppableThread;
import pcloud.streamcache.TsConcatenator;
import app.upnp.DeviceXmlParser;

public class M3u8Session extends StoppableThread
  implements Serializable
{
  private static Logger log = LoggerFactory.getLogger(M3u8Session.class);

  /**
   * Directory for segment files, always ending in a separator so that file names can be appended
   * directly.
   */
  private String m_strTsPath = "";
  /**
   * Duration credited to every received segment and written as EXT-X-TARGETDURATION. The duration
   * in each segment header is only logged.
   */
  private int m_nTargetDuration = 5;
  /**
   * Once true, buildPlaylist emits every segment plus EXT-X-ENDLIST, and hasSegmentUri can match.
   */
  private boolean m_bPlaylistCompleted = false;
  /**
   * Segments in arrival order. Each start time is the previous one plus m_nTargetDuration, which
   * findSegmentIndex's binary search relies on.
   */
  private Vector m_vtSegments = new Vector();

  private String m_strName = "";
  private String m_strId = "";

  private Endpoint m_NodeInfo = null;
  private String m_strPath = "";
  private String m_strQuery = "";
  /**
   * Start time given to the next received segment, advanced by m_nTargetDuration after each save.
   */
  private int m_nStartTime = 0;
  /**
   * Initial start time as text, fixed at construction and embedded in every segment URI, even as
   * m_nStartTime advances.
   */
  private String m_strStartTime = "";

  /**
   * The transient socket fields and read state are excluded when PlaylistManager serializes this
   * session.
   */
  private transient ServerSocket m_ServerSocket = null;
  private transient Socket m_Socket = null;
  private transient byte[] m_btTmp = new byte[65536];
  private transient int m_nTsIndex = 0;

  public M3u8Session(String name, String id, String filePath, Endpoint NodeInfo, String strPath, String strQuery, int startTime, ServerSocket ServerSocket)
  {
    this.m_strName = name;
    this.m_strId = id;

    DeviceXmlParser.joinTwo(name, id);

    this.m_strTsPath = filePath;

    // Adds the separator only if it is missing. For example, "/data/ts" becomes "/data/ts/", while
    // "/data/ts/" is left unchanged.
    if (this.m_strTsPath.charAt(this.m_strTsPath.length() - 1) != File.separatorChar)
    {
      this.m_strTsPath += File.separator;
    }

    this.m_NodeInfo = NodeInfo;
    this.m_strPath = strPath;
    this.m_strQuery = strQuery;
    this.m_nStartTime = startTime;
    this.m_ServerSocket = ServerSocket;

    this.m_strStartTime = Integer.toString(this.m_nStartTime);
  }

  public final Vector getSegments()
  {
    return this.m_vtSegments;
  }

  public final void setSegmentDuration(int duration)
  {
    this.m_nTargetDuration = duration;
  }

  /**
   * Closing the accepted socket makes the blocked read in doWork fail, which ends its loop. If no
   * client has connected yet, the method returns before closing anything or saving.
   */
  public final void stop(boolean bDeleteFile)
  {
    this.m_bPlaylistCompleted = true;

    if (this.m_Socket == null)
    {
      return;
    }

    try
    {
      this.m_Socket.close();
    }
    catch (IOException localIOException)
    {
      log.error(localIOException.toString());
    }

    PlaylistManager.getInstance().save();
  }

  public final int getSegmentCount()
  {
    return this.m_vtSegments.size();
  }

  /**
   * Returns true only after completion, and only when strUri occurs as a substring of the last
   * segment's URI. Earlier segments are not checked.
   */
  public final boolean hasSegmentUri(String strUri)
  {
    boolean is_playlst_end = this.m_bPlaylistCompleted;
    TsSegment tsSegment;
    if (is_playlst_end)
    {
      tsSegment = (TsSegment)this.m_vtSegments.lastElement();
      if (tsSegment.getUri().indexOf(strUri) != -1)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the file path of the first segment whose URI contains strUri, or null if no segment
   * matches.
   */
  public final String getPathByUri(String strUri)
  {
    int segment_size = this.m_vtSegments.size();

    for (int i = 0; i < segment_size; i++)
    {
      TsSegment tsSegment = (TsSegment)this.m_vtSegments.get(i);

      if (tsSegment.getUri().indexOf(strUri) != -1)
      {
        return tsSegment.getTsPath();
      }
    }

    return null;
  }

  /**
   * Maps a time to a segment index. An empty list gives 0. A time past the end of the last segment
   * gives the segment count. A time at or before the first start gives 0. Otherwise the result is
   * the index whose [start, start+duration) range holds the time, or -1. Example with segments at
   * 0, 5 and 10, each lasting 5: time 7 gives 1, time 16 gives 3, and time 15 matches no range and
   * gives -1.
   */
  public final synchronized int findSegmentIndex(int start_time)
  {
    int seek_start_time = start_time;
    if (seek_start_time < 0)
      seek_start_time = 0;

    int search_item_index = -1;
    int segment_total_count = this.m_vtSegments.size();
    if (segment_total_count == 0)
    {
      return 0;
    }
    log.info("start time : [" + seek_start_time + "]");

    TsSegment last_segment = (TsSegment)this.m_vtSegments.get(segment_total_count - 1);
    log.info("last start time : [" + last_segment.getStartTime() + "], dur : [" + last_segment.getDuration() + "]");

    if (seek_start_time > last_segment.getStartTime() + last_segment.getDuration())
    {
      return segment_total_count;
    }
    if (seek_start_time <= ((TsSegment)this.m_vtSegments.get(0)).getStartTime())
    {
      return 0;
    }

    int low = 0;
    int high = segment_total_count - 1;

    while (low <= high)
    {
      int mid = (low + high) / 2;
      TsSegment mid_segment = (TsSegment)this.m_vtSegments.get(mid);
      int mid_start = mid_segment.getStartTime();
      int mid_end = mid_segment.getStartTime() + mid_segment.getDuration();

      if ((seek_start_time >= mid_start) && (seek_start_time < mid_end))
      {
        search_item_index = mid;
        break;
      }

      if (seek_start_time < mid_start)
      {
        high = mid - 1;
      }
      else
      {
        if (seek_start_time <= mid_start)
          continue;
        low = mid + 1;
      }
    }

    return search_item_index;
  }

  /**
   * Each listed entry is the segment URI with "&peerId=" appended, which works because the URI
   * already ends in a query. isEndSegment is an out-parameter telling the caller whether more
   * segments follow.
   */
  public final String buildPlaylist(int start_index, int best_start_pos, PlaylistFlag isEndSegment, String peer_id)
  {
    StringBuffer playlist_buf = new StringBuffer();

    log.debug("############################# _makePlaylist - m_bPlaylistCompleted =>" + this.m_bPlaylistCompleted);

    if (this.m_bPlaylistCompleted)
    {
      playlist_buf.append("#EXTM3U");
      playlist_buf.append("\n");
      playlist_buf.append("#EXT-X-TARGETDURATION");
      playlist_buf.append(':');
      playlist_buf.append(this.m_nTargetDuration);
      playlist_buf.append("\n");
      playlist_buf.append("#EXT-X-MEDIA-SEQUENCE");
      playlist_buf.append(':');
      playlist_buf.append(best_start_pos);
      playlist_buf.append("\n");
      TsSegment tsSegment;
      // In completed mode the flag is false only when start_index is the last index or beyond. For
      // example, with 12 segments, a start of 11 gives false and a start of 3 gives true.
      int size = this.m_vtSegments.size() - 1;
      if (start_index >= size)
        isEndSegment.setActive(false);
      else
        isEndSegment.setActive(true);
      for (int i = start_index; i <= size; i++)
      {
        tsSegment = (TsSegment)this.m_vtSegments.get(i);
        playlist_buf.append("#EXTINF");
        playlist_buf.append(':');
        playlist_buf.append(tsSegment.getDuration());
        playlist_buf.append(',');
        playlist_buf.append("\n");
        playlist_buf.append(tsSegment.getUri());
        playlist_buf.append("&peerId=" + peer_id);
        playlist_buf.append("\n");

        // If FileUtil.exists2 reports any listed file absent, an empty string is returned instead
        // of a partial playlist.
        if (!FileUtil.exists2(tsSegment.getTsPath()))
        {
          log.error("file : [" + tsSegment.getTsPath() + "] doesn't exist");
          String str = "";
          return str;
        }

      }

      playlist_buf.append("#EXT-X-ENDLIST");
      playlist_buf.append("\n");
    }
    else {
      // a live playlist lists at most five segments
      int start_cnt = this.m_vtSegments.size() - start_index;
      int cnt = start_cnt > 5 ? 5 : start_cnt;

      log.debug("size : [" + this.m_vtSegments.size() + "], start index : [" + start_index + "], cnt : [" + cnt + "]");

      isEndSegment.setActive(true);

      // When nothing lies at or after start_index, the last segment is listed again and the flag
      // is cleared. With 12 segments, a start of 12 becomes a start of 11 with a count of 1. With
      // 12 segments, a start of 10 lists indices 10 and 11.
      if (cnt == 0)
      {
        if (start_index > 0)
        {
          start_index--;
          cnt = 1;
        }
        isEndSegment.setActive(false);
      }

      int end_index = start_index + cnt;
      playlist_buf.append("#EXTM3U");
      playlist_buf.append("\n");
      playlist_buf.append("#EXT-X-TARGETDURATION");
      playlist_buf.append(':');
      playlist_buf.append(this.m_nTargetDuration);
      playlist_buf.append("\n");

      int first_seq_num = best_start_pos;

      // When the flag is cleared, the media sequence is lowered by one, so that it matches the
      // stepped-back start index.
      if (!isEndSegment.isActive())
      {
        first_seq_num--;
      }

      playlist_buf.append("#EXT-X-MEDIA-SEQUENCE");
      playlist_buf.append(':');
      playlist_buf.append(first_seq_num);
      playlist_buf.append("\n");
      TsSegment tsSegment;
      for (int i = start_index; i < end_index; i++)
      {
        tsSegment = (TsSegment)this.m_vtSegments.get(i);
        playlist_buf.append("#EXTINF");
        playlist_buf.append(':');
        playlist_buf.append(tsSegment.getDuration());
        playlist_buf.append(',');
        playlist_buf.append("\n");
        playlist_buf.append(tsSegment.getUri());
        playlist_buf.append("&peerId=" + peer_id);
        playlist_buf.append("\n");

        if (!FileUtil.exists2(tsSegment.getTsPath()))
        {
          log.error("file : [" + tsSegment.getTsPath() + "] doesn't exist");
          String str = "";
          return str;
        }

      }

    }

    String str = playlist_buf.toString();
    return str;
  }

  /**
   * Wire format per segment: 8 header bytes, then the body. The first 4 header bytes hold a total
   * that also counts the second 4 bytes, so the body length is the total minus 4. For example, a
   * total of 1004 gives a 1000-byte body. The loop alternates between filling head_val and filling
   * body, and resets both indexes after each saved segment.
   */
  @Override
  protected final void doWork()
  {
    InputStream is = null;
    int recv_size = 0;
    int body_size = -1;
    byte[] head_val = new byte[8];
    int size_buffer_index = 0;
    byte[] body = new byte[64000];
    int body_index = 0;

    boolean bExceptionOccurred = false;

    log.info("start running m3u8 thread - " + this.m_vtSegments.size());

    try
    {
      // Only one client is served. The server socket is closed right after accept, so later
      // connection attempts are refused.
      this.m_Socket = this.m_ServerSocket.accept();
      this.m_ServerSocket.close();

      log.info("accepted");
      is = this.m_Socket.getInputStream();

      while (true)
      {
        // read no further than the end of the current header or segment body
        int read_len = size_buffer_index < 8 ? 8 - size_buffer_index : Math.min(this.m_btTmp.length, body_size - body_index);
        int buffer_size = is.read(this.m_btTmp, 0, read_len);

        // A return of -1 means the client closed the stream, which is the normal end of reception.
        if (-1 == buffer_size)
        {
          log.error("read size is Zero");
          break;
        }

        // each segment starts with an 8-byte header: total size, then duration
        if (size_buffer_index < 8)
        {
          // Header reads are capped at the bytes still missing from the header, so recv_size
          // normally equals buffer_size and remain_size below is 0.
          if (buffer_size < 8 - size_buffer_index)
            recv_size = buffer_size;
          else
            recv_size = 8 - size_buffer_index;

          System.arraycopy(this.m_btTmp, 0, head_val, size_buffer_index, recv_size);
          size_buffer_index += recv_size;

          log.info("size : " + recv_size);
          log.info("sizeBufferIndex : " + size_buffer_index);

          if (size_buffer_index >= 8)
          {
            if (size_buffer_index > 8)
            {
              log.error("error check size : " + size_buffer_index);
              break;
            }

            int tot_size = DeviceXmlParser.readIntLittleEndian(head_val, 0);
            int duration = DeviceXmlParser.readIntLittleEndian(head_val, 4);

            body_size = tot_size - 4;

            log.info("totSize : " + body_size);
            log.info("duration : " + duration);

            // Rejects a negative body size and one so large that the 1000 bytes of slack added
            // below would overflow.
            if (body_size < 0 || body_size > Integer.MAX_VALUE - 1000)
            {
              log.error("invalid segment size : " + tot_size);
              break;
            }

            // The body buffer only grows, with spare room, and is reused for later smaller
            // segments.
            if (body_size > body.length)
            {
              body = new byte[body_size + 1000];
            }

            int remain_size = buffer_size - recv_size;

            if (remain_size > body_size - body_index)
            {
              log.error("segment data exceeds size : " + body_size);
              break;
            }

            System.arraycopy(this.m_btTmp, recv_size, body, body_index, remain_size);
            body_index += remain_size;
          }

        }
        else
        {
          // The read length is capped at the remaining body bytes, so a full body completes
          // exactly at body_size.
          if (buffer_size > body_size - body_index)
          {
            log.error("segment data exceeds size : " + body_size);
            break;
          }

          System.arraycopy(this.m_btTmp, 0, body, body_index, buffer_size);
          body_index += buffer_size;

          if (body_index == body_size)
          {
            log.info("-----------------------------------------------------------------");
            log.info("filled size : " + body_index);

            StringBuffer strBufTsFilePath = new StringBuffer(this.m_strTsPath);

            // zero-pad the segment index to eight digits
            if (this.m_nTsIndex < 10)
              strBufTsFilePath.append("0000000");
            else if (this.m_nTsIndex < 100)
              strBufTsFilePath.append("000000");
            else if (this.m_nTsIndex < 1000)
              strBufTsFilePath.append("00000");
            else if (this.m_nTsIndex < 10000)
              strBufTsFilePath.append("0000");
            else if (this.m_nTsIndex < 100000)
              strBufTsFilePath.append("000");
            else if (this.m_nTsIndex < 1000000)
              strBufTsFilePath.append("00");
            else if (this.m_nTsIndex < 10000000)
              strBufTsFilePath.append("0");

            // The post-increment gives each saved file a unique, increasing number for this
            // session. For example, index 7 gives "00000007.ts" and index 123 gives "00000123.ts".
            // From 10,000,000 upward no padding is added.
            strBufTsFilePath.append(this.m_nTsIndex++);
            strBufTsFilePath.append(".ts");

            if (!FileUtil.saveBytesUpTo(strBufTsFilePath.toString(), body, body_index))
            {
              log.error("Writing [" + strBufTsFilePath.toString() + "] error");
              bExceptionOccurred = true;
              break;
            }

            // The new segment's URI is built from the file name, and its start time is the running
            // m_nStartTime.
            this.m_vtSegments.add(new TsSegment(this.m_nStartTime, this.m_nTargetDuration, strBufTsFilePath.toString(), make_get_uri(strBufTsFilePath.toString())));

            this.m_nStartTime += this.m_nTargetDuration;

            // Persists all sessions after every segment, so the on-disk table reflects each
            // received file.
            PlaylistManager.getInstance().save();

            size_buffer_index = 0;
            body_index = 0;
          }
        }
      }
    }
    catch (Exception e)
    {
      log.error(e.toString());
    }
    finally
    {
      try
      {
        if (is != null)
          is.close();
        if (this.m_Socket != null)
          this.m_Socket.close();
      }
      catch (Exception ex)
      {
        log.error(ex.toString());
      }
    }

    // Only a failed file write sets this flag. The session's ServerCache entry is then released,
    // while a socket or parse error leaves it in place.
    if (bExceptionOccurred)
    {
      ServerCache.getInstance().releaseMatching(this.m_strName, this.m_strId);

      log.info("check - ts target directory [" + this.m_strTsPath + "]");
    }

    log.info("stop running m3u8 thread");
  }

  /**
   * Before a client connects, closing the server socket interrupts accept. Afterwards, closing the
   * client socket interrupts the read.
   */
  @Override
  public final void requestStop()
  {
    try
    {
      if (this.m_Socket == null)
        this.m_ServerSocket.close();
      else
        this.m_Socket.close();
    }
    catch (IOException localIOException)
    {
      log.error(localIOException.toString());
    }
  }

  private String make_get_uri(String strPath)
  {
    int last_sep_pos = strPath.lastIndexOf(File.separator);

    if (-1 == last_sep_pos)
    {
      log.error("check line : [" + strPath + "]");
      return null;
    }

    String match_str = strPath.substring(last_sep_pos + 1);

    StringBuffer uri = new StringBuffer("http://");
    uri.append(this.m_NodeInfo.getHost());
    uri.append(':');
    uri.append(this.m_NodeInfo.getPort());
    uri.append('/');
    uri.append(this.m_strPath);
    uri.append('/');
    uri.append(this.m_strStartTime);
    uri.append('_');
    uri.append(match_str);
    uri.append('?');
    uri.append(this.m_strQuery);

    return uri.toString();
  }

  /**
   * Merging runs on a daemon thread, so it does not keep the JVM alive. The thread is given the
   * live segment vector, not a copy.
   */
  public final void concatenate()
  {
    String strTsFilePath = this.m_strTsPath + "ConcatenatedTS.ts";

    log.error("single ts path : [" + strTsFilePath + "]");

    TsConcatenator tsConcatenator = new TsConcatenator(this.m_strName, this.m_strId, this.m_vtSegments, strTsFilePath);
    tsConcatenator.setDaemon(true);
    tsConcatenator.start();
  }
}
