/*
 * Empty event type that EventDispatcher hands to each registered Listener.
 */
package app.event;

public class Event {


}
