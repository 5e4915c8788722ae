package pcloud.systemtray;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

// the tray side of the program; its icons are resources of this package
public class TrayApp {

	// screen resolution in dots per inch (96 when there is no screen)
	public static int getDpi() {
		if (GraphicsEnvironment.isHeadless()) {
			return 96;
		}
		return Toolkit.getDefaultToolkit().getScreenResolution();
	}
}
