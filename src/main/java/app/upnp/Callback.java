/*
 * Single-method hook that receives one untyped argument; AsyncInvoker calls it.
 */
package app.upnp;

public abstract interface Callback
{

	public abstract void handle(Object obj);
}
