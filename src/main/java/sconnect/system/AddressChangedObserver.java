/*
 * Callback that NetworkAddress runs on every registered observer when an address changes.
 */
package sconnect.system;

public interface AddressChangedObserver {
    void addressChanged();
}
