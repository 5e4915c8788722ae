package app.av.event;

import app.upnp.Device;

/** Event of a device that has left the network */
public class UpnpDeviceKind extends UpnpDevice
{
	public UpnpDeviceKind(Device device)
	{
		super(device);
	}
}
