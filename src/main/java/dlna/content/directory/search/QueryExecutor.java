/*
 * Calls Browse on a server's ContentDirectory and turns the returned DIDL-Lite into a QueryResult.
 * execute sends six arguments in order, checks the response name, stores TotalMatches and parses
 * the Result XML. Each DIDL element directly under the root becomes a MediaObject through
 * toMediaObject, which reads the id, title, creator, res entries and a bookmark.
 */
package dlna.content.directory.search;

import app.browse.BrowseFlag;
import app.didl.MediaObject;
import app.didl.Resource;
import app.upnp.ActionResponse;
import app.upnp.Argument;
import app.upnp.Device;
import app.upnp.DeviceXmlParser;
import app.upnp.Direction;
import app.upnp.ServiceType;
import app.upnp.UpnpException;

import dlna.content.QueryResult;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Runs a ContentDirectory Browse on a media server and turns its DIDL-Lite result into rows */
public final class QueryExecutor
{
	private static final String DIDL_NS = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";
	private static final String DC_NS = "http://purl.org/dc/elements/1.1/";
	/**
	 * Namespace of the dcmInfo element that the bookmark is read from.
	 */
	private static final String SEC_NS = "http://www.sec.co.kr/";

	public static QueryResult execute(Device server, String objectId, BrowseFlag flag, String filter, int startingIndex, int requestedCount, String sortCriteria) throws Exception
	{
		ArrayList arguments = new ArrayList();
		arguments.add(Argument.create("ObjectID", Direction.In, objectId));
		// The BrowseFlag is sent as the name of its enum constant.
		arguments.add(Argument.create("BrowseFlag", Direction.In, flag.name()));
		arguments.add(Argument.create("Filter", Direction.In, filter));
		arguments.add(Argument.create("StartingIndex", Direction.In, Integer.valueOf(startingIndex)));
		arguments.add(Argument.create("RequestedCount", Direction.In, Integer.valueOf(requestedCount)));
		arguments.add(Argument.create("SortCriteria", Direction.In, sortCriteria));
		ActionResponse response = server.getService(ServiceType.ContentDirectory).invoke(new ActionResponse("Browse", arguments), server.getUrl());
		// A response under any other name raises UpnpException 501 carrying that name.
		if (!response.getName().equalsIgnoreCase("BrowseResponse"))
			throw UpnpException.create(501, "Browse failed: " + response.getName());

		QueryResult result = new QueryResult();
		// TotalMatches is read as a base-10 number through parseIntOrZero.
		result.setTotalMatches(DeviceXmlParser.parseIntOrZero(response.getArgument("TotalMatches").getValue(), 10));
		String didl = response.getArgument("Result").getValue();
		// An empty Result gives no rows but keeps the count already stored.
		if (didl.isEmpty())
			return result;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// A DIDL text with a DOCTYPE declaration makes parse throw, and execute passes the
		// exception on to its caller.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(didl)));
		NodeList objects = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < objects.getLength(); i++)
		{
			Node node = objects.item(i);
			// Only direct element children in the DIDL namespace become rows, so whitespace text,
			// elements of other namespaces and nested elements are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE && DIDL_NS.equals(node.getNamespaceURI()))
				result.getRows().add(toMediaObject((Element) node));
		}
		return result;
	}

	private static MediaObject toMediaObject(Element element)
	{
		MediaObject object = new MediaObject();
		object.setId(element.getAttribute("id"));
		String title = DeviceXmlParser.textOf(DeviceXmlParser.findChild(element, DC_NS, "title"));
		object.setTitle(title);
		// The title also serves as the display name.
		object.setDisplayName(title);
		object.setCreator(DeviceXmlParser.textOf(DeviceXmlParser.findChild(element, DC_NS, "creator")));

		ArrayList resources = new ArrayList();
		// getElementsByTagNameNS searches all descendants, not only direct children, and returns
		// res elements in document order.
		NodeList resElements = element.getElementsByTagNameNS(DIDL_NS, "res");
		for (int i = 0; i < resElements.getLength(); i++)
		{
			Element res = (Element) resElements.item(i);
			Resource resource = new Resource();
			// The URI is trimmed of surrounding whitespace, and a missing attribute gives an empty
			// string from getAttribute.
			resource.setUri(res.getTextContent().trim());
			resource.setProtocolInfo(res.getAttribute("protocolInfo"));
			resource.setResolution(res.getAttribute("resolution"));
			resources.add(resource);
		}
		object.setResources(resources);

		// Samsung servers keep the resume position in sec:dcmInfo as "BM=<seconds>"
		String dcmInfo = DeviceXmlParser.textOf(DeviceXmlParser.findChild(element, SEC_NS, "dcmInfo"));
		// "BM=95,XY=1" splits into "BM=95" and "XY=1", so the bookmark becomes 95; a later BM
		// entry overrides an earlier one, and the split limit of 2 keeps any '=' inside the value.
		for (String entry : dcmInfo.split(","))
		{
			String[] pair = entry.split("=", 2);
			if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("BM"))
				object.setBookmark(DeviceXmlParser.parseIntOrZero(pair[1].trim(), 10));
		}
		return object;
	}
}
