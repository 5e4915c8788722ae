/*
 * Builds request XML strings for a transfer service and reads one value out of a response.
 * buildRequest chooses the element layout from the request's action: "Upload" produces UserID,
 * File and Folder sections, and any other action produces UserID, File/ID and an optional
 * Resolution. The DOM tree is then serialized with an indenting Transformer, logged at debug level
 * and returned. sanitizeXml filters two of the upload text values before they enter the tree.
 * extractSpName stands apart and reads the first SPName element of an already-received response.
 */
package pcloud.transfer;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestXmlBuilder
{
	private static Logger log = LoggerFactory.getLogger(RequestXmlBuilder.class);

	/**
     * SP의 response XML 파일에서 SP Name을 추출
     * @param responseXml SP의 응답 XML string.
     * @return SP의 이름. 없으면 null.
     */
	public static String extractSpName(String responseXml) {
		Document doc = pcloud.ndrive.request.XPathUtil.parseDocument(responseXml);
		doc.getDocumentElement().normalize();
		NodeList nl = doc.getDocumentElement().getElementsByTagName("SPName");
		// getElementsByTagName searches every descendant of the root, not only direct children,
		// and only the first match in document order is used.
		Node nd = nl.item(0);
		if(nd == null) {				// 없으면 null.
			return null;
		}
		// Takes the first child's value; for a text child this is the name, while a first child
		// that is itself an element yields null from getNodeValue.
		nd = nd.getChildNodes().item(0);
		return nd.getNodeValue();
	}

	/**
	 * Checked exceptions from parser and transformer setup or from transform() escape undeclared,
	 * so callers get them unchecked.
	 */
	@SneakyThrows
	public static String buildRequest(TransferRequest request) {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// root elements
		Document doc = docBuilder.newDocument();
		// The comparison is exact and case-sensitive, so "upload" or any other value takes the
		// non-upload layout below.
		if(request.getAction().equals("Upload"))
		{
			Element rootElement = doc.createElement("Request");
			doc.appendChild(rootElement);


			Element userid0 = doc.createElement("UserID");
			rootElement.appendChild(userid0);
			userid0.appendChild(doc.createTextNode(request.getUserId()));

			Element file = doc.createElement("File");
			rootElement.appendChild(file);

			Element name_element = doc.createElement("Name");
			file.appendChild(name_element);
			// The cookie value becomes File/Name after filtering, so a null or empty cookie yields
			// an empty Name element.
			name_element.appendChild(doc.createTextNode(sanitizeXml(request.getCookie())));

			Element size_element = doc.createElement("Size");
			file.appendChild(size_element);
			// Size is the decimal form of expiresAt, e.g. 1048576 becomes the text "1048576".
			size_element.appendChild(doc.createTextNode(Long.toString(request.getExpiresAt())));

			if(request.getParentId()!=null)
			{
				Element dk = doc.createElement("Visible");
				file.appendChild(dk);

				Node data = null;
				// Only the exact value "PUBLIC" gives Visible=true; any other non-null parentId
				// gives false.
				if(request.getParentId().equals("PUBLIC"))
				{
					data = doc.createTextNode("true");
				}
				else
					data = doc.createTextNode("false");
				dk.appendChild(data);
			}

			if(request.getDeviceId()!=null)
			{
				Element message = doc.createElement("Message");
				file.appendChild(message);
				message.appendChild(doc.createTextNode(request.getDeviceId()));
			}


			// Folder is always appended, even when neither Name nor ID follows; it always receives
			// a Type child.
			Element folder = doc.createElement("Folder");
			rootElement.appendChild(folder);
			if(request.getFolderId()!=null)
			{
				Element folder_element = doc.createElement("Name");
				folder.appendChild(folder_element);
				folder_element.appendChild(doc.createTextNode(sanitizeXml(request.getFolderId())));
			}

			if(request.getFileId()!=null)
			{
				Element folder_id = doc.createElement("ID");
				folder.appendChild(folder_id);
				folder_id.appendChild(doc.createTextNode(request.getFileId()));
			}

			Element type = doc.createElement("Type");
			folder.appendChild(type);


			// "file" in any case maps to "files"; other keys are lowercased, e.g. "Image" becomes
			// "image".
			if(request.getUploadKey().equalsIgnoreCase("file"))
			type.appendChild(doc.createTextNode("files"));
			else
			type.appendChild(doc.createTextNode(request.getUploadKey().toLowerCase()));



		}
		else
		{
			Element rootElement = doc.createElement("Request");
			doc.appendChild(rootElement);

			Element userid0 = doc.createElement("UserID");
			rootElement.appendChild(userid0);
			userid0.appendChild(doc.createTextNode(request.getUserId()));

			Element file = doc.createElement("File");
			rootElement.appendChild(file);



			Element id_element = doc.createElement("ID");
			file.appendChild(id_element);
			id_element.appendChild(doc.createTextNode(request.getFileName()));


			// Resolution is attached to the root, not to File, and only when both width and height
			// are set.
			if(request.getWidth()!=null && request.getHeight()!=null)
			{
				Element id_element2 = doc.createElement("Resolution");
				rootElement.appendChild(id_element2);

				Element w_element = doc.createElement("W");
				id_element2.appendChild(w_element);
				w_element.appendChild(doc.createTextNode(request.getWidth()));
				Element h_element = doc.createElement("H");
				id_element2.appendChild(h_element);
				h_element.appendChild(doc.createTextNode(request.getHeight()));



			}


		}


		TransformerFactory transfac = TransformerFactory.newInstance();
		StringWriter sw =  new StringWriter();

		Properties outFormat = new Properties();


		outFormat.setProperty(OutputKeys.INDENT,"yes");
		// The encoding setting controls the XML declaration written into the output; the
		// StringWriter itself holds characters, not bytes.
		outFormat.setProperty(OutputKeys.ENCODING,"UTF-8");

		Transformer trans = transfac.newTransformer();
		trans.setOutputProperties(outFormat);

		DOMSource domSource = new DOMSource(doc);
		StreamResult sr = new StreamResult(sw);
		trans.transform(domSource, sr);

        StringBuffer sb = sw.getBuffer();
        String buffer = sb.toString();
        log.debug(buffer);
        return buffer;
    }

    /**
     * Keeps only characters in the XML 1.0 Char ranges. Because a Java char is 16-bit,
     * supplementary characters arrive as surrogate halves, which fall outside the kept ranges and
     * are removed.
     */
    private static String sanitizeXml(String src)
    {
    	StringBuffer sb = new StringBuffer();
    	// Null and empty input both give the empty string.
    	if (src==null || "".equals(src))
    	{
    		return "";
    	}

    	char ch;

    	for (int i=0; i<src.length(); i++)
    	{
    		ch = src.charAt(i);
    		if ( (ch == 0x9) ||
    		     (ch == 0xA) ||
    		     (ch == 0xD) ||
    		     ((ch >= 0x20) && (ch <= 0xD7FF)) ||
    		     ((ch >= 0xE000) && (ch <= 0xFFFD)) ||
    		     ((ch >= 0x10000) && (ch <= 0x10FFFF)) )
    		{
    			sb.append(ch);
    		}
    	}
    	return sb.toString();
    }
}
