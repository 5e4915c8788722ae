/*
 * An event carrying an id string, a service type and a text message; the private constructor means
 * instances come only from create.
 */
package app.upnp;

import app.event.Event;

public final class EventMessage extends Event
{

	/**
	 * UpnpService fills this with its base URL.
	 */
	private String userId;

	private ServiceType type;

	private String message;

	private EventMessage(String userId, ServiceType serviceType, String message)
	{
		this.userId = userId;
		this.type = serviceType;
		this.message = message;
	}

	public final String getUserId()
	{
		return userId;
	}

	public final ServiceType getServiceType()
	{
		return type;
	}

	public final String getMessage()
	{
		return message;
	}

	public static EventMessage create(String userId, ServiceType serviceType, String message)
	{
		return new EventMessage(userId, serviceType, message);
	}
}
