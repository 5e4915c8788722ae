/*
 * Form-encodes strings as UTF-8; for example, "a b&c" becomes "a+b%26c".
 */
package app.upnp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncoder
{
	public String value = "";


	public static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "utf-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			// The Java platform must always support UTF-8, so reaching this point is treated as an
			// assertion failure.
			AssertionError ex = new AssertionError("UTF-8 isn't available");
			ex.initCause(e);
			throw ex;
		}
	}
}
