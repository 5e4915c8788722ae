/*
 * Device subclass that adds nothing beyond passing the device ID up.
 */
package upnp.model.device;

import app.upnp.Device;

public class BasicDevice extends Device
{

	public BasicDevice(String deviceId)
	{
		super(deviceId);
	}
}
