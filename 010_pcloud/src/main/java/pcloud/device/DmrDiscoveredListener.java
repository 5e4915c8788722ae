package pcloud.device;

import app.av.event.UpnpDevice;
import app.event.DeviceEvent;
import app.event.DeviceListener;

final class DmrDiscoveredListener implements DeviceListener {
	DmrDiscoveredListener(DlnaManager manager) {
	}

	public final void onEvent(Object source, DeviceEvent e) {
		UpnpDevice device = (UpnpDevice) e;
		DlnaManager.log.info(new StringBuilder().append("[DLNA] DMR Discovered. - ").append(device.getDevice().getName()).toString());
	}
}
