/*
 * Describes a fixed-length VOD stream as one HLS playlist. The caller sets the node, the stream
 * name, the query and finally the total duration. buildPlaylist waits on m_TimerByDuration until
 * setDuration or reset releases it. It then splits the duration into target-duration entries plus
 * a shorter remainder, caches the text, records each URI in m_vtFileUri and releases
 * m_TimerByFileUri, exposed by getSettings, for anyone waiting on those URIs.
 */
package pcloud.playlist;

import java.io.Serializable;
import java.util.Vector;

import pcloud.core.config.AppConfig;
import pcloud.endpoint.Endpoint;
import pcloud.streamcache.ReentrantGate;
import app.upnp.DeviceXmlParser;

public final class VodPlaylist
  implements Serializable
{
  private int m_nTargetDuration = 5;
  /**
   * Stays -1 until setDuration runs. A build that proceeds after reset alone therefore yields an
   * empty playlist.
   */
  private int m_nDuration = -1;
  private Endpoint m_Node = null;
  private String m_strStreamName = "";
  private String m_strQuery = "";
  private String m_strPlaylist = "";
  private transient ReentrantGate m_TimerByDuration = new ReentrantGate();

  private Vector m_vtFileUri = new Vector();
  private transient ReentrantGate m_TimerByFileUri = new ReentrantGate();

  public final void setTargetDurationValue(int targetDuration)
  {
    this.m_nTargetDuration = 5;
  }

  public final int getTargetDuration()
  {
    return this.m_nTargetDuration;
  }

  public final void setDuration(int duration)
  {
    // After a playlist has been cached, later durations are ignored, so the segment list cannot
    // change under existing clients.
    if (this.m_strPlaylist.length() > 0) {
      return;
    }
    this.m_nDuration = duration;

    this.m_TimerByDuration.release();
  }

  public final int getDuration()
  {
    return this.m_nDuration;
  }

  public final void setNode(Endpoint node)
  {
    this.m_Node = node;
  }

  public final void setStreamName(String streamName)
  {
    this.m_strStreamName = streamName;
  }

  public final void setQuery(String query)
  {
    this.m_strQuery = query;
  }

  public final Vector getSource()
  {
    return this.m_vtFileUri;
  }

  public final ReentrantGate getSettings()
  {
    return this.m_TimerByFileUri;
  }

  public final String buildPlaylist(String peer_id)
  {
    // A cached playlist is returned immediately. An empty result is not cached, so a later call
    // waits at the gate again.
    if (this.m_strPlaylist.length() != 0) {
      return this.m_strPlaylist;
    }
    // wait until the duration is known
    this.m_TimerByDuration.acquire(0L);

    if (this.m_nDuration == -1) {
      this.m_strPlaylist = "";
    }
    else {
      StringBuffer playlist_buf = new StringBuffer();

      playlist_buf.append("#EXTM3U");
      playlist_buf.append("\n");

      playlist_buf.append("#EXT-X-TARGETDURATION");
      playlist_buf.append(':');
      playlist_buf.append(this.m_nTargetDuration);
      playlist_buf.append("\n");

      int first_seq_num = 0;
      playlist_buf.append("#EXT-X-MEDIA-SEQUENCE");
      playlist_buf.append(':');
      playlist_buf.append(first_seq_num);
      playlist_buf.append("\n");

      // For example, duration 23 with target 5 gives four entries of 5 named by tsFileName(0)
      // through tsFileName(3). The remainder of 3 then adds a fifth entry, tsFileName(4), of
      // duration 3.
      int seg_cnt = this.m_nDuration / this.m_nTargetDuration;
      for (int i = 0; i < seg_cnt; i++) {
        String hls_uri = make_get_uri(DeviceXmlParser.tsFileName(i));
        this.m_vtFileUri.add(hls_uri);

        playlist_buf.append("#EXTINF");
        playlist_buf.append(':');
        playlist_buf.append(this.m_nTargetDuration);
        playlist_buf.append(',');
        playlist_buf.append("\n");
        playlist_buf.append(hls_uri);
        playlist_buf.append("&peerId=" + peer_id);
        playlist_buf.append("\n");
      }

      // a shorter last segment covers the remainder
      int mod = this.m_nDuration % this.m_nTargetDuration;
      if (mod != 0) {
        String hls_uri = make_get_uri(DeviceXmlParser.tsFileName(seg_cnt));
        this.m_vtFileUri.add(hls_uri);

        playlist_buf.append("#EXTINF");
        playlist_buf.append(':');
        playlist_buf.append(mod);
        playlist_buf.append(',');
        playlist_buf.append("\n");
        playlist_buf.append(hls_uri);
        playlist_buf.append("&peerId=" + peer_id);
        playlist_buf.append("\n");
      }

      playlist_buf.append("#EXT-X-ENDLIST");
      playlist_buf.append("\n");

      this.m_strPlaylist = playlist_buf.toString();
    }
    this.m_TimerByFileUri.release();
    return this.m_strPlaylist;
  }

  /**
   * Returns the start time of the first recorded URI that contains uri, computed as its index
   * times the target duration. For example, a match at index 3 with target 5 gives 15. Null input
   * or no match gives -1.
   */
  public final int indexOfUri(String uri)
  {
    if (uri == null)
    {
      return -1;
    }
    int size = this.m_vtFileUri.size();

    for (int i = 0; i < size; i++)
    {
      String src = (String)this.m_vtFileUri.get(i);

      if (src.indexOf(uri) != -1)
      {
        return i * this.m_nTargetDuration;
      }
    }

    return -1;
  }

  private String make_get_uri(String strPath)
  {
    StringBuffer buf = new StringBuffer();

    buf.append("http://");
    buf.append(this.m_Node.getHost());
    buf.append('/');
    buf.append(this.m_strStreamName);
    buf.append('/');
    buf.append(strPath);
    buf.append('?');
    buf.append(this.m_strQuery);

    return buf.toString();
  }

  /**
   * Releases a waiting buildPlaylist without setting a duration, which makes it return an empty
   * playlist. This does nothing once a playlist is cached.
   */
  public final void reset()
  {
    if (this.m_strPlaylist.length() > 0) {
      return;
    }
    this.m_TimerByDuration.release();
  }

  public static String rewriteUri(String origin, String wlm_host, String wlm_port)
  {
    if (origin == null)
    {
      return "";
    }
    if (origin.length() <= 0)
    {
      return "";
    }
    if (wlm_host == null)
    {
      return "";
    }
    if (wlm_host.length() <= 0)
    {
      return "";
    }
    if (wlm_port == null)
    {
      return "";
    }
    if (wlm_port.length() <= 0)
    {
      return "";
    }
    int url_len = 7;
    int start_pos = origin.indexOf("http://");

    if (start_pos == -1)
    {
      return "";
    }
    start_pos += url_len;

    int split_pos = origin.indexOf('/', start_pos);

    if (split_pos == -1)
    {
      return "";
    }
    String relay_host = origin.substring(start_pos, split_pos);

    String old_url = String.format("%s%s", new Object[] { "http://", relay_host });
    String new_url = String.format("%s%s:%s", new Object[] { "http://", wlm_host, wlm_port });

    // For a loopback host, the forward path and AppConfig.getToken() are inserted after the port,
    // so the request is routed through the local forward endpoint.
    if ((wlm_host.equalsIgnoreCase("localhost")) || (wlm_host.equals("127.0.0.1")))
    {
      new_url = String.format("%s%s:%s/api/pCloud/forward/%s", new Object[] { "http://", wlm_host, wlm_port, AppConfig.getToken() });
    }

    return origin.replace(old_url, new_url);
  }
}
