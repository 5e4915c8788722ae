/*
 * Daemon thread that passes one stored argument to a callback. execute sets the argument before
 * calling start, so each instance can be executed only once.
 */
package app.upnp;

public final class AsyncInvoker extends Thread
{

	public AsyncInvoker(Callback callback)
	{
		this.callback = null;
		arg = null;
		this.callback = callback;
	}

	public final void execute(Object arg)
	{
		this.arg = arg;
		setDaemon(true);
		start();
	}

	@Override
	public final void run()
	{
		callback.handle(arg);
	}

	private Callback callback;
	private Object arg;
}
