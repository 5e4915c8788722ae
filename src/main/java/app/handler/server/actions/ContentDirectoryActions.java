/*
 * Sends GetSearchCapabilities or GetSortCapabilities, each with an empty argument list, to the
 * ContentDirectory service of the given object at its URL and returns the response.
 */
package app.handler.server.actions;

import app.browse.PropertyFilter;
import app.upnp.ActionResponse;
import app.upnp.ServiceType;
import app.upnp.UpnpException;

import java.util.ArrayList;

/** ContentDirectory actions of a media server */
public final class ContentDirectoryActions
{
	public static ActionResponse getSearchCapabilities(PropertyFilter device) throws UpnpException
	{
		return device.getService(ServiceType.ContentDirectory).invoke(new ActionResponse("GetSearchCapabilities", new ArrayList()), device.getUrl());
	}

	public static ActionResponse getSortCapabilities(PropertyFilter device) throws UpnpException
	{
		return device.getService(ServiceType.ContentDirectory).invoke(new ActionResponse("GetSortCapabilities", new ArrayList()), device.getUrl());
	}
}
