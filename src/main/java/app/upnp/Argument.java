/*
 * Named, directed action parameter that keeps its value as a string. Instances come only from the
 * static create methods or from the EMPTY constant.
 */
package app.upnp;

public final class Argument
{
	public final String getName()
	{
		return name;
	}

	private String name = new String();
	/**
	 * Shared placeholder that lookups return when nothing matches; it has an empty name and value
	 * and direction Out.
	 */
	public final static Argument EMPTY = new Argument();

	public final Direction getDirection()
	{
		return direction;
	}

	private Direction direction = Direction.In;

	public final String getValue()
	{
		return value;
	}

	private String value = new String();

	private Argument()
	{
		this("", Direction.Out, "", "", ((Object) ""));
	}

	private Argument(String name, Direction direction, String relatedStateVariable, String defaultValue, Object value)
	{
		this.name = name;
		this.direction = direction;
		// The value is stored through toString, so the number 5 becomes "5" and a null value
		// throws NullPointerException.
		this.value = value.toString();
	}

	public static Argument create(String name, Direction direction, Object value)
	{
		return create(name, direction, "", "", value);
	}

	public static Argument create(String name, Direction direction, String relatedStateVariable, String defaultValue, Object value)
	{
		return new Argument(name, direction, relatedStateVariable, defaultValue, value);
	}

}
