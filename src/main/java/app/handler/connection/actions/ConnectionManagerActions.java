/*
 * Sends GetProtocolInfo with no arguments to the device's ConnectionManager service at the
 * device's URL and returns the service's response.
 */
package app.handler.connection.actions;

import app.upnp.ActionResponse;
import app.upnp.Device;
import app.upnp.ServiceType;
import app.upnp.UpnpException;

import java.util.ArrayList;

/** ConnectionManager actions of a device */
public final class ConnectionManagerActions
{
	public static ActionResponse getProtocolInfo(Device device) throws UpnpException
	{
		return device.getService(ServiceType.ConnectionManager).invoke(new ActionResponse("GetProtocolInfo", new ArrayList()), device.getUrl());
	}
}
