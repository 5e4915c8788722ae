package com.sec.allshare;

import com.sec.allshare.local.LocalProvider;

/**
 * The Class ServiceProvider is the base class for all service provider objects.
 * 
 */
public abstract class ServiceProvider {
	/**
	 * Package-private constructor: only classes in com.sec.allshare, such as ServiceProviderImpl,
	 * can extend this class.
	 */
	ServiceProvider(){};
    /***
     * Get service state
     * 
     * @return ServiceState
     */
    public abstract ServiceConnector.ServiceState getServiceState();

    /** Gets the local provider if supported by service. */
    public abstract LocalProvider getLocalProvider();
    
    
    
}
