/*
 * A Folder subclass that carries one boolean, false until setImageFlag changes it and read back
 * through isSupported.
 */
package app.media.renderer;

import app.upnp2.Folder;

public final class DidlImageFlags extends Folder {
    public DidlImageFlags(String s){
        super(s);
    }

    private boolean imageFlag = false;

    public final boolean isSupported(){
        return this.imageFlag;
    }

    public final void setImageFlag(boolean isSupport){
        this.imageFlag = isSupport;
    }
}
