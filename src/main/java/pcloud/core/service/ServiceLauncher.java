package pcloud.core.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.device.DlnaManager;

/**
 * Starts what is created elsewhere but that nothing starts: the DLNA search for renderers (DMR)
 * and media servers (DMS) on the local network.
 */
public class ServiceLauncher extends Thread {
	private static Logger logger = LoggerFactory.getLogger(ServiceLauncher.class);

	public ServiceLauncher() {
		setName("ServiceLauncher");
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			DlnaManager dlna = DlnaManager.getInstance();
			dlna.startDmrControl();
			dlna.startDmsControl();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
