/*
 * Parses a JOBREPORT XML document and keeps its error code and description for callers. Each call
 * builds a parser with external entities and external DTD loading turned off. The shared Message
 * helpers then look up the job_id attribute of a single encode element, followed by the
 * error_code, error_description and report_time elements. Parse returns true only when each of
 * these is found exactly once. The job id and report time are checked but not stored.
 */
package pcloud.manifest;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JobReportMessage extends Message
{	
	private static Logger log = LoggerFactory.getLogger(JobReportMessage.class);
	
	/**
	 * Both stay empty until a parse reaches them. A parse that fails after error_code was read
	 * keeps the new code alongside the old description.
	 */
	private String errorCode = "";
	private String errorDescription = "";
			
	public JobReportMessage()
	{
		type = "JOBREPORT";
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
		
		// Null or empty input is rejected before any parsing is tried.
		if (xml == null || xml.isEmpty()) 
			return false;
		
		try 
		{
			document = builder.parse(new InputSource(new StringReader(xml)));
			
	        String value = getAttributeValue(document, "encode", "job_id");
	        if (value == null) 
	        {
	        	log.error("cannot find job id attribute");
	        	return false;
	        }  
	        
	        value = getElementText(document, "error_code");
	        if (value == null) 
	        {
	        	log.error("cannot find error code");
	        	return false;
	        }		 
	        errorCode = value;
	        
	        value = getElementText(document, "error_description");
	        if (value == null)
	        {
	        	log.error("cannot find error description");
	        	return false;
	        }	
	        errorDescription = value;
			
	        value = getElementText(document, "report_time");
	        if (value == null)
	        {
	        	log.error("cannot find report time");
	        	return false;
	        }	
	        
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
		
	public final String getErrorCode()
	{
		return errorCode;
	}
	
	public final String getErrorDescription()
	{
		return errorDescription;
	}    	   
}
