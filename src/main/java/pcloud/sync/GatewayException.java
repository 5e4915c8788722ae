package pcloud.sync;

/**
 * Gateway Exception code
 */

public final class GatewayException extends RuntimeException
{
	/** Error code string */
	private String code;


	/**
	 * Gateway Exception
	 */
	private GatewayException(String errCode, String message)
	{
		super(message);
		code = errCode;
	}


	/**
	 * Factory constructor
	 **/
	public static GatewayException create(String errCode, String message)
	{
		return new GatewayException(errCode, message);
	}


	/**
	 * HttpFileClient sets this to the HTTP status as text, e.g. "401". The readable label goes in
	 * the message.
	 */
	public final String getCode()
	{
		return code;
	}
}
