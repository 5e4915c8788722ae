/*
 * Encodes a TRXSEEK request. Callers set a position and an output port, then toBytes renders them
 * as a small XML document behind a header. buildSeekXml makes a seek_param root with pos and
 * output_port children and serializes it through an indenting UTF-8 Transformer. toBytes measures
 * that text in UTF-8 bytes for ContentLength and appends it after the blank line. Unlike the
 * parsed message types, this class stands alone and does not extend Message.
 */
package pcloud.manifest;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.upnp.DeviceXmlParser;

public final class SeekMessage
{
	private int position = 0; // seek position	
	private int outputPort = 0; // output port		
				
	public final void setPosition(int time)
	{ 
		this.position = time; 
	}	

	public final void setOutputPort(int outputPort)
	{
		this.outputPort = outputPort;
	}
				
	public final byte[] toBytes ()
	{				
		byte[] content = null;
		String xmlContent = buildSeekXml();		
		try 
		{
			if (xmlContent != null)
				content = xmlContent.getBytes("UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			DeviceXmlParser.logWithCaller(e.toString());
		}
		
		StringBuffer sb = new StringBuffer();		        
		sb.append("TRXSEEK CCP/1.0");
		sb.append('\r');
		sb.append('\n');		        			
		sb.append("ContentLength: ");
		// When the XML build fails, content stays null and the header reports 0; the body reply
		// instead leaves the value blank in that case.
		if (content != null)
			sb.append(content.length);
		else
			sb.append(0);
		sb.append('\r');
		sb.append('\n');	
		sb.append('\r');
		sb.append('\n');
		sb.append(xmlContent); // the body
		
		try 
		{
			return sb.toString().getBytes("UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			DeviceXmlParser.logWithCaller(e.toString());
		}
		
		return null;
	}
	
	private String buildSeekXml()
	{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

		try
		{
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();			 			
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("seek_param");
			doc.appendChild(rootElement);
			
			// For position 30 and port 5000, seek_param holds <pos>30</pos> and
			// <output_port>5000</output_port>.
			Element posElement = doc.createElement("pos");
			posElement.appendChild(doc.createTextNode(Integer.toString(position)));
			rootElement.appendChild(posElement);
				
			Element outElementPort = doc.createElement("output_port");
			outElementPort.appendChild(doc.createTextNode(Integer.toString(outputPort)));			
			rootElement.appendChild(outElementPort);
		
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// By default the Transformer also writes an XML declaration, and those bytes count
			// toward ContentLength as well.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");	
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter writer = new StringWriter();													
			StreamResult result = new StreamResult(writer);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
							
			return writer.toString();
		}
		catch (Exception e)
		{
			DeviceXmlParser.logWithCaller(e.toString());
		}
		
		return null;            
	}
}
