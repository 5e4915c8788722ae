/*
 * Produces the XML description of one file upload: a POST target, an Authorization header, the
 * form parameters, the source file name, and a ResultFlag block for reading the reply. That block
 * names status 200, type XML, the tag path data:result:resultcode with success value 0, and a Fail
 * list of coded errors. buildUploadXml assembles the DOM in a single pass and toXmlString
 * serialises it. buildDestinationPath derives the target folder from the file's media category,
 * adding a performer subfolder for audio. It asks for that folder to be made and returns the
 * encoded destination.
 */
package pcloud.ndrive.request;

import java.io.File;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import link.util.media.MediaTypeResolver;
import pcloud.media.MediaType;
import pcloud.media.DidlItem;
import pcloud.transfer.TransferRequest;
import pcloud.sync.AuthToken;
import pcloud.sync.CloudProvider;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync2.SharePlayLibraryManager;

public class UploadXmlBuilder {
   private static final Logger log = LoggerFactory.getLogger(UploadXmlBuilder.class);

	private UploadXmlBuilder() {
	}

   /**
	 * 업로드에 필요한 XML를 만드는 기능.
	 */
	public static String buildUploadXml(TransferRequest tr, AuthToken authToken, UserInfo userInfo)  {
		// Starts as "", so any exception caught at the end yields an empty string. The early
		// return below yields null when no auth header could be built. Callers therefore see "",
		// null or the document text.
		String xml = "";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();

			/** Response **/			
			Element Response = doc.createElement("Response");
			doc.appendChild(Response);
			
			/** UploadFile **/
			Element UploadFile = doc.createElement("UploadFile");
			Attr attrType = doc.createAttribute("isResumable");	
			attrType.setValue("false");		
			UploadFile.setAttributeNode(attrType);		
			
			/** UploadLocation**/
			Element UploadLocation = doc.createElement("UploadLocation");
			
			/** Method **/					
			Element Method = doc.createElement("Method");
			Method.appendChild(doc.createTextNode("POST"));
			UploadLocation.appendChild(Method);
					
			/** HostAddr  **/					
			Element HostAddr = doc.createElement("HostAddr");
			HostAddr.appendChild(doc.createTextNode("http://mapi.ndrive2.naver.com"));
			UploadLocation.appendChild(HostAddr);		
			
			/** Port  **/			
			Element Port = doc.createElement("Port");
			Port.appendChild(doc.createTextNode("80"));
			UploadLocation.appendChild(Port);			
			// Kept for the HttpStatus element that is written under ResultFlag further down.
			String httpStatus = "200";
			
			/** URI  **/					
			Element URI = doc.createElement("URI");
			URI.appendChild(doc.createTextNode("http://mapi.ndrive2.naver.com/DoUpload.ndrive"));
			UploadLocation.appendChild(URI);		
			
			UploadFile.appendChild(UploadLocation);		
			
			String authValue = null;
			try {
				// If building the header throws, the error is logged and authValue stays null.
				// That makes the method return null before any header element is added.
				authValue = AuthProvider.buildAuthHeader(authToken);
			} catch(Exception e) {
				log.error("getNdirvekUploadXML : " + e.getMessage());
			}
			
			if (authValue == null)
				return null;
			
			/** Header **/
			log.info("################## authValue : ****");
			
			// Appended to UploadFile right after UploadLocation. The final child order is
			// UploadLocation, Header, the six Param blocks, File, then ResultFlag.
			Element Header = doc.createElement("Header");
			UploadFile.appendChild(Header);		
			
			Element Name = doc.createElement("Name");
			Name.appendChild(doc.createTextNode("Authorization"));
			Header.appendChild(Name);
					
			Element Value = doc.createElement("Value");
			Value.appendChild(doc.createTextNode(authValue));
			Header.appendChild(Value);
						
			
			/** Param **/
			Element Param = doc.createElement("Param");
			UploadFile.appendChild(Param);	
			
			// The Name and Value variables are reused for each block. Each assignment creates a
			// fresh element, so blocks already appended keep their own children.
			Name = doc.createElement("Name");
			Name.appendChild(doc.createTextNode("auth"));
			Param.appendChild(Name);
					
			Value = doc.createElement("Value");
			Value.appendChild(doc.createTextNode("1"));
			Param.appendChild(Value);
				
			/** Param **/
			Param = doc.createElement("Param");
			UploadFile.appendChild(Param);	
			
			Name = doc.createElement("Name");
			Name.appendChild(doc.createTextNode("svctype"));
			Param.appendChild(Name);
					
			Value = doc.createElement("Value");
			Value.appendChild(doc.createTextNode("AcmeService"));
			Param.appendChild(Value);
			
			
			
			/** Param **/
			Param = doc.createElement("Param");
			UploadFile.appendChild(Param);	
			
			Name = doc.createElement("Name");
			Name.appendChild(doc.createTextNode("useridx"));
			Param.appendChild(Name);
					
			Value = doc.createElement("Value");
			// A null userInfo throws here. The outer catch turns that into the empty-string
			// result.
			Value.appendChild(doc.createTextNode(userInfo.getUserIdx()));
			Param.appendChild(Value);

			/** Param **/
			Param = doc.createElement("Param");
			UploadFile.appendChild(Param);	
			
			Name = doc.createElement("Name");
			Name.appendChild(doc.createTextNode("dstresource"));
			Param.appendChild(Name);
					
			Value = doc.createElement("Value");
			// buildDestinationPath calls requestMakeDirectory for the target folder, so that call
			// is made while this XML is still being built.
			Value.appendChild(doc.createTextNode(buildDestinationPath(authToken, userInfo, tr)));
			Param.appendChild(Value);

			/** Param **/
			Param = doc.createElement("Param");
			UploadFile.appendChild(Param);

			Name = doc.createElement("Name");
			Name.appendChild(doc.createTextNode("overwrite"));
			Param.appendChild(Name);

			Value = doc.createElement("Value");
			Value.appendChild(doc.createTextNode("T"));
			Param.appendChild(Value);


			/** Param **/
			Param = doc.createElement("Param");
			UploadFile.appendChild(Param);	
			
			Name = doc.createElement("Name");
			Name.appendChild(doc.createTextNode("filesize"));
			Param.appendChild(Name);
					
			Value = doc.createElement("Value");
			Value.appendChild(doc.createTextNode(tr.getExpiresAt()+""));
			Param.appendChild(Value);
						
	
			
			
			/** File **/
			String fullPathSourceFileName = tr.getCookie();
			
			Element File = doc.createElement("File");
			UploadFile.appendChild(File);	
			
			Name = doc.createElement("Name");
			// The file name written here is the request's cookie value, the same string that
			// buildDestinationPath appends to the folder for dstresource.
			Name.appendChild(doc.createTextNode(fullPathSourceFileName));
			File.appendChild(Name);
							
			

			
			/** Result Flag **/
			Element ResultFlag = doc.createElement("ResultFlag");
			
			/** HTTP Status  **/					
			Element HttpStatus = doc.createElement("HttpStatus");
			HttpStatus.appendChild(doc.createTextNode(httpStatus));
			ResultFlag.appendChild(HttpStatus);			
			
			/** Type  **/							
			Element Type = doc.createElement("Type");
			Type.appendChild(doc.createTextNode("XML"));
			ResultFlag.appendChild(Type);		
			
			/** Tag  **/										
			Element Tag = doc.createElement("Tag");
			// Tag paths separate element names with colons. This one names the same
			// /data/result/resultcode node that the response parser checks, and Succ "0" matches
			// the code it treats as success.
			Tag.appendChild(doc.createTextNode("data:result:resultcode"));
			ResultFlag.appendChild(Tag);		
			
			/** Succ **/											
			Element Succ = doc.createElement("Succ");
			Succ.appendChild(doc.createTextNode("0"));
			ResultFlag.appendChild(Succ);		
			
			/** Fail **/											
			Element Fail = doc.createElement("Fail");
			
			/** Tag  **/	
			Tag = doc.createElement("Tag");
			Tag.appendChild(doc.createTextNode("response:status"));
			Fail.appendChild(Tag);		
			
										
			// Fail holds the tag response:status followed by Error entries, each with a Code
			// attribute and a numeric text value, written in the order added.
			Element Error = doc.createElement("Error");
			Attr attr = doc.createAttribute("Code");	
			attr.setValue("925002");		
			Error.setAttributeNode(attr);		
			Error.appendChild(doc.createTextNode("1"));			
			Fail.appendChild(Error);	

			Error = doc.createElement("Error");
			attr = doc.createAttribute("Code");	
			attr.setValue("925414");		
			Error.setAttributeNode(attr);		
			Error.appendChild(doc.createTextNode("3"));			
			Fail.appendChild(Error);	

			Error = doc.createElement("Error");
			attr = doc.createAttribute("Code");	
			attr.setValue("925004");		
			Error.setAttributeNode(attr);		
			Error.appendChild(doc.createTextNode("9"));			
			Fail.appendChild(Error);

			Error = doc.createElement("Error");
			attr = doc.createAttribute("Code");	
			attr.setValue("925003");		
			Error.setAttributeNode(attr);		
			Error.appendChild(doc.createTextNode("16"));			
			Fail.appendChild(Error);			
			
			Error = doc.createElement("Error");
			attr = doc.createAttribute("Code");	
			attr.setValue("925403");		
			Error.setAttributeNode(attr);		
			Error.appendChild(doc.createTextNode("19"));			
			Fail.appendChild(Error);			
			
			Error = doc.createElement("Error");
			attr = doc.createAttribute("Code");	
			attr.setValue("925413");		
			Error.setAttributeNode(attr);		
			Error.appendChild(doc.createTextNode("22"));			
			Fail.appendChild(Error);
			
			Error = doc.createElement("Error");
			attr = doc.createAttribute("Code");	
			attr.setValue("925413");		
			Error.setAttributeNode(attr);		
			Error.appendChild(doc.createTextNode("28"));			
			Fail.appendChild(Error);
			
			Error = doc.createElement("Error");
			attr = doc.createAttribute("Code");	
			attr.setValue("925003");		
			Error.setAttributeNode(attr);		
			Error.appendChild(doc.createTextNode("42"));			
			Fail.appendChild(Error);
			      
			Error = doc.createElement("Error");
			attr = doc.createAttribute("Code");	
			attr.setValue("925005");		
			Error.setAttributeNode(attr);		
			Error.appendChild(doc.createTextNode("58"));			
			Fail.appendChild(Error);
			
			Error = doc.createElement("Error");
			attr = doc.createAttribute("Code");	
			attr.setValue("925008");		
			Error.setAttributeNode(attr);		
			Error.appendChild(doc.createTextNode("2004"));			
			Fail.appendChild(Error);
			
			Error = doc.createElement("Error");
			Fail.appendChild(Error);
			
			Error = doc.createElement("Error");
			Fail.appendChild(Error);

			Error = doc.createElement("Error");
			Fail.appendChild(Error);
			
			Error = doc.createElement("Error");
			Fail.appendChild(Error);
			
			Error = doc.createElement("Error");
			Fail.appendChild(Error);
			
			
			ResultFlag.appendChild(Fail);
			
			UploadFile.appendChild(ResultFlag);
			
			Response.appendChild(UploadFile);
			
			// toXmlString returns null if the transform throws, so xml can also end up null at
			// this point.
			xml = toXmlString(doc);

			// 인증 값이 들어 있으므로 XML 내용은 로그에 남기지 않는다.
			log.info("Upload XML created");
					

		} catch (ParserConfigurationException e) {
			log.error("getNdirvekUploadXML : ParserConfigurationException Error" + e.getMessage());
		}catch(Exception e) {
			log.error("getNdirvekUploadXML : Exception Error" + e.getMessage());
		}

