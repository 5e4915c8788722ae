package app.media.renderer;

import app.Action;
import app.ActionException;
import app.Device;
import app.DeviceDescription;
import app.handler.server.ServerHandler;
import app.handler.server.actions.ContentDirectoryActions;
import app.server.ServerDevice;

import java.net.URL;

import org.w3c.dom.Document;

public final class CapabilitiesHandler extends ServerHandler {

    public CapabilitiesHandler(String s){
        super(s);
    }

    protected final Device createDevice(Document document, URL defaultURL, String serviceType){
        return DeviceDescription.createServerDevice(document, defaultURL, serviceType);
    }

    @Override
    protected final void handleDevice(Device action){
        try {
            String caps;
            Action info;
            info = ContentDirectoryActions.getSearchCapabilities((ServerDevice) action);
            caps = info.getArgument("SearchCaps").getValue();
            String[] capabilities = caps.split(",");
            ((CapabilitiesResult) action).addCapabilities(capabilities);

            info = ContentDirectoryActions.getSortCapabilities((ServerDevice) action);
            caps = info.getArgument("SortCaps").getValue();
            String[] sortCaps = caps.split(",");
            ((CapabilitiesResult) action).addSortCapabilities(sortCaps);
        } catch (ActionException e){
            // error 801 ends handling here, other errors fall through
            if (e.getErrorCode() == 801){
                return;
            }
        }
        super.handleDevice(action);
    }
}
