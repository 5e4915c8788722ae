package app.media.renderer;

import app.renderer.RendererDevice;

public final class DidlImageFlags extends RendererDevice {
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
