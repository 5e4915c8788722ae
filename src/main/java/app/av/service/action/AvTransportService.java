/*
 * Wraps each AVTransport action of a renderer as one static call. Every action builds an argument
 * list that starts with InstanceID through instance, then appends its own inputs in a fixed order.
 * It hands the action name and list to invoke, which sends them to the device's AVTransport
 * service at the device's URL and returns the service's response. No state is kept between calls.
 */
package app.av.service.action;

import app.upnp.ActionResponse;
import app.upnp.Argument;
import app.upnp.Device;
import app.upnp.Direction;
import app.upnp.ServiceType;
import app.upnp.UpnpException;

import java.util.ArrayList;

/** AVTransport actions of a media renderer */
public final class AvTransportService
{
	public static ActionResponse getTransportInfo(Device device, int instanceId) throws UpnpException
	{
		return invoke(device, "GetTransportInfo", instance(instanceId));
	}

	public static ActionResponse getMediaInfo(Device device, int instanceId) throws UpnpException
	{
		return invoke(device, "GetMediaInfo", instance(instanceId));
	}

	public static ActionResponse getPositionInfo(Device device, int instanceId) throws UpnpException
	{
		return invoke(device, "GetPositionInfo", instance(instanceId));
	}

	public static ActionResponse setAvTransportUri(Device device, int instanceId, String uri, String metaData) throws UpnpException
	{
		// SetAVTransportURI takes CurrentURI and then CurrentURIMetaData after the InstanceID, and
		// the metadata text is passed on as given.
		ArrayList arguments = instance(instanceId);
		arguments.add(Argument.create("CurrentURI", Direction.In, uri));
		arguments.add(Argument.create("CurrentURIMetaData", Direction.In, metaData));
		return invoke(device, "SetAVTransportURI", arguments);
	}

	public static ActionResponse play(Device device, int instanceId, int speed) throws UpnpException
	{
		ArrayList arguments = instance(instanceId);
		// Speed is sent as an Integer, so a speed of 1 becomes the argument value 1.
		arguments.add(Argument.create("Speed", Direction.In, Integer.valueOf(speed)));
		return invoke(device, "Play", arguments);
	}

	public static ActionResponse pause(Device device, int instanceId) throws UpnpException
	{
		return invoke(device, "Pause", instance(instanceId));
	}

	public static ActionResponse stop(Device device, int instanceId) throws UpnpException
	{
		return invoke(device, "Stop", instance(instanceId));
	}

	public static ActionResponse seek(Device device, int instanceId, String unit, String target) throws UpnpException
	{
		// Unit names the form of the target, for example ChannelConstants.SEEK_UNIT with a target
		// such as "00:01:30".
		ArrayList arguments = instance(instanceId);
		arguments.add(Argument.create("Unit", Direction.In, unit));
		arguments.add(Argument.create("Target", Direction.In, target));
		return invoke(device, "Seek", arguments);
	}

	/**
	 * Returns a new mutable list on each call, so every action can append its own arguments after
	 * InstanceID without touching another call's list.
	 */
	private static ArrayList instance(int instanceId)
	{
		ArrayList arguments = new ArrayList();
		arguments.add(Argument.create("InstanceID", Direction.In, Integer.valueOf(instanceId)));
		return arguments;
	}

	private static ActionResponse invoke(Device device, String name, ArrayList arguments) throws UpnpException
	{
		return device.getService(ServiceType.AVTransport).invoke(new ActionResponse(name, arguments), device.getUrl());
	}
}
