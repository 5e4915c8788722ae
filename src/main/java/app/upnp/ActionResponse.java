/*
 * Holds an action's reply as a name plus an argument list, which is copied into a new list when
 * the object is built.
 */
package app.upnp;

import java.util.ArrayList;
import java.util.Iterator;

public class ActionResponse implements Action
{

	@Override
	public final String getName()
	{
		return name;
	}

	private String name = new String();

	@Override
	public final ArrayList getArguments()
	{
		return arguments;
	}

	private ArrayList arguments = new ArrayList();

	/**
	 * Matching ignores case, so "result" finds an argument named "Result", and the first match
	 * wins. When nothing matches, the shared EMPTY argument is returned rather than null.
	 */
	public final Argument getArgument(String name)
	{
		name = name.toUpperCase();
		for (Iterator it = arguments.iterator(); it.hasNext();)
		{
			Argument arg = (Argument) it.next();
			if (arg.getName().toUpperCase().equals(name))
				return arg;
		}

		return Argument.EMPTY;
	}

	public ActionResponse(String name, ArrayList arguments)
	{
		this.name = name;
		this.arguments = new ArrayList(arguments);
	}
}
