/*
 * Properties whose keys() yields the key set in natural sorted order, taken from a TreeSet copy.
 */
package pcloud.server;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;

final class SortedProperties extends Properties {
    @SuppressWarnings("rawtypes")
    public final synchronized Enumeration keys() {
        return Collections.enumeration(new TreeSet(super.keySet()));
    }
}
