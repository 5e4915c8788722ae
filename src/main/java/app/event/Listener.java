/*
 * Callback that EventDispatcher.dispatch calls with each event and its source.
 */
package app.event;

public interface Listener {

  public void onEvent(Object source, Event event);
}
