package app.av.service;

public final class ChannelConstants
{
	/** Seek unit of a position relative to the track start ("hh:mm:ss") */
	public static final String SEEK_UNIT = "REL_TIME";
}
