/*
 * Lifecycle listener that logs each Jetty server state change at error level, passing the cause on
 * failure. The manager given to the constructor is ignored.
 */
package pcloud.server;

import org.eclipse.jetty.util.component.LifeCycle;

final class LifeCycleLogger implements LifeCycle.Listener {
	LifeCycleLogger(JettyServerManager manager) {
	}
	
	public final void lifeCycleStopping(LifeCycle lifeCycle) {
		JettyServerManager.logger.error("lifeCycleStopping()");
	}
	
	public final void lifeCycleStopped(LifeCycle lifeCycle) {
		JettyServerManager.logger.error("lifeCycleStopped()");
	}
	
	public final void lifeCycleStarting(LifeCycle lifeCycle) {
		JettyServerManager.logger.error("lifeCycleStarting()");
	}
	
	public final void lifeCycleStarted(LifeCycle lifeCycle) {
		JettyServerManager.logger.error("lifeCycleStarted()");
	}
	
	public final void lifeCycleFailure(LifeCycle lifeCycle, Throwable throwable) {
		JettyServerManager.logger.error("lifeCycleFailure()", throwable);
	}
}
