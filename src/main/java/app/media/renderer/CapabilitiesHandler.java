/*
 * For each device, this handler asks its ContentDirectory for search and sort capabilities. It
 * splits each comma-separated reply and stores the parts on the device, then passes the device to
 * the parent handler. The device must be both a PropertyFilter and a CapabilitiesResult, since it
 * is cast to each.
 */
package app.media.renderer;

import app.upnp.ActionResponse;
import app.upnp.UpnpException;
import app.upnp.Device;
import app.upnp.DeviceXmlParser;
import app.handler.server.ServerHandler;
import app.handler.server.actions.ContentDirectoryActions;
import app.browse.PropertyFilter;

import java.net.URL;

import org.w3c.dom.Document;

public final class CapabilitiesHandler extends ServerHandler {

    public CapabilitiesHandler(String s){
        super(s);
    }

    /**
     * Builds the device from the description document with parseServiceDevice, using defaultURL
     * and the requested service type.
     */
    protected final Device createDevice(Document document, URL defaultURL, String serviceType){
        return DeviceXmlParser.parseServiceDevice(document, defaultURL, serviceType);
    }

    @Override
    protected final void handleDevice(Device action){
        try {
            String caps;
            ActionResponse info;
            info = ContentDirectoryActions.getSearchCapabilities((PropertyFilter) action);
            caps = info.getArgument("SearchCaps").getValue();
            // A reply such as "dc:title,upnp:class" gives two entries, while an empty reply gives
            // one empty entry.
            String[] capabilities = caps.split(",");
            ((CapabilitiesResult) action).addCapabilities(capabilities);

            info = ContentDirectoryActions.getSortCapabilities((PropertyFilter) action);
            caps = info.getArgument("SortCaps").getValue();
            String[] sortCaps = caps.split(",");
            ((CapabilitiesResult) action).addSortCapabilities(sortCaps);
        } catch (UpnpException e){
            // error 801 ends handling here, other errors fall through
            if (e.getErrorCode() == 801){
                // If the sort query fails with another code, the search capabilities already added
                // stay on the device.
                return;
            }
        }
        super.handleDevice(action);
    }
}
