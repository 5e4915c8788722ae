/*
 * Builds the XML job description that tells an uploader where and how to send one file to the
 * cloud disk, and how to read the JSON reply. makeUploadUrl2 works out the target folder from the
 * file's media type and the item's performer, creates that folder through VdiskApi, looks up its
 * id and puts the access token, encoded file name and folder id into the upload URL.
 * buildUploadXml wraps that URL in an UploadLocation block, adds the element from
 * HttpFileClient.toXmlElement and a ResultFlag block, then serializes the DOM. If the URL cannot
 * be built, no XML is produced.
 */
package pcloud.vdisk.api;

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
import link.util.media.MediaTypeResolver;
import pcloud.media.DidlItem;
import pcloud.media.MediaType;
import pcloud.sync.AuthToken;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync.HttpFileClient;
import pcloud.transfer.TransferRequest;
import pcloud.sync2.SharePlayLibraryManager;

public class UploadXml {

	private static final Logger log = LoggerFactory.getLogger(UploadXml.class);

	/**
	 * Private constructor: the class only offers static methods.
	 */
	private UploadXml() {
	}

	/**
	 * Returns the upload URL, or null if any step fails. Any exception is caught below, including
	 * an unchecked GatewayException from VdiskApi, and turned into a logged null.
	 */
	private static String makeUploadUrl2(AuthToken tokeninfo, TransferRequest label) {
		File item = new File(label.getName());
		String targetPath;
		try {

			// The item is looked up as Audio for every file. A missing item aborts the upload even
			// for other media types, because its performer is needed to name the folder.
			DidlItem info = (DidlItem) SharePlayLibraryManager.getInstance(label.getUserName()).getItemByType(MediaType.Audio, label.getLabel(),
					label.getAuthToken());

			if (info == null) {
				throw new Exception("## makeUploadUrl() : item is Null!!!");

			}

			targetPath = "/Media Hub";

			// The media type comes from the file named by label.getName(). A null type aborts,
			// since the category and folder rules depend on it.
			String mediaType = MediaTypeResolver.getMediaType(item);

			if (mediaType == null) {
				throw new Exception("## makeUploadUrl() : mediaType is Null!!!");
			}

			String newCategory = CloudStorageSyncManager.getInstance().toCategoryName(mediaType);
			// For Audio, if toCategoryName gives C and the sanitized performer is P, newCategory
			// becomes C/P, the parent lookup uses "/Media Hub/Music", and folder P is created
			// there. For other types, folder C is created under "/Media Hub".
			String folderName = CloudStorageSyncManager.getInstance().sanitizeFolderName("vdisk", info.getPerformer());

			if (mediaType.equals("Audio")) {

				newCategory = newCategory + "/" + folderName;

				targetPath = targetPath + "/Music";

			}

			// A null id for the parent path leads to creating the folder with an empty parent id.
			String parentFolderId = VdiskApi.getInstance().getDirectoryId(tokeninfo, targetPath);

			if (mediaType.equals("Audio")) {

				if (parentFolderId != null) {

					// The boolean returned by createFolder is not checked. The folder id lookup
					// below is what decides where the file goes.
					VdiskApi.getInstance().createFolder(tokeninfo, folderName, parentFolderId);

				} else {

					VdiskApi.getInstance().createFolder(tokeninfo, folderName, "");

				}
			} else {
				if (parentFolderId != null) {
					VdiskApi.getInstance().createFolder(tokeninfo, newCategory, parentFolderId);
				} else {
					VdiskApi.getInstance().createFolder(tokeninfo, newCategory, "");
				}

			}

			// Built from newCategory, so for Audio this path is "/Media Hub/C/P" while the folder
			// was created under "/Media Hub/Music". Both paths meet only when C is "Music".
			String tagetPath = "/Media Hub/" + newCategory;

			log.info("tagetPath : " + tagetPath);

			// The folder id may be null here. It is then appended as the text "null", because only
			// the file name is URL-encoded.
			String folderId = VdiskApi.getInstance().getDirectoryId(tokeninfo, tagetPath);

			log.info("folderId : " + folderId);

			// file_name comes from label.getCookie(), not from the local file name.
			String url = "https://direct-upload-vdisk.sina.com.cn/1/file/put?token=" + tokeninfo.getAccessToken() + "&file_name="
					+ UrlEncoder.encode(label.getCookie()) + "&folder_id=" + folderId;

			// The regex masks everything from "token=" up to the next '&', so the access token
			// never reaches the log.
			log.info("url : " + url.replaceAll("token=[^&]*", "token=***"));
			return url;

		} catch (Exception e) {
			log.error("makeUploadUrl : " + e.getMessage());
			return null;
		}

	}

