/*
 * Serializable record of one saved TS segment: its start time, its duration, its file path and the
 * URI clients use to fetch it. M3u8Session creates these, and PlaylistManager persists them with
 * their session. clone uses Object.clone for a shallow copy, so the copy shares the immutable
 * strings. Because the class implements Cloneable, the catch branch and its null return do not
 * normally run.
 */
package pcloud.playlist;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsSegment
  implements Serializable, Cloneable
{
  private static Logger log = LoggerFactory.getLogger(TsSegment.class);

  private int m_nStartTime = 0;
  private int m_nDuration = 0;
  private String m_strTsPath = "";
  private String m_strUri = "";

  public TsSegment(int startTime, int duration, String tsPath, String uri)
  {
    this.m_nStartTime = startTime;
    this.m_nDuration = duration;
    this.m_strTsPath = tsPath;
    this.m_strUri = uri;

    log.info(" startT : [" + this.m_nStartTime + "], dur : [" + this.m_nDuration + "], ts path : [" + this.m_strTsPath + "], uri : [" + this.m_strUri + "]");
  }

  public final int getStartTime()
  {
    return this.m_nStartTime;
  }

  public final int getDuration()
  {
    return this.m_nDuration;
  }

  public final String getTsPath()
  {
    return this.m_strTsPath;
  }

  public final void setTsPath(String tsPath)
  {
    this.m_strTsPath = tsPath;
  }

  public final String getUri()
  {
    return this.m_strUri;
  }

  @Override
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException localCloneNotSupportedException)
    {
      log.error(localCloneNotSupportedException.toString());
    }
    return null;
  }
}
