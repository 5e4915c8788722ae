/*
 * Eagerly built singleton that starts the native proxy library and receives its presence
 * notifications. The constructor fetches the library handle. initialize starts the proxy with this
 * object as the callback. Only on a non-negative result does it store the application bind port
 * and set started, so getPortInstance returns zero until then.
 */
package pcloud.conn;

import com.solvalor.seclib.proxy.ProxyCallbacks;
import com.solvalor.seclib.proxy.ProxyConfig;
import com.solvalor.seclib.proxy.ProxyLibJNI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyManager implements ProxyCallbacks
{
	private static Logger logger = LoggerFactory.getLogger(ProxyManager.class);
	
	private ProxyManager() {
		
		logger.info("initialize NTS Proxy");

		proxy = ProxyLibJNI.getInstance();
	}
	
	/**
	 * Declared before instance, so this null initializer runs first; placed after it, it would
	 * wipe the handle the constructor stores.
	 */
	private static ProxyLibJNI proxy = null;
	private boolean started = false;
	private char bindPort = 0;
	
	private static ProxyManager instance = new ProxyManager();
	public static ProxyManager getInstance() {
		return instance;
	}
	
	
	public synchronized boolean isInitialized() {
		return started;
	}
	
	public synchronized void initialize(ProxyConfig config) throws ProxyException
	{
		int error = proxy.startProxy(config, this);
		
		if( error < 0)
		{
			logger.error("Proxy start - " + Integer.toString(error));
			throw new ProxyException(error, "");
		}
		
		bindPort = config.getBindport_app();
		started = true;
	}

	public char getPortInstance() {
		return bindPort;
	}

	
	
	public void presConnNotify() {
		logger.error("Notification : Presence connected");
	}

	public int presDisconnNotify(int errorCode) {		
		logger.error( "Notification : Presence disconnected : errorCode="+errorCode);
		return 0;
	}
}
