package app.av.service;

public final class ServiceConstants
{
	/** RenderingControl channel of the master volume and mute */
	public static final String DEFAULT_CHANNEL = "Master";
}
