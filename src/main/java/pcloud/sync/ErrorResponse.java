/*
 * Carries the code and message text that ResponseParser.parseErrorResponse reads from an error
 * document; either stays null when absent.
 */
package pcloud.sync;

/**
 * Error Response
 */
public final class ErrorResponse 
{
	private String code;
	
	private String message;
	
	public final String getCode()
	{
	    return code;
	}
	
	public final void setCode(String str)
	{
	    code = str;
	}
	
	public final String getMessage()
	{
	    return message;
	}
	
	public final void setMessage(String str)
	{
	    message = str;
	}
}
