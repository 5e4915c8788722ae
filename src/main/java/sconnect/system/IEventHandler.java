/*
 * Callback receiving an event's sender and its EventArgs subtype.
 */
package sconnect.system;

public interface IEventHandler<TEventArgs extends EventArgs> {
    void eventReceived(Object sender, TEventArgs args);
}
