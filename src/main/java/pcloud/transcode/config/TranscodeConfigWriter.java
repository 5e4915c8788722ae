/*
 * Fills an XML transcoding template with the values set on this object and returns the result as
 * text. buildConfigXml parses the template file and writes the input url into the first url
 * element and the output url into the url under a single output element. It also writes the sample
 * rate and channel count into the first matching elements and the bitrate into kbps under a single
 * audio element. It then serializes the document as indented UTF-8, and any failed step gives an
 * empty string.
 */
package pcloud.transcode.config;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * To use parsing xml file for music transcoding
 */
public class TranscodeConfigWriter
{
	private static Logger log = LoggerFactory.getLogger(TranscodeConfigWriter.class);
	
	/**
	 * Defaults when the setters are not called: 44100 Hz, 2 channels, 64 kbps.
	 */
	private int sampleRate = 44100;
	private int channels = 2;
	private int bitrate = 64;

	private String url = "";
	private String outputUrl = "";

	public TranscodeConfigWriter()
	{
	}
	

	public final void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	public final void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public final void setChannels(int channels)
	{
		this.channels = channels;
	}

	public final void setUrl(String url)
	{
		this.url = url;
	}
	
	public final void setOutputUrl(String url)
	{
		this.outputUrl = url;
	}
	
	

	/**
	 * Sets the text of the first element with this tag anywhere in the document. With no such
	 * element, item returns null and setTextContent throws, and buildConfigXml's catch turns that
	 * into an empty result.
	 */
	private static boolean setFirstTagText(Document doc, String name, String text)
	{
		NodeList nodes = doc.getElementsByTagName(name);
		if (nodes == null)
		{
			log.error("no node list - element Name : " + name);
			return false;
		}
		
		int idx = 0;
		Element elem = (Element)nodes.item(idx);
		elem.setTextContent(text);

		return true;
	}
	
	/**
	 * Needs exactly one descendant with the tag under the given element; zero or several are
	 * logged and give false.
	 */
	private static boolean setChildTagText(Element elmt, String name, String text)
	{
		NodeList nodes = elmt.getElementsByTagName(name);
		if (nodes == null)
		{
			log.error("no node list - element Name : " + name);
			return false;
		}

		if (nodes.getLength() != 1)
		{
			log.error("element Name : " + name);
			return false;
		}

		Element elem = (Element)nodes.item(0);
		elem.setTextContent(text);

		return true;
	}
	
	/**
	 * Returns null unless the document holds exactly one element with the tag, so the caller skips
	 * that section.
	 */
	private static Element findSingleElement(Document doc, String name)
	{
		NodeList nodes = doc.getElementsByTagName(name);
		if (nodes == null)
		{
			log.error("no node list - element Name : " + name);
			return null;
		}

		if (nodes.getLength() != 1)
		{
			log.error("element Name : " + name);
			return null;
		}
		
		return (Element)nodes.item(0);
	}

	public final String buildConfigXml(String filePath)
	{
		BufferedInputStream fi = null;

		String result = "";
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			fi = new BufferedInputStream(new FileInputStream(filePath));

			Document doc = builder.parse(fi);

			// Writes the first url element in document order; if that element lies inside output,
			// the output url written next replaces the value.
			if (!setFirstTagText(doc, "url", url))
				return "";
			
			Element elmt = findSingleElement(doc, "output");
			// A missing or repeated output element skips this step instead of failing.
			if (elmt != null)
				if (!setChildTagText(elmt, "url", outputUrl))
					return "";

			if (!setFirstTagText(doc, "samplerate", Integer.toString(sampleRate)))
				return "";
			
			if (!setFirstTagText(doc, "channel", Integer.toString(channels)))
				return "";
			
			// The same rule holds for audio: if it is absent or repeated, the bitrate is not
			// written.
			elmt = findSingleElement(doc, "audio");
			if (elmt != null)
				if (!setChildTagText(elmt, "kbps", Integer.toString(bitrate)))
					return "";
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			
			StringWriter sw = new StringWriter();
			StreamResult sr = new StreamResult(sw);
			DOMSource domSource = new DOMSource(doc);
			
			transformer.transform(domSource, sr);
			
			result = sw.toString();
		}
		catch (Exception e)
		{
			log.error("error string : [" + e.toString() + "]");
			// Any parse, lookup or transform exception gives an empty string, the same value a
			// failed set step returns.
			result = "";
		}
		finally
		{
			try
			{
				if (fi != null)
					fi.close();
			}
			catch (Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
		}
		
		return result;
	}
}