		return xml;
	}
	
	/**
	 * Serialises the DOM through an identity Transformer with indenting turned on and UTF-8
	 * declared. Because the output goes to a StringWriter, the encoding setting affects only the
	 * XML declaration. Any exception is logged and null is returned.
	 */
	private static String toXmlString(Document doc) {
		String strXML = null;
		try {
			TransformerFactory transformerFactory =TransformerFactory.newInstance();
			Transformer transformer;
			StringWriter strWriter = new StringWriter();
			StreamResult result = new StreamResult(strWriter);
			Properties prop = new Properties();
			prop.setProperty("indent", "yes");
			prop.setProperty("encoding", "UTF-8");
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperties(prop);
			transformer.transform(new DOMSource(doc), result);
			strXML = strWriter.getBuffer().toString();
		}catch( TransformerConfigurationException e ){
			log.error("TransformerException Error" + e.getMessage());
		}catch( TransformerException e ){
			log.error("TransformerException Error" + e.getMessage());
		}catch( Exception e ){
			log.error("makeXMLFromDocument : Exception Error" + e.getMessage());
		}
		return strXML;
	}

	/**
	 * Returns the URL-encoded destination made of the share root folder, the category folder, a
	 * sanitised performer folder for audio only, and finally the cookie name. For example, a
	 * non-audio file whose category maps to Photo, with cookie a.jpg, gives the root, then Photo/,
	 * then a.jpg before encoding.
	 */
	private static String buildDestinationPath(AuthToken authToken, UserInfo userInfo, TransferRequest tr) {
		File sourceFile = new File(tr.getName());
		String dstPath = "";
		try {
			// 카테고리 이름
			SharePlayLibraryManager spm = SharePlayLibraryManager.getInstance(tr.getUserName());
			// The audio library item is looked up for every file using the request label and
			// token. Only the audio branch reads it, to name the performer subfolder.
			DidlItem item = (DidlItem)spm.getItemByType(MediaType.Audio, tr.getLabel(), tr.getAuthToken());
			String fileCategory = MediaTypeResolver.getMediaType(sourceFile);
			// Returns null when the file has no media category, or when it is audio but no library
			// item was found to supply the performer name.
			if (fileCategory == null || (item == null && fileCategory.equals("Audio")))
				return null;
			String category = CloudStorageSyncManager.getInstance().toCategoryName(fileCategory);
			dstPath += category;
			// 카테고리가 Audio 일 경우 아티스트별로 하위 폴더를 더 만든다.
			if (fileCategory.equals("Audio")) {
				String artist = CloudStorageSyncManager.getInstance().sanitizeFolderName("ndrive", item.getPerformer());
				dstPath += "/" + artist;
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		String folderPath = "/Acme Share/" + dstPath + "/";
		// 상위 폴더들을 모두 만든다.
		NDriveRequest nreq = NDriveRequest.getInstance();
		// Runs before the destination is returned, so the folder chain is requested before the
		// upload XML is finished.
		nreq.requestMakeDirectory(authToken, userInfo, folderPath);

		// 추가로 쿠키를 붙여 최종적으로 dstresource 를 생성한다.
		String uploadUrl = folderPath + tr.getCookie();
		log.info("dstresource uploadUrl : " + uploadUrl);
		// The whole path is encoded in one call, including the root, the slashes and the cookie
		// name.
		uploadUrl = CloudProvider.urlEncode(uploadUrl);
		log.info("urlEncoded dstresource : " + uploadUrl);
		return uploadUrl;
	}
}
