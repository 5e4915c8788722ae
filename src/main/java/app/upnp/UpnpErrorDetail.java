/*
 * Pulls the UPnP error code and description out of a SOAP fault detail element. An XPath query
 * finds the first u:UPnPError element, and its element children are scanned for errorCode and
 * errorDescription under either prefixed or unprefixed names. Any failure is logged and leaves the
 * defaults: code 0 and an empty description.
 */
package app.upnp;

import javax.xml.soap.SOAPElement;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class UpnpErrorDetail
{

	public final int getErrorCode()
	{
		return errorCode;
	}

	private int errorCode;

	public final String getErrorDescription()
	{
		return errorDescription;
	}

	private String errorDescription;

	private UpnpErrorDetail(SOAPElement detail)
	{
		errorCode = 0;
		errorDescription = "";
		try
		{
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			xpath.setNamespaceContext(new UpnpNamespaceContext());
			// The u prefix resolves only through the UpnpNamespaceContext set above; an unbound
			// prefix would make the XPath call fail.
			XPathExpression expr = xpath.compile("//u:UPnPError");
			NodeList error = (NodeList) expr.evaluate(detail, XPathConstants.NODESET);
			// item(0) is null when no UPnPError element exists, so getChildNodes throws and the
			// catch keeps the default values.
			NodeList children = error.item(0).getChildNodes();
			logger.debug((new StringBuilder()).append("length=").append(children.getLength()).toString());
			for (int i = 0; i < children.getLength(); i++)
			{
				Node parent = children.item(i);
				logger.debug((new StringBuilder()).append("node name=").append(parent.getNodeName()).toString());
				// Type 1 is Node.ELEMENT_NODE, so whitespace text between the children is skipped.
				// A non-numeric errorCode makes parseInt throw, which the catch handles.
				if (parent.getNodeType() == 1)
					if (parent.getNodeName().equals("u:errorCode"))
						errorCode = Integer.parseInt(parent.getTextContent());
					else
					if (parent.getNodeName().equals("u:errorDescription"))
						errorDescription = parent.getTextContent();
					else
					if (parent.getNodeName().equals("errorCode"))
						errorCode = Integer.parseInt(parent.getTextContent());
					else
					if (parent.getNodeName().equals("errorDescription"))
						errorDescription = parent.getTextContent();
			}

		} 
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
	}

	public static UpnpErrorDetail parse(SOAPElement detail)
	{
		return new UpnpErrorDetail(detail);
	}

	private static Logger logger = LoggerFactory.getLogger(app.upnp.UpnpErrorDetail.class);

}
