/*
 * Event carrying the text content of an action's outcome. The content starts as an empty string
 * and only code in this package can change it.
 */
package app.upnp;

import app.event.Event;

public final class ActionResult extends Event
{

	public final java.lang.String getContent()
	{
		return content;
	}

	final void setContent(java.lang.String value)
	{
		content = value;
	}

	private java.lang.String content = "";

	public ActionResult(java.lang.String actionName, Action action, ActionResponse response, Exception ex, boolean extendParam)
	{
	}

}
