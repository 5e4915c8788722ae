/*
 * Logs the name of each newly discovered media server; the manager passed to the constructor is
 * not kept.
 */
package pcloud.device;

import app.av.event.UpnpDevice;
import app.event.Event;
import app.event.Listener;

final class DmsDiscoveredListener implements Listener {
	DmsDiscoveredListener(DlnaManager manager) {
	}

	public final void onEvent(Object source, Event e) {
		UpnpDevice device = (UpnpDevice) e;
		DlnaManager.log.info(new StringBuilder().append("[DLNA] DMS Discovered. - ").append(device.getDevice().getName()).toString());
	}
}
