package app.media.renderer;

import app.Action;
import app.ActionException;
import app.Device;
import app.DeviceDescription;
import app.ServiceType;
import app.handler.connection.actions.ConnectionManagerActions;
import app.handler.renderer.RendererHandler;

import java.net.URL;

import org.w3c.dom.Document;

public final class ProtocolInfoHandler extends RendererHandler {
    public ProtocolInfoHandler(String s){
        super(s);
    }

    protected final Device createDevice(Document document, URL defaultURL, String serviceType){
        return DeviceDescription.createRendererDevice(document, defaultURL, serviceType);
    }

    @Override
    protected final void handleDevice(Device action){
        try {
            if (action.hasService(ServiceType.CONNECTION_MANAGER)){
                Action protocolInfo = ConnectionManagerActions.getProtocolInfo(action);
                String sinkInfos = protocolInfo.getArgument("Sink").getValue().toUpperCase();
                if (sinkInfos.contains("SEC.COM_DIDLSIMAGE=1")){
                    ((DidlImageFlags) action).setImageFlag(true);
                } else {
                    String sourceInfos = protocolInfo.getArgument("Source").getValue().toUpperCase();
                    if (sourceInfos.contains("SEC.COM_DIDLSIMAGE=1")){
                        ((DidlImageFlags) action).setImageFlag(true);
                    }
                }
            }
            super.handleDevice(action);
        } catch (ActionException e){
            // a failed query skips the device
        }
    }
}
