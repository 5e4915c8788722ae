package app.handler.renderer;

import app.handler.ControlPoint;

/** Control point of the media renderers (DMR) on the network */
public abstract class RendererHandler extends ControlPoint
{
	public RendererHandler(String userAgent)
	{
		super(userAgent, "urn:schemas-upnp-org:device:MediaRenderer:1");
	}
}
