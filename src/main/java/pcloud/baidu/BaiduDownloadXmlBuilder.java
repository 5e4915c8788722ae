/*
 * Builds the XML reply that tells the transfer side how to fetch one stored file. The reply's
 * DownloadFile element holds a GET method, the service host and a full download URI, plus a
 * ResultFlag that expects HTTP 200 with a JSON body. The remote path comes from the media record
 * found by the request's user name, label and file name. Any parser or transformer error is
 * logged, and an empty string is returned.
 */
package pcloud.baidu;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.upnp.UrlEncoder;
import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;
import pcloud.sync.AuthToken;
import pcloud.transfer.TransferRequest;

public class BaiduDownloadXmlBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaiduDownloadXmlBuilder.class);

    /**
     * Static helper only; the private constructor prevents instances.
     */
    private BaiduDownloadXmlBuilder() {
    }

    public static String buildDownloadXml(TransferRequest req, AuthToken tokenInfo) {
        String xml = "";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("Response");
            doc.appendChild(rootElement);

            Element downloadFile = doc.createElement("DownloadFile");
            Element downloadLocation = doc.createElement("DownloadLocation");
            Element method = doc.createElement("Method");
            method.appendChild(doc.createTextNode("GET"));
            downloadLocation.appendChild(method);

            Element hostAddr = doc.createElement("HostAddr");
            hostAddr.appendChild(doc.createTextNode("https://pcs.baidu.com"));
            downloadLocation.appendChild(hostAddr);

            Element uri = doc.createElement("URI");
            // The path lookup runs before the token check, so it happens even when no URI will be
            // written.
            String dstresource = resolveFilePath(req);

            String reqDownload;

            LOGGER.info("getDownLoadUrl ..... ");
            // With no token the URI element is still written, only empty, so the surrounding
            // structure is unchanged.
            if (tokenInfo == null) {
                LOGGER.info("tokenInfo is null");
                reqDownload = "";
            } else {
                // The token, method and path are each encoded on their own before being joined
                // into the query string.
                reqDownload = "https://pcs.baidu.com/rest/2.0/pcs/file?access_token="
                        + UrlEncoder.encode(tokenInfo.getAccessToken()) + "&method="
                        + UrlEncoder.encode("download") + "&path=" + UrlEncoder.encode(dstresource);

                LOGGER.info("reqDownload path : " + dstresource);
            }

            uri.appendChild(doc.createTextNode(reqDownload));
            downloadLocation.appendChild(uri);
            downloadFile.appendChild(downloadLocation);

            Element resultFlag = doc.createElement("ResultFlag");
            Element httpStatus = doc.createElement("HttpStatus");
            httpStatus.appendChild(doc.createTextNode("200"));
            resultFlag.appendChild(httpStatus);

            Element type = doc.createElement("Type");
            type.appendChild(doc.createTextNode("JSON"));
            resultFlag.appendChild(type);
            downloadFile.appendChild(resultFlag);
            rootElement.appendChild(downloadFile);

            TransformerFactory transfac = TransformerFactory.newInstance();
            StringWriter sw = new StringWriter();

            // Output is indented and declared as UTF-8; the XML declaration stays in because
            // OMIT_XML_DECLARATION isn't set.
            Properties props = new Properties();
            props.setProperty(OutputKeys.INDENT, "yes");
            props.setProperty(OutputKeys.ENCODING, "UTF-8");

            Transformer transformer = transfac.newTransformer();
            transformer.setOutputProperties(props);

            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);

            // Assigned only after a complete transform, so any caught error leaves the empty
            // string to be returned.
            xml = sw.getBuffer().toString();

            LOGGER.info("Baidu Download XML built for path : " + dstresource);

        } catch (ParserConfigurationException pce) {
            LOGGER.error(pce.getMessage());
        } catch (TransformerConfigurationException tce) {
            LOGGER.error(tce.getMessage());
        } catch (TransformerException tfe) {
            LOGGER.error(tfe.getMessage());
        }
        return xml;
    }

    /**
     * Looks up the media record using the user name as group, the label as peer and the file name
     * as id. Any exception is printed and yields an empty path, including a null record, which
     * makes getString throw.
     */
    private static String resolveFilePath(TransferRequest req) {
        String id = req.getFileName();
        String path = "";

        try {
            TypedMap foundMedia = MediaDao.getInstance(req.getUserName())
                    .getAvailableMedia(req.getLabel(), id);
            path = foundMedia.getString("FilePath");
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER.info("dstresource : " + path);

        return path;
    }
}
