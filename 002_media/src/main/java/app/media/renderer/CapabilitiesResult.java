package app.media.renderer;

import app.server.ServerDevice;

import java.util.ArrayList;
import java.util.Collections;

public final class CapabilitiesResult extends ServerDevice {
    public CapabilitiesResult(String s){
        super(s);
    }

    private ArrayList capabilities = new ArrayList();

    public final ArrayList getCapabilities (){
        return this.capabilities;
    }

    public final void addCapabilities(String[] values){
        Collections.addAll(this.capabilities, values);
    }
}
