/*
 * Gathers search and sort capability strings in two lists that the add methods fill and the
 * getters read.
 */
package app.media.renderer;

import app.browse.PropertyFilter;

import java.util.ArrayList;
import java.util.Collections;

public final class CapabilitiesResult extends PropertyFilter {
    public CapabilitiesResult(String s){
        super(s);
    }

    private ArrayList capabilities = new ArrayList();

    public final ArrayList getCapabilities (){
        // Returns the live list, not a copy, so a caller's changes show up here.
        return this.capabilities;
    }

    public final void addCapabilities(String[] values){
        // Appends in array order and keeps duplicates, so repeated calls accumulate.
        Collections.addAll(this.capabilities, values);
    }

    private ArrayList sortCapabilities = new ArrayList();

    public final ArrayList getSortCapabilities (){
        return this.sortCapabilities;
    }

    public final void addSortCapabilities(String[] values){
        Collections.addAll(this.sortCapabilities, values);
    }
}
