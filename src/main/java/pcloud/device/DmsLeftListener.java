/*
 * Logs each media server that leaves by name, then calls finalize on its device object; the
 * manager argument is ignored.
 */
package pcloud.device;

import app.av.event.UpnpDeviceKind;
import app.event.Event;
import app.event.Listener;

final class DmsLeftListener implements Listener {
	DmsLeftListener(DlnaManager manager) {
	}

	public final void onEvent(Object source, Event e) {
		UpnpDeviceKind device = (UpnpDeviceKind) e;
		DlnaManager.log.info(new StringBuilder().append("[DLNA] DMS Leaved. - ").append(device.getDevice().getName()).toString());
		device.getDevice().finalize();
	}
}
