/*
 * Base for parsed CCP messages. Subclasses set the type string in their constructors and override
 * parse as needed. They share two DOM lookups that return null unless the named tag occurs exactly
 * once in the document. The base parse accepts any input, so types without a body need no
 * override.
 */
package pcloud.manifest;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class Message
{
	protected String type = ""; // message type
	
	protected Message()
	{		
	}
	
	public boolean parse(String xml)
	{                		
		return true;
	}
	
	public final String getType()
	{
		return type;
	}
	
	protected static String getElementText(Document document, String elementName)
	{
		String value = null;
		
		NodeList matches = document.getElementsByTagName(elementName);
	    if (matches == null)
	    {
	    	System.out.println("no node list - element Name : " + elementName);
	    	return value;
	    }
	 
	    // Zero matches and two or more both end here, so callers cannot tell a missing element
	    // from a repeated one.
	    if (matches.getLength() != 1) 
	    { 
	    	System.out.println("one more elements exists - elment name : " + elementName);
	    	return value;
	    }
	          
	    Element node = (Element) matches.item(0);
	    // getTextContent joins the text of all descendants, so any nested markup is flattened into
	    // one string.
	    value = node.getTextContent();            
		 
	    return value;
	}
	  
	protected static String getAttributeValue(Document document, String elementName, String attrName) 
	{
		String value = null;
		
		NodeList matches = document.getElementsByTagName(elementName);    
	    if (matches == null) 
	    {
	    	System.out.println("no node list - element Name : " + elementName);
	    	return value;            
	    }    	    
	    
	    if (matches.getLength() != 1) 
	    { 
	    	System.out.println("one more elements exists - elment name : " + elementName);
	    	return value;
	    }
	          
	    Element node = (Element) matches.item(0);	    
	    NamedNodeMap attributes = node.getAttributes();
	    int cnt = attributes.getLength();
	    // Returns the first attribute whose name equals attrName exactly, or null when the single
	    // element lacks it.
	    for (int i = 0 ; i < cnt ; i++)
	    {
	    	Attr attribute = (Attr) attributes.item(i);	    	
	    	String nodeName = attribute.getNodeName();
	    	if (nodeName.equals(attrName) == true)
	    	{
	    		value = attribute.getNodeValue();
	    		return value;
	    	}
	    }
		
	    return value;
	}
}
