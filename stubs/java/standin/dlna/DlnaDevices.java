// Stand-in for the DLNA devices on the LAN: one media renderer and one media server (serving a folder's files), found over SSDP where -Dorbitshare.ssdp.address / .port point.
package standin.dlna;

import java.io.File;

public class DlnaDevices {
	public final SsdpResponder ssdp;
	public final MediaRenderer renderer;
	public final MediaServer server;

	public DlnaDevices(File folder) throws Exception {
		ssdp = SsdpResponder.fromSettings();
		renderer = (MediaRenderer) new MediaRenderer("Stand-in TV", true).start();
		server = (MediaServer) new MediaServer("Stand-in Media Server", folder).start();
		ssdp.add(renderer);
		ssdp.add(server);
	}

	public void close() {
		ssdp.close();
		renderer.stop();
		server.stop();
	}

	/** Usage: DlnaDevices [folder]; runs until stopped, then says byebye */
	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
		DlnaDevices devices = new DlnaDevices(folder);
		System.out.println("renderer " + devices.renderer.udn + " at " + devices.renderer.location());
		System.out.println("server " + devices.server.udn + " at " + devices.server.location() + " serving " + folder);
		Runtime.getRuntime().addShutdownHook(new Thread(devices::close));
		Thread.currentThread().join();
	}
}
