package app.media.renderer;

import app.upnp2.Folder;

public final class DidlImageFlags extends Folder {
    public DidlImageFlags(String s){
        super(s);
    }

    public static boolean isSupported(){
        return false;
    }

    public final void setImageFlag(boolean isSupport){
        // the flag is not stored
    }
}
