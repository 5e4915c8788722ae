/*
 * Builds the XML reply that tells a client how to download one file. It asks VdiskApi for the
 * file's metadata, using the request's file name, and takes the URI from it. That URI is wrapped
 * with a fixed GET method, host, port 80 and an expected HTTP status of 200. The DOM is then
 * serialized through HttpFileClient.documentToString.
 */
package pcloud.vdisk.api;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pcloud.sync.AuthToken;
import pcloud.sync.FileItem2;
import pcloud.sync.HttpFileClient;
import pcloud.transfer.TransferRequest;

public class DownloadXml {

	private static final Logger log = LoggerFactory.getLogger(DownloadXml.class);

	private DownloadXml() {
	}

	/**
	 * 파일 정보에서 다운로드 URL을 가져와 다운로드용 XML을 구성한다. URL이 없으면 null을 반환한다.
	 */
	public static String buildDownloadXml(TransferRequest cloudfiles, AuthToken token) {
		// Starts empty, so any exception caught below yields an empty string. Callers must tell
		// that apart from the null returned when no URI is known.
		String xml = "";

		try {
			String S3Url = null;

			String label = cloudfiles.getFileName();

			// The file name is sent as the fid argument of the file-info request. A
			// GatewayException rethrown by that request lands in the generic catch below.
			FileItem2 fileInfo = VdiskApi.getInstance().getFileInfo(token, label);
			if (fileInfo == null) {
				S3Url = null;

			} else {
				log.info("fileInfo.getS3Url() :  " + fileInfo.getUri());
				S3Url = fileInfo.getUri();
			}
			String uri = S3Url;

			// Null when the lookup returned nothing or the metadata had no URI, and no document is
			// built in that case.
			if (uri == null) {
				return null;
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			Element Response = document.createElement("Response");
			document.appendChild(Response);

			Document doc = document;

			Element DownloadLocation = doc.createElement("DownloadLocation");

			Element Method = doc.createElement("Method");
			Method.appendChild(doc.createTextNode("GET"));
			DownloadLocation.appendChild(Method);

			Element HostAddr = doc.createElement("HostAddr");
			HostAddr.appendChild(doc.createTextNode("http://data.weipan.cn"));
			DownloadLocation.appendChild(HostAddr);

			Element Port = doc.createElement("Port");
			Port.appendChild(doc.createTextNode("80"));
			DownloadLocation.appendChild(Port);

			Element URI = doc.createElement("URI");
			URI.appendChild(doc.createTextNode(uri));
			DownloadLocation.appendChild(URI);

			// Resulting tree: Response > DownloadFile > DownloadLocation (Method, HostAddr, Port,
			// URI), followed by ResultFlag (HttpStatus).
			Element DownloadFile = document.createElement("DownloadFile");
			DownloadFile.appendChild(DownloadLocation);

			Element ResultFlag = document.createElement("ResultFlag");

			Element HttpStatus = document.createElement("HttpStatus");
			HttpStatus.appendChild(document.createTextNode("200"));

			ResultFlag.appendChild(HttpStatus);

			DownloadFile.appendChild(ResultFlag);

			Response.appendChild(DownloadFile);

			xml = HttpFileClient.documentToString(document);

			log.info("VDisk Download XML:" + xml);
		} catch (ParserConfigurationException e) {
			log.error("getVdiskDownloadXML: " + "ParserConfigurationException." + e.getMessage());
		} catch (Exception e) {
			log.error("getVdiskDownloadXML: " + "Exception." + e.getMessage());
		}
		return xml;
	}
}
