/*
 * Holds one UPnP device's descriptive strings, network address, URLs, subscriber list and the
 * Service objects it exposes. Services are found by ServiceType with a linear scan. Equality needs
 * both the UDN and the description URL to match, while the hash uses the UDN alone. As a Listener
 * it receives ActionResult events, strips any leading HTTP header block from their content, and
 * sends them on through its own dispatcher with itself as the sender.
 */
package app.upnp;

import app.event.Event;
import app.event.EventDispatcher;
import app.event.Listener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Device implements Listener
{

	public final String getServiceId()
	{
		return serviceId;
	}

	private final String serviceId;

	public final String getUdn()
	{
		return udn;
	}

	public final void setUdn(String value)
	{
		udn = value;
	}

	private String udn = "";

	public final String getDeviceType()
	{
		return deviceType;
	}

	public final void setDeviceType(String value)
	{
		deviceType = value;
	}

	private String deviceType = "";

	public final String getFriendlyName()
	{
		return friendlyName;
	}

	public final void setFriendlyName(String value)
	{
		friendlyName = value;
	}

	private String friendlyName = "";

	public final String getManufacturer()
	{
		return manufacturer;
	}

	public final void setManufacturer(String value)
	{
		manufacturer = value;
	}

	private String manufacturer = "";

	public final String getModelName()
	{
		return modelName;
	}

	public final void setModelName(String value)
	{
		modelName = value;
	}

	private String modelName = "";

	public final String getModelNumber()
	{
		return modelNumber;
	}

	public final void setModelNumber(String value)
	{
		modelNumber = value;
	}

	private String modelNumber = "";

	public final String getSerialNumber()
	{
		return serialNumber;
	}

	public final void setSerialNumber(String value)
	{
		serialNumber = value;
	}

	private String serialNumber = "";

	public final String getPresentationUrl()
	{
		return presentationUrl;
	}

	public final void setPresentationUrl(String value)
	{
		presentationUrl = value;
	}

	private String presentationUrl = "";

	public final String getIconUrl()
	{
		return iconUrl;
	}

	public final void setIconUrl(String value)
	{
		iconUrl = value;
	}

	private String iconUrl = "";

	public final String getDescriptionUrl()
	{
		return descriptionUrl;
	}

	public final void setDescriptionUrl(String value)
	{
		descriptionUrl = value;
	}

	private String descriptionUrl = "";

	public final String getBaseUrl()
	{
		return baseUrl;
	}

	public final void setBaseUrl(String value)
	{
		baseUrl = value;
	}

	private String baseUrl = "";

	public final String getSpecVersion()
	{
		return specVersion;
	}

	public final void setSpecVersion(String value)
	{
		specVersion = value;
	}

	private String specVersion = "";

	public final String getManufacturerUrl()
	{
		return manufacturerUrl;
	}

	public final void setManufacturerUrl(String value)
	{
		manufacturerUrl = value;
	}

	private String manufacturerUrl = "";

	public final String getModelUrl()
	{
		return modelUrl;
	}

	public final void setModelUrl(String value)
	{
		modelUrl = value;
	}

	private String modelUrl = "";

	public final ArrayList getIcons()
	{
		return icons;
	}

	public final void setIcons(ArrayList value)
	{
		icons = value;
	}

	private ArrayList icons = new ArrayList();

	/**
	 * Alias for the friendly name; getFriendlyName reads the same field.
	 */
	public final String getName()
	{
		return friendlyName;
	}

	/**
	 * Returns url, the same value that toString gives.
	 */
	public final String getLocation()
	{
		return getUrl();
	}

	public final InetAddress getAddress()
	{
		return address;
	}

	public final void setAddress(InetAddress value)
	{
		address = value;
	}

	private InetAddress address;

	public final String getSubscriptionId()
	{
		return subscriptionId;
	}

	public final void setSubscriptionId(String value)
	{
		subscriptionId = value;
	}

	private String subscriptionId = "";

	public final String getUrl()
	{
		return url;
	}

	public final void setUrl(String value)
	{
		url = value;
	}

	/**
	 * The constructor sets this to an empty string, so toString returns null only after
	 * setUrl(null).
	 */
	private String url;

	/**
	 * Stores the caller's list reference itself, so later changes the caller makes to that list
	 * show up in lookups.
	 */
	public final void setServices(ArrayList value)
	{
		services = value;
	}

	public final ArrayList getSubscribers()
	{
		return subscribers;
	}

	public final void setSubscribers(ArrayList value)
	{
		subscribers = value;
	}

	public Device(String serviceId)
	{
		url = "";
		services = new ArrayList();
		subscribers = new ArrayList();
		this.serviceId = serviceId;
	}

	/**
	 * Returns true at the first service whose type equals serviceType. Services that report a null
	 * type are skipped.
	 */
	public final boolean hasService(ServiceType serviceType)
	{
		for (Iterator it = services.iterator(); it.hasNext();)
		{
			Service s = (Service) it.next();
			ServiceType current = s.getServiceType();
			if (current != null && current.equals(serviceType))
				return true;
		}

		return false;
	}

	/**
	 * Same scan as hasService, but when the type is missing it throws UpnpException with code 401
	 * instead of returning null.
	 */
	public final Service getService(ServiceType serviceType) throws UpnpException
	{
		for (Iterator it = services.iterator(); it.hasNext();)
		{
			Service s = (Service) it.next();
			ServiceType current = s.getServiceType();
			if (current != null && current.equals(serviceType))
				return s;
		}

		throw UpnpException.create(401, "Not support specified service.");
	}

	@Override
	public String toString()
	{
		return url;
	}

	/**
	 * Finalizes each owned service and clears the dispatcher's listeners, then calls
	 * Object.finalize. A failure in that last call is only logged.
	 */
	@Override
	public void finalize()
	{
		if (services != null)
		{
			Service s;
			for (Iterator it = services.iterator(); it.hasNext(); s.finalize())
				s = (Service) it.next();

		}
		eventSource.clear();
		try
		{
			super.finalize();
		} 
		catch (Throwable e)
		{
			logger.error(e.getMessage());
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		// isAssignableFrom also accepts Device subclasses, so a subclass instance can equal a
		// plain Device.
		if (!Device.class.isAssignableFrom(obj.getClass()))
			return false;
		else
		{
			Device other = (Device) obj;
			// Both udn and descriptionUrl must be non-null here; they default to empty strings.
			return udn.equals(other.udn) && descriptionUrl.equals(other.descriptionUrl);
		}
	}

	@Override
	public int hashCode()
	{
		// Hashing only udn stays consistent with equals, because devices that are equal always
		// share a udn.
		return udn.hashCode();
	}

	@Override
	public final void onEvent(Object sender, Event e)
	{
		// The cast requires every incoming event to be an ActionResult; any other type throws
		// ClassCastException.
		ActionResult message = (ActionResult) e;
		Device device = this;
		ActionResult actionResult = message;
		if (device.eventSource != null)
		{
			// Keep only the body when the content still carries HTTP headers
			if (actionResult.getContent() != null && !actionResult.getContent().equals("") && actionResult.getContent().contains("\r\n\r\n"))
			{
				// Adding 4 skips the whole blank-line separator. For example, "HTTP/1.1 200
				// OK\r\n\r\n<xml/>" leaves "<xml/>".
				int contentIndex = actionResult.getContent().indexOf("\r\n\r\n") + 4;
				// Changes the received event in place, so any other holder of the same
				// ActionResult sees the stripped body too.
				actionResult.setContent(actionResult.getContent().substring(contentIndex).trim());
			}
			device.eventSource.dispatch(device, actionResult);
		}
	}

	private static Logger logger = LoggerFactory.getLogger(app.upnp.Device.class);
	/**
	 * Dispatcher for the ActionResult events sent on by onEvent; finalize clears it.
	 */
	private EventDispatcher eventSource = new EventDispatcher();
	private ArrayList services;
	private ArrayList subscribers;

}
