/*
 * Turns UPnP device and service description XML into device objects, and also holds a broad set of
 * static helpers used elsewhere in the program. The four device parsers follow one path. Each
 * derives a directory base and an origin from the description URL, reads fields with findChild and
 * textOf, makes icon and service URLs absolute through resolveUrl, and then registers the device
 * as a listener on each UpnpService before storing the lists. fetchServiceDescription downloads a
 * service description over HTTP and returns an instance whose only state is its action list, which
 * hasAction searches. The other methods map error and sort codes, validate browse requests, pick
 * free file names, launch the updater and build Swing labels sized by screen DPI.
 */
package app.upnp;

import upnp.model.device.BasicDevice;
import upnp.model.device.UpnpDevice;
import app.upnp2.Folder;
import app.browse.PropertyFilter;
import app.media.renderer.CapabilitiesResult;
import app.media.renderer.DidlImageFlags;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import link.util.image.ImageType;
import link.util.profile.UserProfile;
import link.util.system.AppConfig;
import link.util.system.CommandExecutor;
import link.util.system.LocaleManager;
import link.util.system.Messages;
import link.util.system.Reg;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pcloud.files.IsFileComparator;
import pcloud.files.ExtensionComparator;
import pcloud.files.PathComparator;
import pcloud.files.ReversePathComparator;
import pcloud.files.CreationDateAscComparator;
import pcloud.files.CreationDateDescComparator;
import pcloud.files.FileSizeAscComparator;
import pcloud.files.FileSizeDescComparator;
import pcloud.systemtray.TrayApp;

import sconnect.system.Machine;
import sconnect.system.OS;

/**
 * Combines an instance role, a holder of the actions parsed from one service description, with
 * many static utilities that need no instance.
 */
public class DeviceXmlParser 
{
	/**
	 * Holds ActionResponse objects. hasAction casts every element to ActionResponse, so nothing
	 * else may be added. The list is a raw ArrayList, so the compiler does not enforce this.
	 */
	private ArrayList actions = null;
	

	/**
	 * Starts with an empty action list, so hasAction returns false for any name until actions are
	 * supplied through the other constructor.
	 */
	public DeviceXmlParser()
	{
		actions = new ArrayList();
		new HashMap();
		
	}
	
