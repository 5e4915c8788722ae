/*
 * Builds the XML reply that tells the transfer side where to POST a new file. The target is the
 * app root plus the category folder for the file's media type, plus a folder named after the
 * performer for audio, with the request's cookie as the file name. The target folder is created
 * remotely before the URL is formed. The reply also carries the element from
 * HttpFileClient.toXmlElement and a ResultFlag expecting HTTP 200 with type NONE. It returns null
 * when no upload URL can be formed and an empty string when building fails.
 */
package pcloud.baidu;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.upnp.UrlEncoder;
import pcloud.sync2.SharePlayLibraryManager;
import pcloud.media.DidlItem;
import pcloud.media.MediaType;
import pcloud.sync.AuthToken;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync.HttpFileClient;
import pcloud.transfer.TransferRequest;

public class BaiduUploadXmlBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaiduUploadXmlBuilder.class);

    private BaiduUploadXmlBuilder() {
    }

    private static String getUploadUrl(AuthToken tokenInfo, TransferRequest req) {

        /* Get UploadURI */
        String reqUpload = null;

        // The request name is treated as a local file path, and the media type is resolved from
        // that file.
        File srcFile = new File(req.getName());

        String folderName = "";

        try {
            // The library item is always fetched with MediaType.Audio; it supplies the performer
            // name for audio uploads.
            DidlItem didlItem = (DidlItem) SharePlayLibraryManager.getInstance(req.getUserName())
                    .getItemByType(MediaType.Audio, req.getLabel(), req.getAuthToken());

            String mediaType = link.util.media.MediaTypeResolver.getMediaType(srcFile);
            // Either value missing makes the URL null, and buildUploadXml then returns null.
            if (mediaType == null || didlItem == null) {
                return null;
            }

            folderName = CloudStorageSyncManager.getInstance().toCategoryName(mediaType);

            // music is stored in a sub folder per artist
            if ("Audio".equals(mediaType)) {
                String artist = CloudStorageSyncManager.getInstance().sanitizeFolderName(
                        "baidu", didlItem.getPerformer());
                folderName = folderName + "/" + artist;
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        String uploadFolderPath = "/apps/Media Hub/" + folderName;

        // Runs on every upload and its outcome isn't read; ondup=overwrite in the URL replaces any
        // existing file with the same name.
        BoxClient.getInstance().createDirectory(tokenInfo, uploadFolderPath);

        // The request cookie becomes the remote file name.
        String uploadFilePath = uploadFolderPath + "/" + req.getCookie();

        LOGGER.info("baidu uploadFilePath : " + uploadFilePath);

        LOGGER.info("getUploadUrl ..... ");

        reqUpload = "https://pcs.baidu.com/rest/2.0/pcs/file?access_token="
                + UrlEncoder.encode(tokenInfo.getAccessToken()) + "&method="
                + UrlEncoder.encode("upload") + "&ondup=" + UrlEncoder.encode("overwrite")
                + "&path=" + UrlEncoder.encode(uploadFilePath);

        LOGGER.info("getUploadUrl : path=" + uploadFilePath);

        return reqUpload;
    }

    public static String buildUploadXml(TransferRequest req, AuthToken tokenInfo) {
        String xml = "";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("Response");
            doc.appendChild(rootElement);

            Element uploadFile = doc.createElement("UploadFile");

            // Marks the upload as a single non-resumable POST.
            Attr attr = doc.createAttribute("isResumable");
            attr.setValue("false");
            uploadFile.setAttributeNode(attr);

            Element uploadLocation = doc.createElement("UploadLocation");

            // The URL is formed before any location element is added, so a null result returns
            // null at once.
            String uploadURI = getUploadUrl(tokenInfo, req);
            if (uploadURI == null) {
                return null;
            }

            Element method = doc.createElement("Method");
            method.appendChild(doc.createTextNode("POST"));
            uploadLocation.appendChild(method);

            Element hostAddr = doc.createElement("HostAddr");
            hostAddr.appendChild(doc.createTextNode("https://pcs.baidu.com"));
            uploadLocation.appendChild(hostAddr);

            Element uri = doc.createElement("URI");
            uri.appendChild(doc.createTextNode(uploadURI));
            uploadLocation.appendChild(uri);
            uploadFile.appendChild(uploadLocation);

            uploadFile.appendChild(HttpFileClient.toXmlElement(req, doc));

            Element resultFlag = doc.createElement("ResultFlag");
            Element httpStatus = doc.createElement("HttpStatus");
            httpStatus.appendChild(doc.createTextNode("200"));
            resultFlag.appendChild(httpStatus);
            Element type = doc.createElement("Type");
            type.appendChild(doc.createTextNode("NONE"));
            resultFlag.appendChild(type);
            uploadFile.appendChild(resultFlag);

            rootElement.appendChild(uploadFile);

            xml = HttpFileClient.documentToString(doc);

            // The URI contains the access token, so the token value is masked before the XML is
            // logged.
            LOGGER.info("Upload XML:" + String.valueOf(xml).replaceAll("token=[^&<]*", "token=***"));

        } catch (ParserConfigurationException e) {
            LOGGER.error("getBaiduUploadXML : ParserConfigurationException Error."
                    + e.getMessage());
        } catch (Exception e) {
            LOGGER.error("getBaiduUploadXML : Exception Error." + e.getMessage());
        }

        return xml;
    }
}
