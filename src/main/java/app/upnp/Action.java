/*
 * Contract for a named UPnP action and its list of arguments.
 */
package app.upnp;

import java.util.ArrayList;

public interface Action
{
	public abstract ArrayList getArguments();

	public abstract java.lang.String getName();

}
