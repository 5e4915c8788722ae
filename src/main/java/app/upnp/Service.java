package app.upnp;

public interface Service
{

	/**
	 * Returns the UPnP service type.
	 */
	public abstract ServiceType getServiceType();

	/**
	 * Returns the service description, loading it on first use.
	 */
	public abstract DeviceXmlParser getDescription();

	/**
	 * Invokes the action on the UPnP device over SOAP in a background thread.
	 * 
	 * @param action
	 * @param userId
	 * @return always true
	 */
	public abstract boolean invokeAsync(Action action, String userId);

	/**
	 * Invokes the action on the UPnP device over SOAP and waits for the response.
	 * 
	 * @param action
	 * @param userId
	 * @return the parsed response
	 */
	public abstract ActionResponse invoke(Action action, String userId);

	/**
	 * Declared public here, so implementations must override Object's protected finalize as
	 * public.
	 */
	public abstract void finalize();

}
