/*
 * Builds a CCP/1.0 200 OK reply that carries a text body: the status line, a ContentLength header,
 * a blank line and then the body, all encoded as UTF-8.
 */
package pcloud.manifest;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BodyResponse extends Response
{
	private static Logger log = LoggerFactory.getLogger(BodyResponse.class);
		
	private String body = ""; // body 
	
	public BodyResponse(String body)
	{
		super();
		this.body = body;
	}
		
	@Override
	public final byte[] toBytes()
	{				
		byte[] content = null;				
		try 
		{
			content = body.getBytes("UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			log.error(e.toString());
		}
				 
		StringBuffer sb = new StringBuffer();		        
		sb.append("CCP/1.0 200 OK");
		sb.append('\r');
		sb.append('\n');		        			
		// ContentLength counts UTF-8 bytes, not characters: the body "héllo" is 5 characters but
		// gives 6.
		sb.append("ContentLength: ");
		if (content != null) 
			sb.append(content.length);	    
		sb.append('\r');
		sb.append('\n');	
		sb.append('\r');
		sb.append('\n');
		sb.append(body); // the body
				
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
