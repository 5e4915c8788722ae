/*
 * Maps the XPath prefix u to the UPnP control namespace and back, so expressions such as
 * //u:UPnPError resolve. Any other prefix or URI gives null.
 */
package app.upnp;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

final class UpnpNamespaceContext implements NamespaceContext
{

	@Override
	public final String getNamespaceURI(String s)
	{
		if (s.equals("u"))
			return "urn:schemas-upnp-org:control-1-0";
		else
			return null;
	}

	@Override
	public final String getPrefix(String s)
	{
		if (s.equals("urn:schemas-upnp-org:control-1-0"))
			return "u";
		else
			return null;
	}

	@Override
	public final Iterator getPrefixes(String s)
	{
		return null;
	}

}
