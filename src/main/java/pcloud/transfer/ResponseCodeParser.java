/*
 * Decides from a transfer response body, in JSON or XML, whether it signals success, and otherwise
 * pulls out an error value. The TransferRequest supplies the rules. getMimeType holds a
 * colon-separated path to the success value and getEtag the value that means success. getRange
 * holds the path to the error value, and for XML, getCharset and getReferrer can name an attribute
 * to read instead of element text. A matched success yields "OK"; otherwise the value found is
 * passed through request.getHeader and that result is returned, while any exception is logged and
 * becomes null.
 */
package pcloud.transfer;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class ResponseCodeParser
	{
	private static Logger logger;

	static 
		{
		ResponseCodeParser.logger = LoggerFactory.getLogger(ResponseParser.class);
		}

	public ResponseCodeParser()
		{
		}

	public static String checkJsonResponse(final String responseMessage, final TransferRequest request)
		{
		String errorCode = null;
		String response = null;
		try 
			{
			JSONObject jSonObject = new JSONObject(responseMessage);
			String contentType = request.getMimeType();
			// An empty path gives an empty array, which extractJsonValue answers with "OK", so an
			// empty mime-type path succeeds exactly when getEtag is "OK".
			String key[] = (contentType.isEmpty() ? new String[0] : contentType.split(":"));
			final String expectedMarkers = request.getEtag();

			// Example: path "result:code" with etag "0" succeeds on {"result":{"code":0}}, because
			// the number is read back as the string "0".
			if((response = extractJsonValue(jSonObject, key)) != null && response.equals(expectedMarkers))
				return "OK";
			else
				{
				contentType = request.getRange();
				String errVal[] = (contentType.isEmpty() ? new String[0] : contentType.split(":"));
				errorCode = extractJsonValue(jSonObject, errVal);
				// The raw error value, which is null when the path is missing, is not returned
				// itself; only what getHeader gives for it is.
				errorCode = request.getHeader(errorCode);
				logger.info( new StringBuilder("ERROR_CODE:").append(errorCode).toString() );
				}
			} 
		catch (Exception e) 
			{
			logger.error(e.getMessage(), e);
			return null;
			}
		return errorCode;
		}

	// Follows the key path through nested objects and returns the string at its end.
	private static String extractJsonValue(final JSONObject json, final String key[])
		{
		try
			{
			// Stays "OK" only when the path is empty.
			String rtnval = "OK";
			JSONObject temp = json;
			// Every segment but the last must name a nested object, or getJSONObject throws and
			// the catch returns null; the last may hold any type and is stringified.
			for(int i = 0; i < key.length; i++)
				{
				if(i == key.length - 1)
					{
					rtnval = String.valueOf(temp.get(key[i]));
					break;
					}
				else
					temp = temp.getJSONObject(key[i]);
				}
			return rtnval;
			}
		catch(Exception e)
			{
			logger.error(e.getMessage(), e);
			return null;
			}
		}

	public static String checkXmlResponse(final String message, final TransferRequest request)
		{
		String errorCode = null;
		String key[] = null, errVal[] = null, expectedMarkers = null;
		try
			{
			if(message == null || message.isEmpty())
				{
				logger.error("Response message is null");
				return null;
				}
			String contentType = request.getMimeType();
			// Unlike the JSON check there is no empty guard: an empty mime type splits into one
			// empty segment, which matches no element name.
			key = contentType.split(":");
			
			// Reused to hold the attribute name for the success value; null or empty means element
			// text is read.
			contentType = request.getCharset();
			
			expectedMarkers = request.getEtag();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Response XML must not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(message)));
			doc.getDocumentElement().normalize();
			
			NodeList nodeList = null;
			String succCode = null;
			// Searching starts at the document's own children, so the first segment must name the
			// root element: path "resp:code" matches <resp><code>0</code></resp>.
			if((succCode = findXmlValue((nodeList = doc.getChildNodes()), key, 0, contentType)) != null && succCode.equals(expectedMarkers))
				{
				logger.info( new StringBuilder("SUCC_CODE:").append(expectedMarkers).append("/").append(succCode).toString() );
				return "OK";
				}
			else
				{
				logger.info("succCode==null || !succCode.equals(reSucc)");
				
				errVal = request.getRange().split(":");
				// The error path is searched over the same top-level nodes, reading the attribute
				// named by getReferrer if one is given.
				String code = findXmlValue(nodeList, errVal, 0, request.getReferrer());
				errorCode = request.getHeader(code);
				logger.info( new StringBuilder("ERROR_CODE:").append(errorCode).toString() );
				return errorCode;
				}
			} 
		catch (Exception e) 
			{
			logger.error(e.getMessage(), e);
			return null;
			}
		}
	/**
	 * Does no success comparison: a non-empty value at the path is always run through getHeader,
	 * and a missing or empty value returns null.
	 */
	public static String parseXmlResponseCode(final String message, final TransferRequest request)
		{
		String errorCode = null;
		String key[] = null;
		try
			{
			if(message == null || message.isEmpty())
				{
				logger.error("Response message is null");
				return null;
				}
			String contentType = request.getMimeType();
			key = contentType.split(":");
			
			contentType = request.getCharset();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Response XML must not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(message)));
			doc.getDocumentElement().normalize();
			
			NodeList nodeList = null;
			String code = null;
			// Searching starts below the root element, so here the path leaves out the root name:
			// "code" matches <resp><code>5</code></resp>.
			if((code = findXmlValue((nodeList = doc.getDocumentElement().getChildNodes()), key, 0, contentType)) == null || code.isEmpty())
				{
				logger.info("code==null|| code.isEmpty()");
				return null;
				}
			logger.info( new StringBuilder("CODE:").append(code).toString() );
			errorCode = request.getHeader(code);
			logger.info( new StringBuilder("ERROR_CODE:").append(errorCode).toString() );

			} 
		catch (Exception e) 
			{
			logger.error(e.getMessage(), e);
			return null;
			}
		return errorCode;
		}

	// Walks the element path in key; at its end returns the text, or the named attribute when errVal is given.
	private static String findXmlValue(final NodeList nodeList, final String key[], int depth, final String errVal)
		{
		try
			{
			Node n = null;
			NodeList nList;
			Node node;
			for(int i = 0; i < nodeList.getLength(); i++)
				{
				node = (Node)nodeList.item(i);
				// Type 1 is an element node; only the first element matching the current segment
				// is followed, and a miss at any depth returns null.
				if(node.getNodeType() == 1 && (n = node).getNodeName().equals(key[depth]))
					{
					if(depth == key.length - 1)
						return ((errVal == null || errVal.isEmpty()) ? n.getTextContent() : ((Element)n).getAttribute(errVal));
					else if(depth < key.length - 1)
						return findXmlValue((nList = n.getChildNodes()), key, ++depth, errVal);
					else
						break;
					}
				}
			} 
		catch (Exception e) 
			{
			logger.error(e.getMessage(), e);
			}
		return null;
		}

	}
