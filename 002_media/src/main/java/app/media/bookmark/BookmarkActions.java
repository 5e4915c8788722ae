package app.media.bookmark;

import app.Action;
import app.Argument;
import app.DeviceDescription;
import app.Direction;
import app.Service;
import app.ServiceType;
import app.server.ServerDevice;

import java.util.ArrayList;

public final class BookmarkActions {

    private static ServiceType serviceKey = ServiceType.CONTENT_DIRECTORY;

    public static boolean setBookmark(ServerDevice servicer, int offset, int offsetExError, String objectId, int positionSecond){
        ArrayList arguments = new ArrayList();
        arguments.add(Argument.create("CategoryType", Direction.IN, Integer.valueOf(0)));
        arguments.add(Argument.create("RID", Direction.IN, Integer.valueOf(0)));
        arguments.add(Argument.create("ObjectID", Direction.IN, objectId));
        arguments.add(Argument.create("PosSecond", Direction.IN, Integer.valueOf(positionSecond)));
        Action invtoker = new Action("X_SetBookmark", arguments);

        Service handler = servicer.getService(serviceKey);
        return handler.invoke(invtoker, servicer.getLocation());
    }

    public static boolean checkBookmark(ServerDevice servicer, String objectId){
        Service handler = servicer.getService(serviceKey);
        DeviceDescription checkBookmark = handler.getDeviceDescription();
        if (checkBookmark != null) return checkBookmark.contains(objectId);
        else return false;
    }
}
