package pcloud.core.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.device.DlnaManager;
import pcloud.transcode.music.MusicManager;
import pcloud.vod.cache.VodAggregator;

/**
 * Starts the services that are created elsewhere but that nothing starts:
 * the music transcode queue, the VOD item expiry and the DLNA renderer/server search.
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
			startOnce(MusicManager.getInstance());
			startOnce(VodAggregator.getInstance());

			DlnaManager dlna = DlnaManager.getInstance();
			dlna.startDmrControl();
			dlna.startDmsControl();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private static void startOnce(Thread service) {
		if (service.getState() == Thread.State.NEW) {
			service.start();
		}
	}
}
