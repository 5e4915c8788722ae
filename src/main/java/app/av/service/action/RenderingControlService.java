/*
 * Wraps RenderingControl actions of a renderer as static calls. channel builds the InstanceID and
 * Channel arguments that every action shares, each setter appends its desired value, and invoke
 * sends the named action to the device's RenderingControl service at the device's URL.
 */
package app.av.service.action;

import app.upnp.ActionResponse;
import app.upnp.Argument;
import app.upnp.Device;
import app.upnp.Direction;
import app.upnp.ServiceType;
import app.upnp.UpnpException;

import java.util.ArrayList;

/** RenderingControl actions of a media renderer */
public final class RenderingControlService
{
	public static ActionResponse getMute(Device device, int instanceId, String channel) throws UpnpException
	{
		return invoke(device, "GetMute", channel(instanceId, channel));
	}

	public static ActionResponse setMute(Device device, int instanceId, String channel, boolean mute) throws UpnpException
	{
		ArrayList arguments = channel(instanceId, channel);
		// The mute flag is sent as the text "1" or "0", so true becomes "1".
		arguments.add(Argument.create("DesiredMute", Direction.In, mute ? "1" : "0"));
		return invoke(device, "SetMute", arguments);
	}

	public static ActionResponse getVolume(Device device, int instanceId, String channel) throws UpnpException
	{
		return invoke(device, "GetVolume", channel(instanceId, channel));
	}

	public static ActionResponse setVolume(Device device, int instanceId, String channel, int volume) throws UpnpException
	{
		ArrayList arguments = channel(instanceId, channel);
		arguments.add(Argument.create("DesiredVolume", Direction.In, Integer.valueOf(volume)));
		return invoke(device, "SetVolume", arguments);
	}

	/**
	 * Returns a new list with InstanceID first and Channel second, and setters append their value
	 * after these two.
	 */
	private static ArrayList channel(int instanceId, String channel)
	{
		ArrayList arguments = new ArrayList();
		arguments.add(Argument.create("InstanceID", Direction.In, Integer.valueOf(instanceId)));
		arguments.add(Argument.create("Channel", Direction.In, channel));
		return arguments;
	}

	private static ActionResponse invoke(Device device, String name, ArrayList arguments) throws UpnpException
	{
		return device.getService(ServiceType.RenderingControl).invoke(new ActionResponse(name, arguments), device.getUrl());
	}
}
