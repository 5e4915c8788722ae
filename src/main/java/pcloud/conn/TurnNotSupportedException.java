/*
 * Connection exception with a fixed message and no other state.
 */
package pcloud.conn;

import java.net.ConnectException;

public final class TurnNotSupportedException
	extends ConnectException
{

	public TurnNotSupportedException() 
	{
		super("Turn Not Supported!");
	}
}
