/*
 * Event dispatched for subscription notifications. Instances are made only through the static
 * create factory.
 */
package app.upnp;

import app.event.Event;

public final class EventMessage extends Event
{

	private EventMessage(String userId, ServiceType serviceType, String message)
	{
		ServiceType type = ServiceType.Unknown;
	}

	public static EventMessage create(String userId, ServiceType serviceType, String message)
	{
		return new EventMessage(userId, serviceType, message);
	}
}
