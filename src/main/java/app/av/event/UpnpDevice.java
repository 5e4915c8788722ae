package app.av.event;

import app.event.Event;
import app.upnp.Device;

/** Event of a device that a control point has found */
public class UpnpDevice extends Event
{
	private final Device device;

	public UpnpDevice(Device device)
	{
		this.device = device;
	}

	public final Device getDevice()
	{
		return device;
	}
}
