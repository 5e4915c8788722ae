/*
 * For devices with a ConnectionManager service, this handler fetches protocol info. It sets the
 * device's image flag when the Sink list, or failing that the Source list, contains a fixed token.
 * It then hands the device to the parent handler. The device must be a DidlImageFlags, and a UPnP
 * error skips the parent step.
 */
package app.media.renderer;

import app.upnp.ActionResponse;
import app.upnp.UpnpException;
import app.upnp.Device;
import app.upnp.DeviceXmlParser;
import app.upnp.ServiceType;
import app.handler.connection.actions.ConnectionManagerActions;
import app.handler.renderer.RendererHandler;

import java.net.URL;

import org.w3c.dom.Document;

public final class ProtocolInfoHandler extends RendererHandler {
    public ProtocolInfoHandler(String s){
        super(s);
    }

    /**
     * Uses parseFullDevice rather than a single-service parse.
     */
    protected final Device createDevice(Document document, URL defaultURL, String serviceType){
        return DeviceXmlParser.parseFullDevice(document, defaultURL, serviceType);
    }

    @Override
    protected final void handleDevice(Device action){
        try {
            if (action.hasService(ServiceType.ConnectionManager)){
                ActionResponse protocolInfo = ConnectionManagerActions.getProtocolInfo(action);
                // Upper-casing the reply makes the match ignore case, so a lowercase entry still
                // matches the upper-case token.
                String sinkInfos = protocolInfo.getArgument("Sink").getValue().toUpperCase();
                if (sinkInfos.contains("SEC.COM_DIDLSIMAGE=1")){
                    ((DidlImageFlags) action).setImageFlag(true);
                } else {
                    // Source is read only when Sink lacks the token, and the flag is never reset
                    // to false here.
                    String sourceInfos = protocolInfo.getArgument("Source").getValue().toUpperCase();
                    if (sourceInfos.contains("SEC.COM_DIDLSIMAGE=1")){
                        ((DidlImageFlags) action).setImageFlag(true);
                    }
                }
            }
            // This is reached even without ConnectionManager, but not when a query throws.
            super.handleDevice(action);
        } catch (UpnpException e){
            // a failed query skips the device
        }
    }
}
