package app.handler.server;

import app.handler.ControlPoint;

/** Control point of the media servers (DMS) on the network */
public abstract class ServerHandler extends ControlPoint
{
	public ServerHandler(String userAgent)
	{
		super(userAgent, "urn:schemas-upnp-org:device:MediaServer:1");
	}
}
