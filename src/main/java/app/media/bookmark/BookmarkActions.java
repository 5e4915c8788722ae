/*
 * Sends a bookmark action to a device's ContentDirectory service, and checks whether that
 * service's parsed description lists a given action name.
 */
package app.media.bookmark;

import app.upnp.ActionResponse;
import app.upnp.Argument;
import app.upnp.DeviceXmlParser;
import app.upnp.Direction;
import app.upnp.Service;
import app.upnp.ServiceType;
import app.browse.PropertyFilter;

import java.util.ArrayList;

public final class BookmarkActions {

    /**
     * Both methods use this service type to look up the service on the device.
     */
    private static ServiceType serviceKey = ServiceType.ContentDirectory;

    public static boolean setBookmark(PropertyFilter servicer, int offset, int offsetExError, String objectId, int positionSecond){
        ArrayList arguments = new ArrayList();
        // CategoryType and RID are always sent as zero; only ObjectID and PosSecond come from the
        // caller.
        arguments.add(Argument.create("CategoryType", Direction.In, Integer.valueOf(0)));
        arguments.add(Argument.create("RID", Direction.In, Integer.valueOf(0)));
        arguments.add(Argument.create("ObjectID", Direction.In, objectId));
        arguments.add(Argument.create("PosSecond", Direction.In, Integer.valueOf(positionSecond)));
        // The action name and its four inputs go into one ActionResponse, which the service then
        // invokes against the device location.
        ActionResponse invtoker = new ActionResponse("X_SetBookmark", arguments);

        Service handler = servicer.getService(serviceKey);
        return handler.invokeAsync(invtoker, servicer.getLocation());
    }

    public static boolean checkBookmark(PropertyFilter servicer, String objectId){
        Service handler = servicer.getService(serviceKey);
        DeviceXmlParser checkBookmark = handler.getDescription();
        // With no parsed description the answer is false, not an error.
        if (checkBookmark != null) return checkBookmark.hasAction(objectId);
        else return false;
    }
}
