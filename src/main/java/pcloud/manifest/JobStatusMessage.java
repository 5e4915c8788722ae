/*
 * Parses a JOBSTATUS XML document and keeps only its duration, rounded up to a whole number. It
 * builds a parser with external entities and external DTDs turned off, then requires an encode
 * element with a job_id attribute plus single progress and duration elements. Any missing piece,
 * or a SAX or I/O error, makes parse return false.
 */
package pcloud.manifest;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class JobStatusMessage extends Message
{
	/**
	 * Stays 0 until a parse reaches the duration element.
	 */
	private int duration = 0;
				
	public JobStatusMessage()
	{
		type = "JOBSTATUS";
	}
				
	@Override
	public final boolean parse(String xml)
	{		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;            
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();           	
		}
		catch (ParserConfigurationException e) 
		{
			e.printStackTrace();     
			return true;
		}            
	
		Document document = null;
		try 
		{
			document = builder.parse(new InputSource(new StringReader(xml)));
            	
			// job ID
			String value = getAttributeValue(document, "encode",  "job_id");
			if (value == null) 
			{
				System.out.println("cannot find job id attribute");
				return false;
			}            
       
			// get the progress 
			value = getElementText(document, "progress");
			// The progress value must be present but is not stored.
			if (value == null)
			{
				System.out.println("cannot find speed element");
				return false;
			}
			
	        value = getElementText(document, "duration");
	        if (value == null) 
	        {
	        	System.out.println("cannot find duration element");
	        	return false;
	        }
	        
	        // Rounds any fraction up: 12.3 truncates to 12, leaves 0.3 and becomes 13, while 12.0
	        // stays 12. A negative value truncates toward zero, so -2.5 gives -2.
	        double num = Double.parseDouble(value);         
	        duration = (int) num;
	        if (num - duration > 0) { duration = duration + 1; }
						             							
		}
		catch (SAXException e1)
		{
			e1.printStackTrace();
			return false;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			return false;
		}    		
		
		return true;
	}					
	
	public final int getDuration()
	{
		return duration;
	}
}
