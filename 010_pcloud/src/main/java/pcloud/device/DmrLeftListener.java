package pcloud.device;

import app.av.event.UpnpDeviceKind;
import app.event.DeviceEvent;
import app.event.DeviceListener;

final class DmrLeftListener implements DeviceListener {
	DmrLeftListener(DlnaManager manager) {
	}

	public final void onEvent(Object source, DeviceEvent e) {
		UpnpDeviceKind device = (UpnpDeviceKind) e;
		DlnaManager.log.info(new StringBuilder().append("[DLNA] DMR Leaved. - ").append(device.getDevice().getName()).toString());
	}
}
