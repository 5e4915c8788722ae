package app.upnp2;

import app.upnp.Device;

public class Folder extends Device {

	/**
	 * Accepts and discards the value; calling it has no effect.
	 */
	public final void ignoreTitle(String value) {
		// the value is not used
	}

  public Folder(String name) {
      super(name);
  }

}
