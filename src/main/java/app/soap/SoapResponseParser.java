/*
 * Turns a SOAP response into an ActionResponse: a fault in the body is thrown as an exception,
 * otherwise the element in the body gives the method name and its element children give Out
 * arguments. Other failures are logged and a response is still returned with whatever was read,
 * and on a cast failure the whole envelope is serialized into the log.
 */
package app.soap;

import app.upnp.ActionResponse;
import app.upnp.Argument;
import app.upnp.Direction;
import app.upnp.UpnpException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * UPNP SOAP Response Parser
 */
public class SoapResponseParser {

	private static Logger log = LoggerFactory.getLogger (SoapResponseParser.class);

	/**
	 * Serializes an element to an XML string without declaration
	 */

	private static String serializeElement(Element elmt) {
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			StringWriter sw = new StringWriter();
			transformer.transform(new DOMSource(elmt), new StreamResult(sw));
			return sw.getBuffer().toString();
		}
		catch (Exception e) {
			log.error (e.getMessage(), e);
		}
		return "";
	}


	/**
	 * Parses the Action response and returns an ActionResponse object
	 */
	@SneakyThrows
	public static ActionResponse parseResponse(SOAPMessage sm) {

		String method = "";
		ArrayList arguments = new ArrayList();

		SOAPBody body = null;
		try {
		     body = sm.getSOAPBody();
		}
		catch( SOAPException e ) {
            log.error (e.getMessage(), e);
            // A body that cannot be read yields a response whose method is the exception message
            // prefixed with [SOAPException], not a thrown error.
            return new ActionResponse("[SOAPException]" + e.getMessage(), arguments);
		}

		// a SOAP fault is raised as a UPnP error
         if (body != null && body.hasFault()) {
                 SOAPFault fault = body.getFault();
                 throw UpnpException.create(fault);
         }

		if (body == null) {
			log.error ("SoapBody is null");
			return new ActionResponse(method, arguments);
		}

		try {
			Iterator iter = body.getChildElements();
			while (iter.hasNext()) {
				// Each element in the body resets method and arguments, so with several elements
				// the last one wins; e.g. u:BrowseResponse with children Result and NumberReturned
				// gives method BrowseResponse and two Out arguments.
				Node node = (Node)iter.next();
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					method = node.getLocalName();
					arguments = new ArrayList();
					NodeList children = node.getChildNodes();
					for (int i=0; i < children.getLength(); i++) {
						Node child = children.item(i);
						if (child.getNodeType() == Node.ELEMENT_NODE) {
							// The node name keeps any prefix while the method uses the local name;
							// getTextContent joins the text of any nested markup.
							String name = child.getNodeName();
							String value = child.getTextContent();
							arguments.add(Argument.create(name, Direction.Out, value));
						}
					}
				}
			}
		}
		catch (ClassCastException e) {
			Element root = sm.getSOAPPart().getDocumentElement();
			String soap = serializeElement(root);
			log.error ("SOAP:\n" + soap);
			log.error (e.getMessage(), e);
		}
		catch (Exception e) {
			log.error (e.getMessage(), e);

		}
		// After a caught exception the method and arguments read up to that point are returned.
		return new ActionResponse(method, arguments);
	}
}
