/*
 * Gives a ServiceProvider whose state is a shared static starting at UNKNOWN and which hands out a
 * new LocalProviderImpl on each request.
 */
package com.sec.allshare;

import com.sec.allshare.local.LocalProvider;

public class ServiceProviderImpl extends ServiceProvider {
	private static ServiceConnector.ServiceState state=ServiceConnector.ServiceState.UNKNOWN;
    private LocalProvider localProvider=null ;	
    @Override
	public ServiceConnector.ServiceState getServiceState() {
		  return state;	
	}
    @Override
	public LocalProvider getLocalProvider() {
	   // Each call creates a new instance and replaces the earlier one.
	   localProvider=new LocalProviderImpl();
	   return localProvider;	
	}
}
