package upnp.model.device;

import app.upnp.Device;

public class UpnpDevice extends Device
{

	// DLNA device ID of the http://www.sec.co.kr/dlna namespace
	private String deviceId = "";

	public UpnpDevice(String deviceId)
	{
		super(deviceId);
	}

	public final void setDeviceId(String value)
	{
		deviceId = value;
	}
}
