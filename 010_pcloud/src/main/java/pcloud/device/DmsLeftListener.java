package pcloud.device;

import app.av.event.UpnpDeviceKind;
import app.event.DeviceEvent;
import app.event.DeviceListener;

final class DmsLeftListener implements DeviceListener {
	DmsLeftListener(DlnaManager manager) {
	}

	public final void onEvent(Object source, DeviceEvent e) {
		UpnpDeviceKind device = (UpnpDeviceKind) e;
		DlnaManager.log.info(new StringBuilder().append("[DLNA] DMS Leaved. - ").append(device.getDevice().getName()).toString());
	}
}
