/*
 * Base for outgoing replies; subclasses override toBytes, which returns null here.
 */
package pcloud.manifest;

public class Response
{
	protected Response()
	{		
	}
	
	public byte[] toBytes()
	{		 		       
		return null;
	}		
}
