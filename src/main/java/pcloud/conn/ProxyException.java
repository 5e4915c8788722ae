/*
 * Connection exception carrying an integer error code, such as the negative result of a failed
 * proxy start.
 */
package pcloud.conn;

import java.net.ConnectException;

public final class ProxyException
	extends ConnectException
{
	private int errorCode = 0;

	public final int getErrorCode()
	{
		return this.errorCode;
	}

	public ProxyException(int errorCode, String reason)	{
		super(reason);
		this.errorCode = errorCode;
	}
}
