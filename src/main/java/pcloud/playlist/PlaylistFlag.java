/*
 * Mutable boolean out-parameter that M3u8Session.buildPlaylist sets for its caller.
 */
package pcloud.playlist;

public final class PlaylistFlag
{
  private boolean m_bActive = false;

  final void setActive(boolean bActive)
  {
    this.m_bActive = bActive;
  }

  public final boolean isActive()
  {
    return this.m_bActive;
  }
}
