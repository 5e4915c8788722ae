/*
 * UPnP service kinds, with Unknown and NoneService as fallbacks. The order matters because parsing
 * picks the first contained name.
 */
package app.upnp;

public enum ServiceType
{
	ConnectionManager, ContentDirectory, PrintBasic, PrintEnhanced, RenderingControl, MediaReceiverRegistar, AVTransport, Unknown, NoneService;
}
