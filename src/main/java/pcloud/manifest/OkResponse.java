/*
 * Builds the plain success reply: the CCP/1.0 200 OK status line and the empty CRLF line ending
 * the header block, encoded as UTF-8, with no headers or body.
 */
package pcloud.manifest;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkResponse extends Response
{
	private static Logger log = LoggerFactory.getLogger(OkResponse.class);
	
	@Override
	public final byte[] toBytes()
	{		
		StringBuffer sb = new StringBuffer();		        
		sb.append("CCP/1.0 200 OK");
		sb.append('\r');
		sb.append('\n');	
		sb.append('\r');
		sb.append('\n');
		
		try 
		{
			return sb.toString().getBytes("UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			log.error(e.toString());
		}
		
		return null;
	}
}