	/**
	 * Keeps a reference to the given list rather than copying it, so later changes to that list
	 * show through hasAction. fetchServiceDescription is the caller shown here, and it does not
	 * touch the list after handing it over.
	 */
	public DeviceXmlParser(ArrayList actions, HashMap variableTypes)
	{
		this.actions = actions;
		
	}

	
	/**
	 * Linear search that upper-cases both sides, so 'seek' matches an action named 'Seek'. An
	 * empty list gives false. A null actionName, or a stored action with a null name, throws
	 * NullPointerException. Names are compared exactly as parsed, so surrounding whitespace in the
	 * XML text prevents a match.
	 */
	public final boolean hasAction(String actionName)
	{
		for(int i = 0; i < actions.size(); ++i)
		{
			ActionResponse action = (ActionResponse)actions.get(i);
			
			if (action.getName().toUpperCase().equals(actionName.toUpperCase()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	

	/**
	 * Returns 0 instead of throwing for null, empty, non-numeric or out-of-range text. For
	 * example, '12a' gives 0, '-7' gives -7 and '2147483648' gives 0. The text '0' also gives 0,
	 * so callers cannot tell a parsed zero from a failure.
	 */
	public static int parseIntOrZero(String value, int radix)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch( Exception e)
		{
			return 0;
		}
	}
	

	
	/**
	 * Looks the action up only in the parsed description of the device's AVTransport service. It
	 * returns false when getDescription yields null, for example when that description could not
	 * be fetched. Actions defined only in other services of the device report false.
	 */
	public static boolean isActionSupported(Folder device, String actionTypeString) throws UpnpException 
	{
		Service service = device.getService(ServiceType.AVTransport);
		DeviceXmlParser parser = service.getDescription();
		if ( parser != null )
		{
			return parser.hasAction(actionTypeString);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Adds the device as a listener on the actionEvents of each list element whose runtime class
	 * is exactly UpnpService. Subclasses fail the == test and are skipped. A null list does
	 * nothing. Each parser calls this before handing the list to the device.
	 */
	public static void applyToServices(Device device, ArrayList serviceList) 
	{
		if (serviceList != null) 
		{
			Iterator service = serviceList.iterator();
			while (service.hasNext()) 
			{
				Service nextService = (Service) service.next();
				if (nextService.getClass() == UpnpService.class)
					((UpnpService)nextService).actionEvents.addListener(device);
			}
		}
	}

	/**
	 * Builds one UrlEncoder per icon element, holding only that icon's url made absolute. Icon
	 * elements are matched by plain tag name, while iconList itself is found by namespace. With no
	 * iconList the result is an empty list, never null. findChild takes the first iconList at any
	 * depth below rootElement in document order.
	 */
	public static ArrayList parseIcons(Element rootElement, String ns, String uriHostPort, String basePath) {
		ArrayList iconList = new ArrayList();
		Element iconListEl = findChild(rootElement, ns, "iconList");
		if (iconListEl != null) {
			String icNS = ns;
			NodeList iconListElements = iconListEl.getElementsByTagName("icon");
			for (int i = 0; i < iconListElements.getLength(); i++) {
				// The cast holds because getElementsByTagName returns only Element nodes.
				Element iconEl = (Element) iconListElements.item(i);
				UrlEncoder u = new UrlEncoder();
				textOf(findChild(iconEl, icNS, "mimetype"));
				textOf(findChild(iconEl, icNS, "width"));
				textOf(findChild(iconEl, icNS, "height"));
				textOf(findChild(iconEl, icNS, "depth"));

				String valUrl = textOf(findChild(iconEl, icNS, "url"));
				u.value = resolveUrl(uriHostPort, basePath, valUrl);

				iconList.add(u);
			}
		}
		return iconList;
	}
	
	/**
	 * Creates an UpnpService for each service element under the first serviceList, with the
	 * control, event and SCPD URLs made absolute. Unlike parseIcons, service elements are matched
	 * by namespace, so entries in another namespace are not collected. Every service receives the
	 * same subscriptionId. A missing serviceList gives an empty list.
	 */
	public static ArrayList parseServices(Element rootElement, String ns, String uriHostPort, String basePath, String subscriptionId) {
		ArrayList serviceList = new ArrayList();
		Element serviceListEl = findChild(rootElement, ns, "serviceList");
		if (serviceListEl != null) {
			String svcNS = ns;
			NodeList serviceListElements = serviceListEl.getElementsByTagNameNS(ns, "service");
			for (int i = 0; i < serviceListElements.getLength(); i++) {
				Element serviceEl = (Element) serviceListElements.item(i);
				String type = textOf(findChild(serviceEl, svcNS, "serviceType"));
				String id = textOf(findChild(serviceEl, svcNS, "serviceId"));

				String ctrlUrl = textOf(findChild(serviceEl, svcNS, "controlURL"));

				String evUrl = textOf(findChild(serviceEl, svcNS, "eventSubURL"));

				String descUrl = textOf(findChild(serviceEl, svcNS, "SCPDURL"));

				
				ctrlUrl = resolveUrl(uriHostPort, basePath, ctrlUrl);

				evUrl = resolveUrl(uriHostPort, basePath, evUrl);
				
				descUrl = resolveUrl(uriHostPort, basePath, descUrl);

				UpnpService s = new UpnpService(type, id, descUrl, ctrlUrl, evUrl, basePath, subscriptionId);
				
				serviceList.add(s);
			}
		}
		return serviceList;
	}
	
	/**
	 * Fills an UpnpDevice from a parsed device description. When the document has no root or no
	 * device element, it returns a fresh UpnpDevice carrying only deviceId, and anything already
	 * set on dev is discarded. Absent child elements become empty strings through textOf, so
	 * setters never receive null from missing fields.
	 */
	public static UpnpDevice parseUpnpDevice(Document devDesc, URL descUrl, String deviceId)
	{
		
		String hostIp = descUrl.getHost();
		String urlBase = baseUrlOf(descUrl);
		String uriHostPort = originOf(descUrl);
		
		String schemaNS = "urn:schemas-upnp-org:device-1-0";
		// This second namespace is used only to read the deviceID element. All other fields come
		// from the UPnP device namespace.
		String dlnaNS = "http://www.sec.co.kr/dlna";

		Element rootElement = devDesc.getDocumentElement();
		if (rootElement == null){
			return new UpnpDevice(deviceId);
		}

		
		UpnpDevice dev = new UpnpDevice(deviceId);

		try {
			// getByName returns at once for a literal IP address but may do a DNS lookup for a
			// host name. If the host cannot be resolved, the address stays unset and parsing
			// continues.
			InetAddress inetAddress = InetAddress.getByName(hostIp);
			dev.setAddress(inetAddress);
		}
		catch (UnknownHostException  e) {
			e.printStackTrace(); 
		}

		dev.setDescriptionUrl(descUrl.toString());
		dev.setBaseUrl(urlBase);

		Element verEl = findChild(rootElement, schemaNS, "specVersion");
		if (verEl != null) {
			String major = textOf(findChild(verEl, schemaNS, "major"));
			String minor = textOf(findChild(verEl, schemaNS, "minor"));
			// Because textOf returns empty strings, a missing major or minor gives text such as
			// '1.' or '.'. A missing specVersion leaves the version unset.
			dev.setSpecVersion(major + "." + minor);
		}

		Element devEl = findChild(rootElement, schemaNS, "device");
		// A missing device element returns a bare device, and the address, URLs and version set
		// above are dropped along with dev.
		if (devEl == null){
			return new UpnpDevice(deviceId);
		}

		// Each field is read from the first matching descendant of the device element. If nested
		// device entries come first in document order, their values could be read instead.
		String udn = textOf(findChild(devEl, schemaNS, "UDN"));
		dev.setUdn(udn);

		String friendlyname = textOf(findChild(devEl, schemaNS, "friendlyName"));
		dev.setFriendlyName(friendlyname);

		String type = textOf(findChild(devEl, schemaNS, "deviceType"));
		dev.setDeviceType(type);
		
		String manufacturer = textOf(findChild(devEl, schemaNS, "manufacturer"));
		dev.setManufacturer(manufacturer);

		String manufacturerUrl = textOf(findChild(devEl, schemaNS, "manufacturerURL"));
		dev.setManufacturerUrl(manufacturerUrl);
		
		String modelName = textOf(findChild(devEl, schemaNS, "modelName"));
		dev.setModelName(modelName);

		String modelUrl = textOf(findChild(devEl, schemaNS, "modelURL"));
		dev.setModelUrl(modelUrl);

		String serialNumber = textOf(findChild(devEl, schemaNS, "serialNumber"));
		dev.setSerialNumber(serialNumber);

		String deviceID = textOf(findChild(devEl, dlnaNS, "deviceID"));
		dev.setDeviceId(deviceID);

		// Services are built after dev exists because each one needs dev.getSubscriptionId().
		ArrayList iconList =  parseIcons(devEl, schemaNS, uriHostPort, urlBase);
		
		ArrayList serviceList =  parseServices(devEl, schemaNS, uriHostPort, urlBase, dev.getSubscriptionId());  
		
		// Listeners are attached before setServices, so the services the device stores are already
		// wired to it.
		applyToServices(dev, serviceList);
		
		
		dev.setIcons(iconList);
		dev.setServices(serviceList);

		
		return dev ;
	
	}
	
	/**
	 * Follows the same steps as parseUpnpDevice, with four differences. It builds a DidlImageFlags
	 * typed as Folder, passes the vendor deviceID text to ignoreTitle, uses the Into variants that
	 * append to fresh lists, and lets parseServicesInto read the subscription id from the device
	 * itself.
	 */
	public static Folder parseFullDevice(Document devDesc, URL descUrl, String deviceId)
	{
		String hostIp = descUrl.getHost();
		String urlBase = baseUrlOf(descUrl);
		String uriHostPort = originOf(descUrl);

		String schemaNS = "urn:schemas-upnp-org:device-1-0";
		String dlnaNS = "http://www.sec.co.kr/dlna";
		Element rootElement = devDesc.getDocumentElement();
		if (rootElement == null){
			// Like the other parsers, a missing root or device element yields a device that holds
			// only deviceId.
			return new DidlImageFlags(deviceId);
		}

		
		Folder dev = new DidlImageFlags(deviceId);

		try {
			InetAddress inetAddress = InetAddress.getByName(hostIp);
			dev.setAddress(inetAddress);
		}
		catch (UnknownHostException  e) {
			e.printStackTrace(); 
		}

		dev.setDescriptionUrl(descUrl.toString());
		dev.setBaseUrl(urlBase);

		
		Element verEl = findChild(rootElement, schemaNS, "specVersion");
		if (verEl != null) {
			String major = textOf(findChild(verEl, schemaNS, "major"));
			String minor = textOf(findChild(verEl, schemaNS, "minor"));
			dev.setSpecVersion(major + "." + minor);
		}

		Element devEl = findChild(rootElement, schemaNS, "device");
		if (devEl == null){
			return new DidlImageFlags(deviceId);
		}

		String udn = textOf(findChild(devEl, schemaNS, "UDN"));
		dev.setUdn(udn);

		String friendlyname = textOf(findChild(devEl, schemaNS, "friendlyName"));
		dev.setFriendlyName(friendlyname);

		String type = textOf(findChild(devEl, schemaNS, "deviceType"));
		dev.setDeviceType(type);
		
		String manufacturer = textOf(findChild(devEl, schemaNS, "manufacturer"));
		dev.setManufacturer(manufacturer);

		String manufacturerUrl = textOf(findChild(devEl, schemaNS, "manufacturerURL"));
		dev.setManufacturerUrl(manufacturerUrl);
		
		String modelName = textOf(findChild(devEl, schemaNS, "modelName"));
		dev.setModelName(modelName);

		String modelUrl = textOf(findChild(devEl, schemaNS, "modelURL"));
		dev.setModelUrl(modelUrl);

		String serialNumber = textOf(findChild(devEl, schemaNS, "serialNumber"));
		dev.setSerialNumber(serialNumber);

		String deviceID = textOf(findChild(devEl, dlnaNS, "deviceID"));
		dev.ignoreTitle(deviceID);

		ArrayList iconList = new ArrayList();
		// parseIconsInto appends to and returns the list it is given, so this reassignment keeps
		// the same object.
		iconList = parseIconsInto(iconList, devEl, schemaNS, uriHostPort, urlBase);
		
		ArrayList serviceList = new ArrayList();
		// The device is passed instead of a subscription id, and parseServicesInto calls
		// getSubscriptionId on it once per service element.
		serviceList = parseServicesInto(serviceList, devEl, schemaNS, uriHostPort, urlBase, dev);  
		
		applyToServices(dev, serviceList);

		dev.setIcons(iconList);
		dev.setServices(serviceList);
	
		
		return dev ;
	
	}
	
	
	/**
	 * Repeats the parseUpnpDevice steps for a BasicDevice, but without the vendor deviceID
	 * element. Missing root or device elements again return a bare BasicDevice.
	 */
	public static BasicDevice parseBasicDevice(Document devDesc, URL targetUrl, String deviceId)
	{
		String hostIp = targetUrl.getHost();
		String urlBase = baseUrlOf(targetUrl);
		String uriHostPort = originOf(targetUrl);
		
		String schemaNS = "urn:schemas-upnp-org:device-1-0";
		
		Element rootElement = devDesc.getDocumentElement();
		if (rootElement == null) {
			return new BasicDevice(deviceId);
		}
					
		BasicDevice dev = new BasicDevice(deviceId);

		try {
			InetAddress inetAddress = InetAddress.getByName(hostIp);
			dev.setAddress(inetAddress);
		}
		catch (UnknownHostException  e) {
			e.printStackTrace(); 
		}

		dev.setDescriptionUrl(targetUrl.toString());
		dev.setBaseUrl(urlBase);
		
		// When specVersion is absent these stay null and the spec version is never set, rather
		// than being set to '.'.
		String major = null;
		String minor = null;
		Element elements = findChild(rootElement, schemaNS, "specVersion");
		if (elements != null) {
			major = textOf(findChild(elements, schemaNS, "major"));
			minor = textOf(findChild(elements, schemaNS, "minor"));
			dev.setSpecVersion(major + "." + minor);
		}


		Element devEl = findChild(rootElement, schemaNS, "device");
		if (devEl == null) {
			return new BasicDevice(deviceId);
		}
		String udn = textOf(findChild(devEl, schemaNS, "UDN"));
		dev.setUdn(udn);

		String friendlyname = textOf(findChild(devEl, schemaNS, "friendlyName"));
		dev.setFriendlyName(friendlyname);

		String type = textOf(findChild(devEl, schemaNS, "deviceType"));
		dev.setDeviceType(type);

		String manufacturer = textOf(findChild(devEl, schemaNS, "manufacturer"));
		dev.setManufacturer(manufacturer);

		String manufacturerUrl = textOf(findChild(devEl, schemaNS, "manufacturerURL"));
		dev.setManufacturerUrl(manufacturerUrl);
		
		String modelName = textOf(findChild(devEl, schemaNS, "modelName"));
		dev.setModelName(modelName);

		String modelUrl = textOf(findChild(devEl, schemaNS, "modelURL"));
		dev.setModelUrl(modelUrl);

		String serialNumber = textOf(findChild(devEl, schemaNS, "serialNumber"));
		dev.setSerialNumber(serialNumber);

		ArrayList iconList =  parseIcons(devEl, schemaNS, uriHostPort, urlBase);
		
		ArrayList serviceList =  parseServices(devEl, schemaNS, uriHostPort, urlBase, dev.getSubscriptionId());  
		
		// Listeners go on before the services are stored, the same order as in the other parsers.
		applyToServices(dev, serviceList);
		
		dev.setIcons(iconList);
		dev.setServices(serviceList);
	
		
		
		return dev ;
	}
	

	/**
	 * Builds a CapabilitiesResult typed as PropertyFilter. The field reading mirrors
	 * parseBasicDevice, and the list filling uses the Into variants like parseFullDevice, with the
	 * device itself supplying the subscription id.
	 */
	public static PropertyFilter parseServiceDevice(Document devDesc, URL targetUrl, String deviceId)
	{
		String hostIp = targetUrl.getHost();
		String urlBase = baseUrlOf(targetUrl);
		String uriHostPort = originOf(targetUrl);
		
		String schemaNS = "urn:schemas-upnp-org:device-1-0";
		
		Element rootElement = devDesc.getDocumentElement();
		if (rootElement == null) {
			return new CapabilitiesResult(deviceId);
		}
					
		PropertyFilter dev = new CapabilitiesResult(deviceId);

		try {
			InetAddress inetAddress = InetAddress.getByName(hostIp);
			dev.setAddress(inetAddress);
		}
		catch (UnknownHostException  e) {
			e.printStackTrace(); 
		}

		dev.setDescriptionUrl(targetUrl.toString());
		dev.setBaseUrl(urlBase);
		
		String major = null;
		String minor = null;
		Element elements = findChild(rootElement, schemaNS, "specVersion");
		if (elements != null) {
			major = textOf(findChild(elements, schemaNS, "major"));
			minor = textOf(findChild(elements, schemaNS, "minor"));
			dev.setSpecVersion(major + "." + minor);
		}
		


		Element devEl = findChild(rootElement, schemaNS, "device");
		if (devEl == null) {
			// Returns a bare CapabilitiesResult holding only deviceId, discarding the address and
			// URLs already set on dev.
			return new CapabilitiesResult(deviceId);
		}
		String udn = textOf(findChild(devEl, schemaNS, "UDN"));
		dev.setUdn(udn);

		String friendlyname = textOf(findChild(devEl, schemaNS, "friendlyName"));
		dev.setFriendlyName(friendlyname);

		String type = textOf(findChild(devEl, schemaNS, "deviceType"));
		dev.setDeviceType(type);

		String manufacturer = textOf(findChild(devEl, schemaNS, "manufacturer"));
		dev.setManufacturer(manufacturer);

		String manufacturerUrl = textOf(findChild(devEl, schemaNS, "manufacturerURL"));
		dev.setManufacturerUrl(manufacturerUrl);
		
		String modelName = textOf(findChild(devEl, schemaNS, "modelName"));
		dev.setModelName(modelName);

		String modelUrl = textOf(findChild(devEl, schemaNS, "modelURL"));
		dev.setModelUrl(modelUrl);

		String serialNumber = textOf(findChild(devEl, schemaNS, "serialNumber"));
		dev.setSerialNumber(serialNumber);

		ArrayList iconList = new ArrayList();
		iconList = parseIconsInto(iconList, devEl, schemaNS, uriHostPort, urlBase);
		
		ArrayList serviceList = new ArrayList();
		serviceList = parseServicesInto(serviceList, devEl, schemaNS, uriHostPort, urlBase, dev);  
		
		applyToServices(dev, serviceList);
		
		dev.setIcons(iconList);
		dev.setServices(serviceList);
	
		
		
		
		return dev ;
	}

	
	/**
	 * Downloads and parses a service description and returns a parser over its actions. It returns
	 * null on any failure, including a malformed URL, a connection error, an HTTP error status
	 * (getInputStream throws for it), malformed XML or a missing root element. Every exception is
	 * caught the same way, so callers cannot tell these cases apart.
	 */
	public static DeviceXmlParser fetchServiceDescription( String targetUrlString)
	{
		String serviceNS = "urn:schemas-upnp-org:service-1-0";

		// Maps each state variable name to its dataType text. It is filled before the actions are
		// read, so parseArguments can look up each argument's type.
		HashMap variableTypes = new HashMap();
		ArrayList actions = new ArrayList();

		HttpURLConnection urlconnection;
		URL targetUrl;
		Document xmlDoc = null;
		
		try{
			targetUrl = new URL(targetUrlString);
			urlconnection = (HttpURLConnection) targetUrl.openConnection();
			// Redirects are not followed and the connect attempt gives up after 1000 ms. The
			// User-Agent header is sent as an empty value.
			urlconnection.setInstanceFollowRedirects(false);
			urlconnection.setConnectTimeout(1000);
			urlconnection.setRequestMethod("GET");
			urlconnection.setRequestProperty("User-Agent", "");  
			urlconnection.connect();
	
			InputStream inputstream = null;
			try 
			{
				inputstream = urlconnection.getInputStream();
			    
				DocumentBuilderFactory docfactory = DocumentBuilderFactory.newInstance();
				
				// Namespace awareness is required because findChild uses getElementsByTagNameNS. A
				// parser without it would leave elements with no namespace URI, and every
				// namespaced lookup below would find nothing.
				docfactory.setNamespaceAware(true);
				// the description comes from the network: no external entities or DTDs
				docfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				docfactory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = docfactory.newDocumentBuilder();
				xmlDoc =docBuilder.parse(inputstream);
			}
			finally 
			{
				// The finally block closes the stream and disconnects even when parsing throws. By
				// then the DOM is fully built in memory, so later reads do not need the
				// connection.
				if (inputstream != null)
				{
					inputstream.close();
				}
				urlconnection.disconnect();
			}

			Element rootElement = xmlDoc.getDocumentElement();    
			if( rootElement == null) {
				return null;
			}
			// Only the first serviceStateTable found is read. A variable name that appears twice
			// keeps the last dataType, because put overwrites.
			Element stateTables = findChild(rootElement, serviceNS, "serviceStateTable");
			if( stateTables != null)
			{
				// State variables are matched by plain tag name, although their name and dataType
				// children are read by namespace.
				NodeList stateVariableElements = stateTables.getElementsByTagName("stateVariable");
				for (int i = 0; i < stateVariableElements.getLength(); i++)
				{
					Element stateVariableElement = (Element) stateVariableElements.item(i);

					String variableName = textOf(findChild(stateVariableElement, serviceNS, "name"));
					String variableType = textOf(findChild(stateVariableElement, serviceNS, "dataType"));

					variableTypes.put(variableName, variableType);
				}
			}
			
			Element actionLists = findChild(rootElement, serviceNS, "actionList");
			if( actionLists != null)
			{
				NodeList actionElements = actionLists.getElementsByTagName("action");
				for (int i = 0; i < actionElements.getLength(); i++)
				{
					Element actionNode = (Element)actionElements.item(i);
			
					Element nameElement = findChild(actionNode, serviceNS, "name");
					// Actions without a name element are skipped. An action with a name but no
					// argumentList still gets an empty argument list, because parseArguments
					// returns an empty list when given null.
					if( nameElement != null)
					{
						Element argElement = findChild(actionNode, serviceNS,"argumentList");
			
						
						ArrayList args = parseArguments(argElement, variableTypes);
						// The name text is taken from getTextContent as is, without trimming, and
						// hasAction later compares exactly this text.
						ActionResponse actionResp = new ActionResponse(nameElement.getTextContent(), args);
						actions.add(actionResp);
					}
				}
			}
		}
		catch (Exception e) {
			return null;
		}

		return new DeviceXmlParser(actions, variableTypes);
	}
	
	/**
	 * Turns each argument element into an Argument with its name, direction, related state
	 * variable and that variable's dataType from variableTypes. Unknown variables get an empty
	 * type. Arguments missing direction or relatedStateVariable are dropped. Any exception,
	 * including a null arguments element, returns a new empty list and discards arguments already
	 * parsed.
	 */
	private static ArrayList parseArguments(Element arguments, HashMap variableTypes) 
	{ 
		String schemaNS = "urn:schemas-upnp-org:service-1-0";
		ArrayList actRespList = new ArrayList(); 
			
		try{
			NodeList argNodes = arguments.getElementsByTagNameNS(schemaNS, "argument");
			if (argNodes != null) {
				for (int i = 0; i < argNodes.getLength(); i++) {
					Element argNode = (Element) argNodes.item(i);
					String name = textOf(findChild(argNode, schemaNS, "name"));
					
					Element directionNode = findChild(argNode, schemaNS, "direction");
						
					if (directionNode != null) {
						String directStr = directionNode.getTextContent();
						// Only the text 'in', in any case, gives Direction.In. Anything else,
						// including 'out', a typo or ' in ' with spaces, becomes Direction.Out.
						Direction direction = directStr.toLowerCase().equalsIgnoreCase("in") ? Direction.In : Direction.Out;
					
						Element relState = findChild(argNode, schemaNS, "relatedStateVariable");
						
						if (relState != null) 
						{ 
							String relStVarName = relState.getTextContent(); 
							String varName = relState.getTextContent();
							// For example, relatedStateVariable 'A_ARG_TYPE_InstanceID' with that
							// name mapped to 'ui4' gives type 'ui4'. A variable absent from the
							// state table gives an empty type.
							String varType = (String) (variableTypes.containsKey(varName) ? variableTypes.get(varName) : ""); 
							Argument res = Argument.create(name, direction, relStVarName, varType, "");
							
							actRespList.add(res); 					
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			return new ArrayList();
		}
		return actRespList; 
	}

	/**
	 * Null-safe text read: a missing element gives an empty string. getTextContent joins the text
	 * of all descendants, so nested markup is flattened into one string.
	 */
	public static String textOf(Element elem) {
	    if (elem == null){ return "";}
	    return elem.getTextContent();
	}
	
	/**
	 * Returns the DOM nodeValue, which is null for Element nodes by the DOM standard. It therefore
	 * yields text only for text, attribute and similar nodes. A null node gives an empty string.
	 */
	public static String nodeValueOf(Node element) {
	    if (element == null){ return "";}
	    return element.getNodeValue();
	}
	
	/**
	 * Converts HH:mm:ss text to total seconds and returns 0 for null, empty or unparsable input.
	 * For example, '01:02:03' gives 1*3600 + 2*60 + 3 = 3723. SimpleDateFormat is lenient by
	 * default, so '00:90:00' rolls over to 1:30 and gives 5400. Hours roll past a day, so
	 * '25:00:00' becomes 01:00 the next day and gives 3600. Trailing text such as '.500' is
	 * ignored.
	 */
	public static int parseTimeToSeconds(String strTime) {
		
		if (strTime == null || strTime.isEmpty())
			return 0;

		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			Date dt = dateFormat.parse(strTime);

			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(dt);
			return ( calendar.get(Calendar.HOUR_OF_DAY) * 3600 
					+ calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND) );
		}
		catch (Exception ex) {
			return 0;
		}
	}

	// full URLs are kept, absolute paths are resolved against the host, relative ones against the base
	public static String resolveUrl(String root, String base, String url) {
		 // Any '://' anywhere in url counts as absolute, and that url is returned unchanged. root
		 // is expected without a trailing slash and base with one, as originOf and baseUrlOf
		 // produce them, so plain concatenation gives a single slash. A null url throws
		 // NullPointerException.
		 if (url.contains("://")) {
			 return url;
		 } else if (url.startsWith("/")) {
			 return root + url;
		 } else {
			 return base + url;
		 }
    }
	
	public static String baseUrlOf(URL url) {
		String urlString = url.toString();
		if (urlString.endsWith("/")) {
			return urlString;
		}

		int lastSlash = urlString.lastIndexOf('/');
		if (lastSlash < 0) {
			return url.toString()+"/";
		} else {
			return urlString.substring(0, lastSlash + 1);
		}
	}

	public static String originOf(URL url) {
		return url.getProtocol() + "://" + url.getAuthority();
	}
	
	/**
	 * getElementsByTagNameNS searches descendants at any depth in document order, so the first
	 * match may be a grandchild rather than a direct child. A null parent or no match returns
	 * null, which textOf turns into empty text and callers test before descending.
	 */
	public static Element findChild(Element revelEl, String ns, String tagName) {
		if (revelEl == null) {
			return null;
		}
		NodeList children = revelEl.getElementsByTagNameNS(ns, tagName);
		if (children.getLength() <= 0) {
			return null;
		}
		return (Element) children.item(0);
	}

	/**
	 * Same as parseIcons, but appends to the caller's list and returns that same list. Each icon's
	 * url is resolved against the origin or the base.
	 */
	public static ArrayList parseIconsInto(ArrayList iconList, Element rootElement, String ns, String uriHostPort, String basePath) {
		Element iconListEl = findChild(rootElement, ns, "iconList");
		if (iconListEl != null) {
			String icNS = ns;
			NodeList iconListElements = iconListEl.getElementsByTagName("icon");
			for (int i = 0; i < iconListElements.getLength(); i++) {
				Element iconEl = (Element) iconListElements.item(i);
				UrlEncoder u = new UrlEncoder();
				textOf(findChild(iconEl, icNS, "mimetype"));
				textOf(findChild(iconEl, icNS, "width"));
				textOf(findChild(iconEl, icNS, "height"));
				textOf(findChild(iconEl, icNS, "depth"));

				String valUrl = textOf(findChild(iconEl, icNS, "url"));
				u.value = resolveUrl(uriHostPort, basePath, valUrl);

				iconList.add(u);
			}
		}
		return iconList;
	}
	
	
	/**
	 * Same as parseServices, but appends to the given list and reads the subscription id from
	 * device for each service element. device must therefore be non-null whenever at least one
	 * service element exists.
	 */
	public static ArrayList parseServicesInto(ArrayList serviceList, Element rootElement, String ns, String uriHostPort, String basePath, Device device) {
		Element serviceListEl = findChild(rootElement, ns, "serviceList");
		if (serviceListEl != null) {
			String svcNS = ns;
			NodeList serviceListElements = serviceListEl.getElementsByTagNameNS(ns, "service");
			for (int i = 0; i < serviceListElements.getLength(); i++) {
				Element serviceEl = (Element) serviceListElements.item(i);
				String type = textOf(findChild(serviceEl, svcNS, "serviceType"));
				String id = textOf(findChild(serviceEl, svcNS, "serviceId"));
				String ctrlUrl = textOf(findChild(serviceEl, svcNS, "controlURL"));
				String evUrl = textOf(findChild(serviceEl, svcNS, "eventSubURL"));
				String descUrl = textOf(findChild(serviceEl, svcNS, "SCPDURL"));

				ctrlUrl = resolveUrl(uriHostPort, basePath, ctrlUrl);
				evUrl = resolveUrl(uriHostPort, basePath, evUrl);
				descUrl = resolveUrl(uriHostPort, basePath, descUrl);

				UpnpService s = new UpnpService(type, id, descUrl, ctrlUrl, evUrl, basePath, device.getSubscriptionId());
				serviceList.add(s);
			}
		}
		return serviceList;
	}

	/**
	 * Classifies an id by case-sensitive prefix: IMEI, TWID or MEID give 'MOBILE', MAC gives 'PC',
	 * and any other id is returned unchanged. For example, 'MAC00AA' gives 'PC' and 'imei123'
	 * gives 'imei123', so callers can receive values other than the two kinds.
	 */
	public static String deviceKindFromId(String deviceId) 
	{
		if (deviceId == null) {
			return null;
		}
		
		if (deviceId.startsWith("IMEI") || deviceId.startsWith("TWID") || 
				 deviceId.startsWith("MEID")) {
			return "MOBILE";
		}
		else if (deviceId.startsWith("MAC")) {
			return "PC";
		}
		
		return deviceId;
	}

	/**
	 * Uses the same mobile prefixes as deviceKindFromId. A new prefix must be added in both places
	 * for them to agree.
	 */
	public static boolean isMobileId(String deviceId) 
	{
		if (deviceId == null) {
			return false;
		}
		
		if (deviceId.startsWith("IMEI") || deviceId.startsWith("TWID") || 
				 deviceId.startsWith("MEID")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only for ids starting with 'MAC', matching the 'PC' branch of deviceKindFromId. Null
	 * gives false.
	 */
	public static boolean isPcId(String deviceId) 
	{
		if (deviceId == null) {
			return false;
		}
		
		if (deviceId.startsWith("MAC")) {
			return true;
		}
		
		return false;
	}

	/**
	 * Translates a numeric error code into a string code. Mute and volume commands use a smaller
	 * table, and all other commands use a larger one. The same number can map differently: 702
	 * gives '-708324' for mute or volume but '-708314' otherwise. Unmapped codes become text such
	 * as 'Command : play, Code : 999'. A null mId throws NullPointerException.
	 */
	public static String commandErrorCode(int iErrorCode, String mId) {
		String  sResult = null;
		
		if (mId.equalsIgnoreCase("mute") || mId.equalsIgnoreCase("volume")) {
			switch (iErrorCode) {
				case 402:
					sResult = "-708311";
					break;
				case 501:
					sResult = "-708312";
					break;
				case 702:
					sResult = "-708324";
					break;
				default:
					sResult = String.format("Command : %s, Code : %s", mId, iErrorCode);
					break;
			}
		}
		else {
			switch (iErrorCode) {
				case 100:
					sResult = "-708302";
					break;
				case 401:
					sResult = "-708310";
					break;
				case 402:
					sResult = "-708311";
					break;
				case 501:
					sResult = "-708312";
					break;
				case 701:
					sResult = "-708313";
					break;
				case 702:
					sResult = "-708314";
					break;
				case 703:
					sResult = "-708315";
					break;
				case 704:
					sResult = "-708316";
					break;
				case 705:
					sResult = "-708317";
					break;
				case 711:
					sResult = "-708319";
					break;
				case 714:
					sResult = "-708320";
					break;
				case 715:
					sResult = "-708321";
					break;
				case 716:
					sResult = "-708322";
					break;
				case 717:
					sResult = "-708323";
					break;
				case 718:
					sResult = "-708324";
					break;
				case 801:
					sResult = "-708325";
					break;
				case 802:
					sResult = "-708326";
					break;
				default:
					sResult = String.format("Command : %s, Code : %s", mId, iErrorCode);
					break;
			}
		}
		return sResult;
	}
	
	
	// drops duplicates and every path that lies inside another path of the list
	public static List<String> removeNestedPaths(List<String> pathList) 
	{
		// Paths to drop are collected in a separate list and removed only after both loops, so the
		// indexes stay valid during the scan.
		List<String> resultpathList = new ArrayList<String>();
		List<String> removePathList = new ArrayList<String>();
		// Passing the paths through a HashSet removes exact duplicates but also loses the input
		// order, so the order of the result is unspecified.
		resultpathList.addAll(new HashSet<>(pathList));
		
		for (int i = 0; i < resultpathList.size(); i++)
		{
			// A path is dropped when its parent plus a separator starts with another entry plus a
			// separator, which means it lies at any depth below that entry. The added separator
			// stops '/a/bc' from being taken as inside '/a/b'. For example, with '/a', '/a/b/c'
			// and '/ab', the parent '/a/b/' starts with '/a/', so '/a/b/c' goes, while '/ab' has
			// parent '//', which does not start with '/a/', so it stays.
			File folder = new File(resultpathList.get(i));
			
			for (int j = 0; j < resultpathList.size(); j++) 
			{
				if ( i == j ) 
				{
					continue;
				}
				
				// A path with no parent, such as a root, can never be inside another entry, so its
				// inner loop ends at once.
				if (folder.getParent() == null) {
					break;
				}
				
				if ((folder.getParent() + File.separator).startsWith(resultpathList.get(j) + File.separator))
				{
					removePathList.add(resultpathList.get(i)); 
					break;	
				}
			} 
		} 
		
		resultpathList.removeAll(removePathList);
		
		return resultpathList;
	}
	
	/**
	 * Takes the text after the last dot of the file name. A name without an extension gives empty
	 * text, which maps to JPEG.
	 */
	public static ImageType imageTypeOfFile(String path) {
		return imageTypeOfExtension(FilenameUtils.getExtension(path));
	}
	
	/**
	 * Lower-cases the extension and tests substrings in order, falling back to JPEG for empty,
	 * null or unrecognised extensions. For example, 'JPG' gives JPEG, 'Png' gives PNG and 'tiff'
	 * gives JPEG. Because contains is used, an extension such as 'pngx' still gives PNG.
	 */
	public static ImageType imageTypeOfExtension(String ext) {
		if (ext == null || ext.isEmpty()) {
			return ImageType.JPEG;
		} else {
			ext = ext.toLowerCase();
			if (ext.contains("jpg") || ext.contains("jpeg")) {
				return ImageType.JPEG;
			} else if (ext.contains("png")) {
				return ImageType.PNG;
			} else if (ext.contains("bmp")) {
				return ImageType.BMP;
			} else if (ext.contains("gif")) {
				return ImageType.GIF;
			} else {
				return ImageType.JPEG;
			}
		}
	}
	
	/**
	 * Starts the updater through CommandExecutor with a forced-update flag, the UI language id and
	 * an optional quiet flag. On Windows the updater executable receives the installer path and
	 * the options as one argument. Elsewhere /usr/bin/open opens the installer and the options
	 * follow '--args'. Any failure, including a missing install path, leaves through rethrow.
	 */
	public static void launchUpdater (String installerPath, boolean isQuiet)
	{
		try 
		{
			String installPath = Reg.getInstallPath();
			if (installPath == null)
			{
				throw new IOException("InstallPath is null");
			}
			
			String updaterPath = installPath + File.separator + AppConfig.UPDATER_FILE;
			
			// For example, locale en_US gives ' -VFORCE_UPDATE=true -Vsys.languageId=en_US', and a
			// locale with no country such as ko ends in '=ko'. Quiet mode then appends ' -q '.
			String language = " -VFORCE_UPDATE=true -Vsys.languageId=";
			
			if(LocaleManager.getLocale().getCountry().isEmpty())
			{
				language += LocaleManager.getLocale().getLanguage();
			}
			else
			{
				language += LocaleManager.getLocale().toString();
			}
			
			if(isQuiet)
				language += " -q ";
			
			CommandExecutor cmdExec = new CommandExecutor();
			
			if (OS.getType() == OS.OSType.Windows)
			{
				// The surrounding quotes enclose the installer path and every option together, so
				// the command array carries them as a single element after the updater path.
				String linkInstaller = "\"" + installerPath + language + "\"";
				
				String [] cmdArray = {updaterPath , linkInstaller };
				cmdExec.execute(cmdArray, true);
			}
			else
			{
				String cmd_open = "/usr/bin/open";
				
				String cmd_installer = installerPath;
				String cmd_args = "--args";
				
				// The option string begins with a space and holds several options, yet it is one
				// array element after '--args'.
				String [] cmdArray = {cmd_open, cmd_installer, cmd_args, language};
				cmdExec.execute(cmdArray, true);
			}
		}
		catch (Throwable e)
		{
			// Checked exceptions, such as the IOException for a null install path, propagate
			// unchanged even though this method declares none.
			throw rethrow(e);
		}
	}
	
	/**
	 * Shortens a path longer than 250 characters by trimming the base name, keeping the directory
	 * and extension, then picks a free name through uniqueFile. No file is created. The method is
	 * static synchronized, so concurrent calls are serialised on the class object.
	 */
	public synchronized static File makeSafeFile (String path) throws IOException
	{
		File f = null;
		
		try 
		{
			int pathLength = path.length();
			if (pathLength > 250)
			{
				int lastDelimiter = path.lastIndexOf(File.separator);
				String directory = path.substring(0, lastDelimiter + 1);
				String name = path.substring(lastDelimiter + 1, pathLength);
				String ext = FilenameUtils.getExtension(name);
				// With a directory of 240 characters and extension 'txt', maxFilename is 250 -
				// (240 + 3 + 1) = 6. The base name is cut to 5 characters, giving a path of 240 +
				// 5 + 1 + 3 = 249. Since the whole path exceeds 250, the base name is always
				// longer than maxFilename - 1, so the substring cannot run past its end.
				int maxFilename = (250 - (directory.length() + ext.length() + 1));
				if (maxFilename < 2)
				{
					// Reached when the directory and extension alone leave fewer than two
					// characters for the name, for example a directory of 247 characters with
					// 'txt'. rethrow passes it on as a plain Exception.
					throw new Exception("FilePath Length is Too Long");
				}
				else 
				{
					String filename = FilenameUtils.getBaseName(name).substring(0, maxFilename - 1);
					path = String.format("%s%s.%s", directory, filename, ext);
				}
			}
			
			// The shortened path goes through the same numbering as getAvailablePath, so a taken
			// name becomes 'name(1).ext'.
			File file = uniqueFile(path);
			
			if (file.isFile() == false) 
			{
				file.setReadable(true, true);
				file.setWritable(true, true);
			}
			f = file;
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
		
		return f;
	}
	/**
	 * Returns the first free path string from uniqueFile without creating anything on disk.
	 */
	public static String getAvailablePath (String path)
	{
		return uniqueFile(path).getPath(); 
	}
	
	// appends "(n)" to the base name until no file of that name exists
	private static File uniqueFile(String path)
	{
		// A path with nothing at it, or with a directory at it, is returned as is, since isFile is
		// false for both. Otherwise names are tried as prefix(1)suffix, prefix(2)suffix and so on,
		// split at the last dot. For example, 'a.tar.gz' gives 'a.tar(1).gz' and '.profile' gives
		// '(1).profile'.
		File file = new File(path);
		
		if (file.isFile() == false)
		{
			file.setReadable(true, true);
			file.setWritable(true, true);
			return file;
		}
		
		// The number of attempts is capped at 9999. If every candidate up to 'prefix(9999)suffix'
		// is taken, the loop stops and returns that last name.
		final int NUMBER_OF_FILES_ALLOWED = 9999;
		
		int count = NUMBER_OF_FILES_ALLOWED;
		int ext_delimiter;
		String fileName = file.getName();
		String prefix = "";
		String suffix = "";
		
		if ((ext_delimiter = fileName.lastIndexOf(".")) != -1) 
		{ 
			prefix = fileName.substring(0, ext_delimiter);
			suffix = fileName.substring(ext_delimiter);
		} 
		else 
		{
			prefix = fileName;
		}
		
		int i=0;
		
		while(file.isFile() == true && i < count)
		{
			i++;
			fileName = prefix + "(" + i + ")" + suffix;
			
			
			// The parent is taken from the current candidate, which keeps the original directory.
			// A path with no directory part gives a null parent, and the new File stays relative.
			file = new File(file.getParent(), fileName);
		}
		
		return file;
	}
	
	/**
	 * Builds a .lnk path on the named user's desktop and asks Machine to create a shortcut there
	 * to path, with an icon from the install directory. In test runs the icon comes from the
	 * working directory instead. Every exception is swallowed. The computed path is returned
	 * either way, or an empty string if the profile lookup itself failed.
	 */
	public static String createShortcut(String device, String path) {
		
		final String strAddicon ="SamsungLinkShortCut.ico";
		String strPath ="";
		String iconPath = "";
		
		try 
		{
			strPath = UserProfile.forName(device).getHomePath() + File.separator + "Desktop" 
					+ File.separator+"Media Hub " + device + ".lnk";
			
			// Boolean.parseBoolean gives false for a missing property, so outside tests the
			// registry install path is required. When it is null, the exception thrown here is
			// swallowed below and no shortcut is made.
			boolean bTest = Boolean.parseBoolean(System.getProperty("isTest"));
			
			{
				if (bTest) {
					String strUserDir = System.getProperty("user.dir");
					iconPath = strUserDir + File.separator + strAddicon;
				} else {
					String strRegPath = Reg.getInstallPath();
					if (strRegPath != null) {
						iconPath = strRegPath + File.separator + strAddicon;
					} else {
						throw new Exception("Reg.getInstallPath() is null");
					}
				}
			}

			Machine.createShortCut(path, strPath,iconPath);
		} 
		
		
		catch (Exception e)
		{
			
		}
		
		return strPath;
	}
	
    /**
     * Uses HTML form encoding, where spaces become '+' rather than '%20'. For example, 'a b&c'
     * gives 'a+b%26c'. A null value throws NullPointerException.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every runtime to support UTF-8, so this branch is not expected to run.
            // It surfaces as an AssertionError rather than a checked exception.
            throw (AssertionError)
                    new AssertionError("UTF-8 isn't available").initCause(e);
        }
    }
    
    /**
     * Maps a sort key, matched case-insensitively, to a file comparator. Null, and any other key
     * including media keys such as ASC_DATE, falls back to IsFileComparator. The return type is a
     * raw Comparator, so callers must know the element type.
     */
    public static Comparator sortComparator(String strSort) {
        if ("RECENT".equalsIgnoreCase(strSort)) {
            return new CreationDateDescComparator();
        } else if ("OLD".equalsIgnoreCase(strSort)) {
            return new CreationDateAscComparator();
        }  else if ("FILE_TYPE".equalsIgnoreCase(strSort)) {
            return new ExtensionComparator();
        }  else if ("ATOZ".equalsIgnoreCase(strSort)) {
            return new PathComparator();
        }  else if ("ZTOA".equalsIgnoreCase(strSort)) {
            return new ReversePathComparator();
        }  else if ("ASC_SIZE".equalsIgnoreCase(strSort)) {
            return new FileSizeAscComparator();
        }  else if ("DESC_SIZE".equalsIgnoreCase(strSort)) {
            return new FileSizeDescComparator();
        }  
        else {
            return new IsFileComparator();
        }
    }
    
    /**
     * Returns false for the fifteen listed keys, which are RECENT, ZTOA, FILE_TYPE_DESC and every
     * DESC_ key that sortFieldName knows. It returns true for every other key, including OLD,
     * ATOZ, FILE_TYPE and each ASC_ key. A null key throws NullPointerException.
     */
    public static boolean isUnknownSort(String strSort) {

        if (strSort.equalsIgnoreCase("RECENT")
                || strSort.equalsIgnoreCase("ZTOA")
                || strSort.equalsIgnoreCase("DESC_TIME")
                || strSort.equalsIgnoreCase("DESC_ARTIST")
                || strSort.equalsIgnoreCase("DESC_ALBUM")
                || strSort.equalsIgnoreCase("DESC_GENRE")
                || strSort.equalsIgnoreCase("DESC_SIZE")
                || strSort.equalsIgnoreCase("DESC_DATE")
                || strSort.equalsIgnoreCase("DESC_FOLDER")
                || strSort.equalsIgnoreCase("DESC_FOLDERDATE")
                || strSort.equalsIgnoreCase("DESC_LOCATION")
                || strSort.equalsIgnoreCase("DESC_PERFORMER")
                || strSort.equalsIgnoreCase("DESC_YEAR")
                || strSort.equalsIgnoreCase("FILE_TYPE_DESC")
                || strSort.equalsIgnoreCase("DESC_PATH")) {
            return false;
        }
        return true;
    }

    /**
     * Maps both directions of a key to one field name, so ASC_YEAR and DESC_YEAR both give 'Year'.
     * ARTIST and PERFORMER keys both give 'Performer'. DATE keys give an expression text rather
     * than a bare field. RECENT, OLD and unknown keys give a creation-date field, using the folder
     * date when isForMovie is set. A null key throws NullPointerException.
     */
    public static String sortFieldName(String strSort, boolean isForMovie) {

        if (strSort.equalsIgnoreCase("RECENT")
                || strSort.equalsIgnoreCase("OLD")) {
            if (isForMovie)
                return "FolderCreatedDateLocal";
            return "FileCreatedDateLocal";
        } else if (strSort.equalsIgnoreCase("ATOZ")
                || strSort.equalsIgnoreCase("ZTOA")) {
            return "Title";
        } else if (strSort.equalsIgnoreCase("ASC_TIME")
                || strSort.equalsIgnoreCase("DESC_TIME")) {
            return "Duration";
        } else if (strSort.equalsIgnoreCase("ASC_ARTIST")
                || strSort.equalsIgnoreCase("DESC_ARTIST")) {
            return "Performer";
        } else if (strSort.equalsIgnoreCase("ASC_ALBUM")
                || strSort.equalsIgnoreCase("DESC_ALBUM")) {
            return "Album";
        } else if (strSort.equalsIgnoreCase("ASC_GENRE")
                || strSort.equalsIgnoreCase("DESC_GENRE")) {
            return "Genre";
        } else if (strSort.equalsIgnoreCase("ASC_SIZE")
                || strSort.equalsIgnoreCase("DESC_SIZE")) {
            return "FileSize";
        } else if (strSort.equalsIgnoreCase("ASC_DATE")
                || strSort.equalsIgnoreCase("DESC_DATE")) {
            return "__dateToLong(RecordedDate)";
        } else if (strSort.equalsIgnoreCase("ASC_FOLDER")
                || strSort.equalsIgnoreCase("DESC_FOLDER")) {
            return "Folder";
        } else if (strSort.equalsIgnoreCase("ASC_FOLDERDATE")
                || strSort.equalsIgnoreCase("DESC_FOLDERDATE")) {
            return "FolderCreatedDateLocal";
        } else if (strSort.equalsIgnoreCase("FILE_TYPE")
                || strSort.equalsIgnoreCase("FILE_TYPE_DESC")) {
            return "FileExtension";
        } else if (strSort.equalsIgnoreCase("ASC_LOCATION")
                || strSort.equalsIgnoreCase("DESC_LOCATION")) {
            return "Location";
        } else if (strSort.equalsIgnoreCase("ASC_PERFORMER")
                || strSort.equalsIgnoreCase("DESC_PERFORMER")) {
            return "Performer";
        } else if (strSort.equalsIgnoreCase("ASC_YEAR")
                || strSort.equalsIgnoreCase("DESC_YEAR")) {
            return "Year";
        } else if (strSort.equalsIgnoreCase("ASC_PATH")
                || strSort.equalsIgnoreCase("DESC_PATH")) {
            return "FolderPath";
        }

        if (isForMovie)
            return "FolderCreatedDateLocal";
        return "FileCreatedDateLocal";
    }
    /**
     * Whitelist of sort keys per handler. The handler name is compared case-sensitively and the
     * key case-insensitively. Unknown handlers, such as 'document' or 'Songs', accept nothing.
     * 'files.info' accepts only EXCLUDE and INCLUDE. For example, ('songs', 'asc_year') is true
     * and ('albums', 'RECENT') is false. A null handler throws NullPointerException.
     */
    public static boolean isValidSort(String strhandler, String strSort) {
        if (strhandler.equals("songs")) {
            if (strSort.equalsIgnoreCase("RECENT")
                    || strSort.equalsIgnoreCase("ATOZ")
                    || strSort.equalsIgnoreCase("ZTOA") 
                    || strSort.equalsIgnoreCase("ASC_TIME")
                    || strSort.equalsIgnoreCase("DESC_TIME")
                    || strSort.equalsIgnoreCase("ASC_ARTIST")
                    || strSort.equalsIgnoreCase("DESC_ARTIST")
                    || strSort.equalsIgnoreCase("ASC_ALBUM")
                    || strSort.equalsIgnoreCase("DESC_ALBUM")
                    || strSort.equalsIgnoreCase("ASC_GENRE")
                    || strSort.equalsIgnoreCase("DESC_GENRE")
                    || strSort.equalsIgnoreCase("ASC_FOLDER")
                    || strSort.equalsIgnoreCase("DESC_FOLDER")
                    || strSort.equalsIgnoreCase("ASC_FOLDERDATE")
                    || strSort.equalsIgnoreCase("DESC_FOLDERDATE")
                    || strSort.equalsIgnoreCase("ASC_PERFORMER")
                    || strSort.equalsIgnoreCase("DESC_PERFORMER")
                    || strSort.equalsIgnoreCase("ASC_YEAR")
                    || strSort.equalsIgnoreCase("DESC_YEAR")
                    || strSort.equalsIgnoreCase("ASC_PATH")
                    || strSort.equalsIgnoreCase("DESC_PATH")
                    || strSort.equalsIgnoreCase("OLD")
            ) {
                return true;
            }
        } else if (strhandler.equals("albums")) {
            if (strSort.equalsIgnoreCase("ATOZ")
                    || strSort.equalsIgnoreCase("ZTOA")
            ) {
                return true;
            }
        } else if (strhandler.equals("artists")) {
            if (strSort.equalsIgnoreCase("ATOZ")
                    || strSort.equalsIgnoreCase("ZTOA")) {
                return true;
            }
        } else if (strhandler.equals("genres")) {
            if (strSort.equalsIgnoreCase("ATOZ")
                    || strSort.equalsIgnoreCase("ZTOA")) {
                return true;
            }
        } else if (strhandler.equals("images")) {
            if (strSort.equalsIgnoreCase("RECENT")
                    || strSort.equalsIgnoreCase("ATOZ")
                    || strSort.equalsIgnoreCase("ZTOA")
                    || strSort.equalsIgnoreCase("ASC_SIZE")
                    || strSort.equalsIgnoreCase("DESC_SIZE")
                    || strSort.equalsIgnoreCase("ASC_DATE")
                    || strSort.equalsIgnoreCase("DESC_DATE")
                    || strSort.equalsIgnoreCase("OLD")
                    || strSort.equalsIgnoreCase("ASC_LOCATION")
            		|| strSort.equalsIgnoreCase("DESC_LOCATION")
            		|| strSort.equalsIgnoreCase("ASC_FOLDER")
            		|| strSort.equalsIgnoreCase("DESC_FOLDER")
            		|| strSort.equalsIgnoreCase("ASC_FOLDERDATE")
            		|| strSort.equalsIgnoreCase("DESC_FOLDERDATE")
            		|| strSort.equalsIgnoreCase("ASC_PATH")
            		|| strSort.equalsIgnoreCase("DESC_PATH")
                    ) {
                return true;
            }
        } else if (strhandler.equals("clips")) {
            if (strSort.equalsIgnoreCase("RECENT")
                    || strSort.equalsIgnoreCase("ATOZ")
                    || strSort.equalsIgnoreCase("ZTOA")
                    || strSort.equalsIgnoreCase("ASC_SIZE")
                    || strSort.equalsIgnoreCase("DESC_SIZE")
                    || strSort.equalsIgnoreCase("ASC_DATE")
                    || strSort.equalsIgnoreCase("DESC_DATE")
                    || strSort.equalsIgnoreCase("ASC_TIME")
                    || strSort.equalsIgnoreCase("DESC_TIME")
                    || strSort.equalsIgnoreCase("OLD")
                    || strSort.equalsIgnoreCase("ASC_FOLDER")
                    || strSort.equalsIgnoreCase("DESC_FOLDER")
                    || strSort.equalsIgnoreCase("ASC_FOLDERDATE")
                    || strSort.equalsIgnoreCase("DESC_FOLDERDATE")
                    || strSort.equalsIgnoreCase("ASC_PATH")
                    || strSort.equalsIgnoreCase("DESC_PATH")
            		) {
                return true;
            }
        }
        else if (strhandler.equals("files")) {
        	if (    strSort.equalsIgnoreCase("RECENT")
        		|| strSort.equalsIgnoreCase("FILE_TYPE")
        		|| strSort.equalsIgnoreCase("FILE_TYPE_DESC")
        		|| strSort.equalsIgnoreCase("ATOZ")
        		|| strSort.equalsIgnoreCase("ZTOA") 
        		|| strSort.equalsIgnoreCase("OLD")
        		|| strSort.equalsIgnoreCase("ASC_SIZE")
        		|| strSort.equalsIgnoreCase("DESC_SIZE")
        		|| strSort.equalsIgnoreCase("ASC_FOLDER")
        		|| strSort.equalsIgnoreCase("DESC_FOLDER")
        		|| strSort.equalsIgnoreCase("ASC_FOLDERDATE")
        		|| strSort.equalsIgnoreCase("DESC_FOLDERDATE")
        		|| strSort.equalsIgnoreCase("ASC_PATH")
        		|| strSort.equalsIgnoreCase("DESC_PATH")
        		) {
        		return true;
        	}
        }
        else if (strhandler.equals("files.info")) {
        	if (	strSort.equalsIgnoreCase("EXCLUDE") 
        		|| strSort.equalsIgnoreCase("INCLUDE")
        	   ) {
        		return true;
        	}
        }
        
        return false;
    }
    /**
     * Checks a browse request and returns 'OK' or a handler-specific code. Checks run in a fixed
     * order and the first failure wins: missing input, a songs search key without a filter, an
     * invalid filter, a blank option, keyword or search key, the count range, and a final range
     * check for document and images. Handlers other than the six media ones hit no return in most
     * checks and fall through.
     */
    public static String validationError(String strHandler, int fileCount, String filter, String option, String keyword, String strsearchkey) 
    {
    	String strRetMsg  =  "OK";
    	
    	// Either all four texts being null or a zero count counts as missing. For example,
    	// fileCount 0 fails here even when a filter is given.
    	if ((filter  ==  null && option  ==  null && keyword  ==  null && strsearchkey  ==  null) || fileCount == 0) 
    	{
    		if ( strHandler.equals("songs") ) 
    		{	
    			return "-604321";
    		} 
    		else if ( strHandler.equals("albums") ) 
    		{ 
    			return "-604341";
    		} 
    		else if ( strHandler.equals("artists")) 
    		{
    			return "-604361";
    		} 
    		else if ( strHandler.equals("genres") ) 
    		{
    			return "-604381";
    		} 
    		else if ( strHandler.equals("images") ) 
    		{
    			return "-6043A1";
    		} 	
    		else if ( strHandler.equals("clips") ) 
    		{
    			return "-6043C1";
    		} 
    	}
    	
    	
    	if ( "songs".equals(strHandler) ) 
		{ 
			// For songs, a non-empty search key needs a non-empty filter. The missing-input code
			// is reused for this.
			if( strsearchkey != null && !strsearchkey.isEmpty() && (filter == null || "".equals(filter)) )
			{
				return "-604321";
			}
		}
    	
    	// The filter is checked against isValidSort for this handler. An empty-string filter is
    	// not null, so it fails the whitelist and gets the invalid-filter code.
    	if (filter  !=  null && !isValidSort(strHandler, filter) ) 
    	{
    		if ( strHandler.equals("songs") ) 
    		{	
    			return "-604322";
    		} 
    		else if ( strHandler.equals("albums") ) 
    		{ 
    			return "-604342";
    		} 
    		else if ( strHandler.equals("artists")) 
    		{
    			return "-604362";
    		} 
    		else if ( strHandler.equals("genres") ) 
    		{
    			return "-604382";
    		} 
    		else if ( strHandler.equals("images") ) 
    		{
    			return "-6043A2";
    		} 	
    		else if ( strHandler.equals("clips") ) 
    		{
    			return "-6043C2";
    		}  
    	}
    	
    	
    	// Only texts that are present are checked, and whitespace-only text such as '  ' counts as
    	// blank.
    	if ((option !=  null && option.trim().isEmpty())
    	    	|| (keyword  !=  null && keyword.trim().isEmpty())
    	    	|| (strsearchkey  !=  null && strsearchkey.trim().isEmpty())
    	) {
    		if ( strHandler.equals("songs") ) 
    		{	
    			return "-604320";
    		} 
    		else if ( strHandler.equals("albums") ) 
    		{ 
    			return "-604340"; 
    		} 
    		else if ( strHandler.equals("artists")) 
    		{
    			return "-604360"; 
    		} 
    		else if ( strHandler.equals("genres") ) 
    		{
    			return "-604380"; 
    		} 
    		else if ( strHandler.equals("images") ) 
    		{
    			return "-6043A0"; 
    		} 	
    		else if ( strHandler.equals("clips") ) 
    		{
    			return "-6043C0"; 
    		} 
    	}
    		

    	// with an option the count must not be negative
    	if ( option  !=  null ) 
    	{
    		// With an option the count must lie between 0 and 300, and the zero check above has
    		// already rejected 0 for the media handlers. Without an option it may be from -300 to
    		// 300. For example, -50 passes only when option is null.
    		if ( fileCount < 0 || fileCount> 300)
    		{
    			if ( strHandler.equals("songs") ) 
	    		{	
	    			return "-604323";
	    		} 
	    		else if ( strHandler.equals("albums") ) 
	    		{ 
	    			return "-604343";
	    		} 
	    		else if ( strHandler.equals("artists")) 
	    		{
	    			return "-604363";
	    		} 
	    		else if ( strHandler.equals("genres") ) 
	    		{
	    			return "-604383";
	    		} 
	    		else if ( strHandler.equals("images") ) 
	    		{
	    			return "-6043A3";
	    		} 	
	    		else if ( strHandler.equals("clips") ) 
	    		{
	    			return "-6043C3";
	    		} 
    		}
    	} else {
    		if ( fileCount < -300 ||  fileCount> 300)
    		{
    			if ( strHandler.equals("songs") ) 
	    		{	
	    			return "-604323";
	    		} 
	    		else if ( strHandler.equals("albums") ) 
	    		{ 
	    			return "-604343";
	    		} 
	    		else if ( strHandler.equals("artists")) 
	    		{
	    			return "-604363";
	    		} 
	    		else if ( strHandler.equals("genres") ) 
	    		{
	    			return "-604383";
	    		} 
	    		else if ( strHandler.equals("images") ) 
	    		{
	    			return "-6043A3";
	    		} 	
	    		else if ( strHandler.equals("clips") ) 
	    		{
	    			return "-6043C3";
	    		} 
    		}
    	}
    
    	
    	

    	// The document handler gets its own code when the count is outside -300 to 300. It passes
    	// the earlier checks because none of them has a branch for it.
    	if ( strHandler.equals("document") || strHandler.equals("images") ) 
		{
    		if (  fileCount < -300 ||  fileCount> 300 )
    		{
    			return "-604413";
    		}	
    	} 
    	
    	return strRetMsg;
    }
    

    /**
     * Appends a numeric code to errMessage. It uses strCode when that parses to a value other than
     * 999, otherwise the exception message when that does, otherwise nothing. For example,
     * ('Failed ', '12', e) gives 'Failed 12', and ('Failed ', null, an exception with message
     * '34') gives 'Failed 34'. A real code of 999 is treated as absent.
     */
    public static String errorMessage(String errMessage, String strCode, Throwable e) {
        int excepCode = 999;
        int intCode = 999;
        
        if (errMessage == null) {
        	return "";
        }
        
    	int intErrToReturn = 999;        

    	String strErrToReturn = "";
        String returnError = "";
        
    	try {
    		// Integer.valueOf throws on null or non-numeric text, and the empty catch keeps 999 as
    		// the marker for no value. The same holds for a null e below, where the
    		// NullPointerException is caught.
    		intCode = Integer.valueOf(strCode);
    	} catch ( Exception exp) {
    	}
    	
		try {
			excepCode = Integer.valueOf(e.getMessage());
		} catch ( Exception exp) {
		}
        
		if ((intCode != 999)) {
			intErrToReturn = intCode;
		} else if (excepCode != 999) {
			intErrToReturn = excepCode;
		}
		if ( intErrToReturn !=  999) {
			strErrToReturn = String.valueOf(intErrToReturn);
        }
		
		returnError = errMessage + strErrToReturn;
        
        return returnError;
    }

    /**
     * Maps result codes to constant names. Codes without a case, such as 106 or 214, give 'unknown
     * error'.
     */
    public static String resultCodeName(int code)
	{
        switch (code) {
            case 0:
                return "CONST_RESULT_CODE_Ok";
            case 100:
                return "CONST_RESULT_CODE_WarningCode";
            case 101:
                return "CONST_RESULT_CODE_PartialVideo";
            case 102:
                return "CONST_RESULT_CODE_PartialAudio"; 
            case 103:
                return "CONST_RESULT_CODE_SourceHasNoVideo";
            case 104:
                return "CONST_RESULT_CODE_SourceHasNoAudio";
            case 105:
                return "CONST_RESULT_CODE_OperationNotCompleted";
            case 200:
                return "CONST_RESULT_CODE_ErrorCode";
            case 201:
                return "CONST_RESULT_CODE_FileNotFound";
            case 202:
                return "CONST_RESULT_CODE_OperationNotAllowed";
            case 203:
                return "CONST_RESULT_CODE_TranscoderNotFound";
            case 204:
                return "CONST_RESULT_CODE_InvalidIndex";
            case 205:
                return "CONST_RESULT_CODE_InvalidJobId";
            case 206:
                return "CONST_RESULT_CODE_InvalidArgument";
            case 207:
                return "CONST_RESULT_CODE_InitTimeout";
            case 208:
                return "CONST_RESULT_CODE_OperationTimeOut";
            case 209:
                return "CONST_RESULT_CODE_InvalidCommandArgument";
            case 210:
                return "CONST_RESULT_CODE_NoAvailableBindingPort"; 
            case 211:
                return "CONST_RESULT_CODE_InvalidXml";
            case 212:
                return "CONST_RESULT_CODE_NotWork";
            case 213:
                return "CONST_RESULT_CODE_InvalidSocketInputStreamFormat";
            case 300:
                return "CONST_RESULT_CODE_DshowError";
            case 301:
                return "CONST_RESULT_CODE_SourceHasNoStream";
            case 302:
                return "CONST_RESULT_CODE_UnknownFileFormat";
            case 303:
                return "CONST_RESULT_CODE_UnsupportedFormat";
            case 304:
                return "CONST_RESULT_CODE_VideoDecoderNotAccept";
            case 305:
                return "CONST_RESULT_CODE_VideoEncoderNotAccept";
            case 306:
                return "CONST_RESULT_CODE_FailedToSeek";
            case 307:
                return "CONST_RESULT_CODE_AudioDecoderNotAccept";
            case 308:
                return "CONST_RESULT_CODE_AudioEncoderNotAccept";
            case 309:
                return "CONST_RESULT_CODE_LoadingMediaFileFailed";
            case 310:
                return "CONST_RESULT_CODE_FailedToInitializeRtpWriter";
            case 311:
                return "CONST_RESULT_CODE_FailedToInitializeTsWriter";
            case 312:
                return "CONST_RESULT_CODE_LoadTmiAacEncoderFailed";
            case 313:
                return "CONST_RESULT_CODE_LoadHaaliSourceFailed"; 
            case 314:
                return "CONST_RESULT_CODE_LoadLavSourceFailed";
            case 315:
                return "CONST_RESULT_CODE_LoadAsfReaderFailed";
            case 316:
                return "CONST_RESULT_CODE_LoadMp4MuxerFailed";
            case 317:
                return "CONST_RESULT_CODE_LoadFlvMuxerFailed";
            case 318:
                return "CONST_RESULT_CODE_LoadLavAudioDecoderFailed";
            case 319:
                return "CONST_RESULT_CODE_LoadVideoFfdshowFailed";
            case 320:
                return "CONST_RESULT_CODE_LoadTmiX264EncoderFailed";
            case 321:
                return "CONST_RESULT_CODE_LoadTmiH264EncoderFailed";
            case 322:
                return "CONST_RESULT_CODE_LoadIppH264EncoderFailed";
            case 323:
                return "CONST_RESULT_CODE_LoadUmcMpeg2EncoderFailed";
            case 324:
                return "CONST_RESULT_CODE_LoadTmiRtpWriterFailed";
            case 325:
                return "CONST_RESULT_CODE_LoadUmcTsWriterFailed";
            case 326:
                return "CONST_RESULT_CODE_LoadTmiPcmResamplerFailed"; 
            case 327:
                return "CONST_RESULT_CODE_LoadMyFreeCodecFilterFailed";
            case 328:
                return "CONST_RESULT_CODE_LoadSourceFilterFailed";
            case 1000:
                return "CONST_RESULT_CODE_Exception"; 
            default:
                return "unknown error";
            }
	}
    

	/**
	 * Assembles four bytes starting at offset, least significant first, shifting byte i left by
	 * 8*i. & 0xff stops sign extension of negative bytes. For example, 0x01 0x02 0x00 0x00 gives 1
	 * + (2 << 8) = 513. A fourth byte of 0x80 or more makes the result negative. Fewer than four
	 * bytes after offset throws ArrayIndexOutOfBoundsException.
	 */
	public static int readIntLittleEndian(byte[] data, int offset) {
		int ret = 0;
		for (int i = 0; i < 4; i++) {
			ret += (data[i + offset] & 0xff) << (i << 3);
		}
		return ret;
	}
	
	/**
	 * String.format prints null as 'null', so ('a', null) gives 'a.null'.
	 */
	public static String joinTwo(String a, String b) {
		return String.format("%s.%s", a, b);
	}

	public static String joinThree(String a, String b, String c) {
		return String.format("%s.%s.%s", a, b, c);
	}

	/**
	 * For example, (1920, 1080, 24) gives '1920x1080_24'. The leading String makes the char
	 * separators append as characters rather than add as numbers.
	 */
	public static String resolutionKey(int w, int h, int d) {
		return Integer.toString(w) + 'x' + Integer.toString(h) + '_' + Integer.toString(d);
	}

	// prints the message with the calling method, file and line
	public static void logWithCaller(String msg) {
		// Stack element 0 is this method, so element 1 is its caller. The file name can be null,
		// and the line negative, when the class lacks debug information. Output looks like
		// '[yyyy-MM-dd HH:mm:ss.SSS] [method] msg - File.java:42'.
		Throwable t = new Throwable();
		StackTraceElement[] elements = t.getStackTrace();

		String fName = elements[1].getMethodName();
		int lineNum = elements[1].getLineNumber();
		String fileName = elements[1].getFileName();

		SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]");
		StringBuffer sb = new StringBuffer(sdf.format(new Date()));
		sb.append(" [");
		sb.append(fName);
		sb.append("] ");
		sb.append(msg);
		sb.append(" - ");
		sb.append(fileName);
		sb.append(":");
		sb.append(lineNum);

		System.out.println(sb.toString());
	}

	
	// zero-pads the index to eight digits and adds the ".ts" extension
	public static String tsFileName(int idx) {
		// Zeros are chosen by digit count so that indexes from 0 to 99999999 give eight digits.
		// For example, 42 gives '00000042.ts' and 1234567 gives '01234567.ts'. Larger indexes get
		// no padding. A negative index passes the first test and gets seven zeros, so -5 gives
		// '0000000-5.ts'.
		StringBuffer sb = new StringBuffer();
		if (idx < 10) {sb.append("0000000");}
		else if (idx < 100) {sb.append("000000");}
		else if (idx < 1000) {sb.append("00000");}
		else if (idx < 10000) {sb.append("0000");}
		else if (idx < 100000) {sb.append("000");}
		else if (idx < 1000000) {sb.append("00");}
		else if (idx < 10000000) {sb.append("0");}
		sb.append(idx);
		sb.append(".ts");
		
		return sb.toString();
	}
	
    
	/**
	 * Picks the normal or high-DPI icon with 190 DPI as the threshold, and places the localised
	 * 'Notification' word after or before msg according to AppConfig's word order. It then sets a
	 * font by UI language. The label is made non-focusable so it does not take keyboard focus.
	 */
	public static JLabel createNotificationLabel(String msg) {
		ImageIcon icon;
		
		if (TrayApp.getDpi() < 190) {
			icon = new ImageIcon(TrayApp.class.getResource("icon-PCclinet.png"));
		} else {
			icon = new ImageIcon(TrayApp.class.getResource("icon-PCclinet2.png"));
			
		}
						 
		String msgFinal;
			 
		if (AppConfig.isReversedWordOrder()) {
			msgFinal = Messages.get("Notification") + " " + msg + " "; 
		} else {
			msgFinal = " " + msg + " " + Messages.get("Notification");
		}
				 
		JLabel label = new JLabel(msgFinal, icon, SwingConstants.LEADING);
		
		String sLang = LocaleManager.getLocale().getLanguage();
		// Korean is compared exactly and English case-insensitively, and every other language gets
		// the default font. Each branch takes the large variant at 190 DPI or more.
		if (sLang.equals(Locale.KOREAN.getLanguage())) {
			if (TrayApp.getDpi() < 190) {
				label.setFont(AppConfig.KOREAN_FONT);
			} else {
				label.setFont(AppConfig.KOREAN_FONT_LARGE);
			}
		} else if (sLang.equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
			if (TrayApp.getDpi() < 190) {
				label.setFont(AppConfig.ENGLISH_FONT);
			} else {
				label.setFont(AppConfig.ENGLISH_FONT_LARGE);
			}
		} else {
			if (TrayApp.getDpi() < 190) {
				label.setFont(AppConfig.DEFAULT_FONT);
			} else {
				label.setFont(AppConfig.DEFAULT_FONT_LARGE);
			}
		}
		
		label.setFocusable(false);
		
		return label;
	}
	
    
	/**
	 * Uses the same language and DPI font selection as createNotificationLabel, but adds no icon
	 * or extra text.
	 */
	public static JLabel createLabel(String msg) {
		JLabel label = new JLabel(msg);

		String sLang = LocaleManager.getLocale().getLanguage();
		if (sLang.equals(Locale.KOREAN.getLanguage())) {
			if (TrayApp.getDpi() < 190) {
				label.setFont(AppConfig.KOREAN_FONT);
			} else {
				label.setFont(AppConfig.KOREAN_FONT_LARGE);
			}
		} else if (sLang.equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
			if (TrayApp.getDpi() < 190) {
				label.setFont(AppConfig.ENGLISH_FONT);
			} else {
				label.setFont(AppConfig.ENGLISH_FONT_LARGE);
			}
			
		} else {
			if (TrayApp.getDpi() < 190) {
				label.setFont(AppConfig.DEFAULT_FONT);
			} else {
				label.setFont(AppConfig.DEFAULT_FONT_LARGE);
			}
		}
		
		label.setFocusable(false);
		
		return label;
	}
	
	public static JLabel createTitledLabel(String sTitle, String sMsg) {
		JLabel label = new JLabel();
		
		// The reversed word order puts the message before the title, with a single space between
		// them in both orders.
		if (AppConfig.isReversedWordOrder()) {
			label.setText(sMsg + " " + sTitle);
		} else {
			label.setText(sTitle + " " + sMsg);
		}
		
		String sLang = LocaleManager.getLocale().getLanguage();
		if (sLang.equals(Locale.KOREAN.getLanguage())) {
			if (TrayApp.getDpi() < 190) {
				label.setFont(AppConfig.KOREAN_FONT);
			} else {
				label.setFont(AppConfig.KOREAN_FONT_LARGE);
			}
		} else if (sLang.equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
			if (TrayApp.getDpi() < 190) {
				label.setFont(AppConfig.ENGLISH_FONT);
			} else {
				label.setFont(AppConfig.ENGLISH_FONT_LARGE);
			}
		} else {
			if (TrayApp.getDpi() < 190) {
				label.setFont(AppConfig.DEFAULT_FONT);
			} else {
				label.setFont(AppConfig.DEFAULT_FONT_LARGE);
			}
		}
		
		label.setFocusable(false);
		
		return label;
	}
	
	
	/**
	 * Chooses the divider image by the same 190 DPI threshold and centres it, with no text.
	 */
	public static JLabel createDivider() {
		
		ImageIcon icon;
		
		if (TrayApp.getDpi() < 190) {
			icon = new ImageIcon(TrayApp.class.getResource("install_divide.png"));
		} else {
			icon = new ImageIcon(TrayApp.class.getResource("install_divide2.png"));
		}
		
		JLabel label = new JLabel(icon, SwingConstants.CENTER);
		label.setFocusable(false);
		
		return label;
	}
	
	// throws a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable propagates unchanged,
		// even a checked one the caller does not declare. The RuntimeException return type exists
		// only so callers can write 'throw rethrow(e)' and the compiler sees that path end.
		throw (T) thrown;
	}
	
}
