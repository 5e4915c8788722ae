package app.event;

import java.util.ArrayList;
import java.util.Iterator;

/** Generic event dispatcher class. Registered listeners get notified about dispatched events with dispatch(). */
public final class EventDispatcher {

  /** Collection of registered event listeners */
  private ArrayList listeners = new ArrayList();

  /** Dispatches an event to all registered listeners */
  public final void dispatch(Object source, Event event) {
    // get a copy of the listeners array in case it changes while we're iterating over it
    ArrayList listeners = new ArrayList(this.listeners);
    // Iterating a snapshot means listeners added or removed during dispatch take effect only on
    // the next dispatch.
    for (Iterator ListenerIerator = listeners.iterator(); ListenerIerator.hasNext();) {
      Listener listener = (Listener)ListenerIerator.next();
      // An exception thrown by a listener ends the loop, so later listeners are not notified.
      listener.onEvent(source, event);
    }
  }

  /** Adds an event listener */
  public final void addListener(Listener listener) {
    // Duplicates are allowed; a listener added twice is notified twice per event.
    this.listeners.add(listener);
  }

  /** Removes an event listener previously added with addListener(). */
  public final void removeListener(Listener listener) {
    // Removes only the first entry equal to the listener.
    this.listeners.remove(listener);
  }

  /** Removes all currently registered event listeners */
  public final void clear() {
    this.listeners.clear();
  }

}
