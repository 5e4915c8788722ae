/*
 * Builds the SOAP request for a UPnP action: createEnvelope makes a message with the SOAP encoding
 * style, no header and an XML declaration on output, then buildRequest adds one body element for
 * the action with a child for each input argument. Failures are logged, not thrown, so callers may
 * get null or a partly built message.
 */
package app.soap;

import app.upnp.Argument;
import app.upnp.Direction;
import app.upnp.Action;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SOAP Request Builder
 */
public class SoapRequestBuilder {

	private static Logger log = LoggerFactory.getLogger (SoapRequestBuilder.class);

	/**
	 * Builds a SOAP request message for the action
	 */
	public static SOAPMessage buildRequest(Action action, String serviceUrn) {

		SOAPMessage sm = createEnvelope();
		if (sm == null) {
			log.error ("Created SOAPEnvelope is null");
			return null;
		}
		try {
			// Example: action Browse with the service URN gives a u:Browse element whose u prefix
			// is bound to that URN.
			QName qname = new QName(serviceUrn, action.getName(), "u");
			SOAPBodyElement bodyElement = sm.getSOAPBody().addBodyElement(qname);
			for (Iterator iter = action.getArguments().iterator(); iter.hasNext();) {
				Argument arg = (Argument)iter.next();
				// Out arguments are skipped; each In argument becomes an unprefixed child holding
				// its value as text, in the order getArguments returns.
				if (arg.getDirection() == Direction.In) {
					SOAPElement element = bodyElement.addChildElement(arg.getName());
					element.addTextNode(arg.getValue());
				}
			}
		}
		catch (Exception e) {
			log.error (e.getMessage(), e);
		}
		return sm;
	}


	private static SOAPMessage createEnvelope() {

		try {
			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage message = messageFactory.createMessage();
			// write the XML declaration when the message is serialized
			message.setProperty(SOAPMessage.WRITE_XML_DECLARATION, "true");
			SOAPPart soapPart = message.getSOAPPart();
			SOAPEnvelope envelope = soapPart.getEnvelope();

			// Encoding style of body
			envelope.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");

			SOAPHeader header = envelope.getHeader();
			header.detachNode();

			return message;
		}
		catch (Exception e) {
			log.error (e.getMessage(), e);
			return null;
		}
	}
}