	/**
	 * 업로드 URL과 결과 판정 정보를 담은 업로드용 XML을 구성한다. URL을 만들지 못하면 null을 반환한다.
	 */
	public static String buildUploadXml(TransferRequest cloudfiles, AuthToken token) {
		// Stays empty if DOM building or serialization throws, so callers get "" on that failure
		// and null when no URL could be built.
		String xml = "";

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();

			Element Response = document.createElement("Response");
			document.appendChild(Response);

			Element UploadFile = document.createElement("UploadFile");
			// Each attribute is a new Attr from createAttribute. DOM rejects attaching one Attr
			// node to a second element, which is why the variable is reassigned rather than
			// reused.
			Attr attr = document.createAttribute("isResumable");
			attr.setValue("false");
			UploadFile.setAttributeNode(attr);

			// The URL is built only after the root and UploadFile exist. An early return drops the
			// unattached document.
			String uploadUri = makeUploadUrl2(token, cloudfiles);

			if (uploadUri == null) {
				return null;
			}

			// doc is the same Document as document. Nodes from both can be mixed freely, because
			// DOM requires every appended node to belong to the same owner document.
			Document doc = document;

			Element UploadLocation = document.createElement("UploadLocation");

			Element Method = doc.createElement("Method");
			Method.appendChild(doc.createTextNode("PUT"));
			UploadLocation.appendChild(Method);

			Element HostAddr = doc.createElement("HostAddr");
			HostAddr.appendChild(doc.createTextNode("http://direct-upload-vdisk.sina.com.cn"));
			UploadLocation.appendChild(HostAddr);

			Element Port = doc.createElement("Port");
			Port.appendChild(doc.createTextNode("80"));
			UploadLocation.appendChild(Port);

			Element URI = doc.createElement("URI");
			URI.appendChild(doc.createTextNode(uploadUri));
			UploadLocation.appendChild(URI);

			UploadFile.appendChild(UploadLocation);

			// The file's own description goes after UploadLocation and before ResultFlag. Children
			// serialize in the order they are appended.
			UploadFile.appendChild(HttpFileClient.toXmlElement(cloudfiles, document));

			// ResultFlag
			Element ResultFlag = document.createElement("ResultFlag");

			// Success means HTTP 200 with a JSON body whose err_code field reads "0".
			Element HttpStatus = document.createElement("HttpStatus");
			HttpStatus.appendChild(document.createTextNode("200"));
			ResultFlag.appendChild(HttpStatus);

			Element Type = document.createElement("Type");
			Type.appendChild(document.createTextNode("JSON"));
			ResultFlag.appendChild(Type);

			Element Tag = document.createElement("Tag");
			Tag.appendChild(document.createTextNode("err_code"));
			ResultFlag.appendChild(Tag);

			Element Succ = document.createElement("Succ");
			Succ.appendChild(document.createTextNode("0"));
			ResultFlag.appendChild(Succ);

			// Fail maps err_code text values to Code attributes. Several values can share a Code,
			// for example 1, 4, 105 and 106 all map to the same Code, so an edit should add or
			// change an Error without merging them.
			Element Fail = document.createElement("Fail");

			Element Tag2 = document.createElement("Tag");

			Tag2.appendChild(document.createTextNode("err_code"));
			Fail.appendChild(Tag2);

			Element Error = document.createElement("Error");
			// A fresh Attr per Error element, for the same reason as the isResumable attribute.
			attr = document.createAttribute("Code");
			attr.setValue("925003");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("1"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925002");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("3"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925003");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("4"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925413");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("7"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925000");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("6"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925503");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("5"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925413");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("101"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925414");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("102"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925000");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("103"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925000");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("104"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925003");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("105"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925003");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("106"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925413");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("601"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925000");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("602"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925000");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("701"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925401");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("702"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925000");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("721"));
			Fail.appendChild(Error);

			Error = document.createElement("Error");
			attr = document.createAttribute("Code");
			attr.setValue("925502");
			Error.setAttributeNode(attr);
			Error.appendChild(document.createTextNode("900"));
			Fail.appendChild(Error);

			ResultFlag.appendChild(Fail);

			UploadFile.appendChild(ResultFlag);

			// UploadFile joins the tree only once it is complete.
			Response.appendChild(UploadFile);

			xml = HttpFileClient.documentToString(document);
			// The character class also stops at '<', so masking ends at the close of the URI text
			// node instead of running into the markup.
			log.info("Upload XML:" + String.valueOf(xml).replaceAll("token=[^&<]*", "token=***"));
		} catch (ParserConfigurationException e) {
			log.error("Vdisk getUploadXML : " + "ParserConfigurationException Error." + e.getMessage());
		} catch (Exception e) {
			log.error("Vdisk getUploadXML : " + "Exception Error." + e.getMessage());
		}
		// Any exception caught above has already been logged, and this then returns the empty
		// string.
		return xml;
	}

}
