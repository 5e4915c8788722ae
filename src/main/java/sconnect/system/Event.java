/*
 * Keeps a list of handlers for one event and calls each of them, in the order they were added,
 * when the event is raised.
 */
package sconnect.system;

import java.util.concurrent.CopyOnWriteArrayList;

class Event<TEventArgs extends EventArgs> {
    private final CopyOnWriteArrayList<IEventHandler<TEventArgs>> handlers = new CopyOnWriteArrayList<IEventHandler<TEventArgs>>();

    public void addHandler(IEventHandler<TEventArgs> handler) {
        // A handler that is already registered (equal by equals) is not added twice.
        handlers.addIfAbsent(handler);
    }

    public void raiseEvent(Object sender, TEventArgs args) {
        // Iterates a snapshot, so a handler added during raising is not called this round.
        for (IEventHandler<TEventArgs> handler : handlers) {
            handler.eventReceived(sender, args);
        }
    }
}
