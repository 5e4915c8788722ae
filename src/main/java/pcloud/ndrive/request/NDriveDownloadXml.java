/*
 * Builds an XML document that tells a downloader how to fetch one stored file: request method,
 * port, a signed URI, an Authorization header, and how to read the result and map failure codes.
 * buildDownloadXml drives the work. It gets the file's stored path from getFilePath, which reads
 * the media record for the request's user, label and file name, and passes that path to
 * buildDownloadUrl for signing. The URI needs the shared CacheManager.userInfo to be set first,
 * while the user id comes from the caller's UserInfo. HttpFileClient.documentToString serializes
 * the finished DOM to a string.
 */
package pcloud.ndrive.request;

import javax.crypto.Mac;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;
import pcloud.sync.AuthToken;
import pcloud.sync.CloudProvider;
import pcloud.sync.HttpFileClient;
import pcloud.transfer.TransferRequest;

public class NDriveDownloadXml {
  private static final Logger log = LoggerFactory.getLogger(NDriveDownloadXml.class);

  /**
   * Only static helpers exist here; the private constructor means no instance is ever made.
   */
  private NDriveDownloadXml() {}

  /********************************************************
   * [타이틀] nDrive 다운로드 URL 생성 함수
   *
   * [기능] nDrive 다운로드 URL 생성 함수를 제공
   *
   * [사용법] nDrive 다운로드 URL을 생성하고자 할 때 사용한다.
   *
   ********************************************************/
  private static String buildDownloadUrl(UserInfo userInfo, String orgresource) {
    log.info(" + NDriveRequestDoDelete.reqDoDownLoadUrl()");

    // The CMS domain and user index are read from the cached global user info, so without it no
    // URL can be built and the URI element gets an empty string.
    if (CacheManager.userInfo == null) {
      log.error("mNDriveUserInfo is null");
      return "";
    }

    // Only orgresource goes through CloudProvider.urlEncode; the domain, service type and both
    // user fields are joined into the query unchanged.
    String contentsUrl = "http://" + CacheManager.userInfo.getCmsDomain() + "/DoDownload.ndrive?"
        + "auth=" + "1&svctype=" + AuthProvider.serviceType
        + "&userid=" + userInfo.getUserId() + "&useridx=" + CacheManager.userInfo.getUserIdx()
        + "&orgresource=" + CloudProvider.urlEncode(orgresource);

    log.info("contentsUrl :   " + contentsUrl);

    String tEncryptUrl = null;
    try {
      // A new Mac is made from the shared secret key for each URL. Any failure while creating it
      // or signing is only logged, and the method then returns null instead of a URL.
      Mac m = AuthProvider.createMac(AuthProvider.secretKey);

      tEncryptUrl = AuthProvider.sign(m, contentsUrl);

    } catch (Exception e) {
      log.error(e.getMessage());
    }

    return tEncryptUrl;
  }

  /********************************************************
   * [타이틀] 다운로드 구성정보를 담은 XML 생성 함수
   *
   * [기능] 다운로드 URL, 헤더 설정을 담은 XML을 생성
   *
   * [사용법] nDrive 구조의 다운로드 정보를 담은 XML을 생성하고자 할 때 사용한다.
   *
   ********************************************************/
  public static String buildDownloadXml(TransferRequest req, AuthToken authToken,
      UserInfo userInfo) {
    /** XML에 담아 보낼 XML 문서 객체를 생성한다 */
    String xmlString = "";

    // Three outcomes: null when no Authorization header could be built, the empty string when
    // building or serializing the document throws, otherwise the serialized XML.
    try {
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder;

      docBuilder = docBuilderFactory.newDocumentBuilder();
      Document doc = docBuilder.newDocument();

      // 루트 시작
      Element root = doc.createElement("Response");
      // The root is attached at once, but DownloadFile is attached to it only after all of its
      // children are complete.
      doc.appendChild(root);

      // 다운로드 파일 정보
      Element downloadFile = doc.createElement("DownloadFile");

      // 다운로드 정보
      Element downloadLocation = doc.createElement("DownloadLocation");

      // Method
      Element method = doc.createElement("Method");
      method.appendChild(doc.createTextNode("GET"));
      downloadLocation.appendChild(method);

      // HostAddr
      Element hostAddr = doc.createElement("HostAddr");
      hostAddr.appendChild(doc.createTextNode("http"));
      downloadLocation.appendChild(hostAddr);

      // Port
      Element port = doc.createElement("Port");
      port.appendChild(doc.createTextNode("80"));
      downloadLocation.appendChild(port);

      // URI
      Element uri = doc.createElement("URI");
      // The stored path is looked up and signed at this point. If the lookup fails the path is
      // empty, and if the cached user info is missing the URI text is an empty string.
      uri.appendChild(doc.createTextNode(buildDownloadUrl(userInfo, getFilePath(req))));
      downloadLocation.appendChild(uri);

      downloadFile.appendChild(downloadLocation);

      // 다운로드 파일 헤더 정보
      Element header = doc.createElement("Header");
      Element name = doc.createElement("Name");
      name.appendChild(doc.createTextNode("Authorization"));
      header.appendChild(name);

      String authHeader = null;
      try {
        // The header is built before its Value element so that a failure can stop the whole
        // document; an exception is logged and leaves authHeader null.
        authHeader = AuthProvider.buildAuthHeader(authToken);
      } catch (Exception e) {
        log.error(e.getMessage());
      }

      if (authHeader == null) {
        // Returning null drops the partly built document and keeps this case apart from the empty
        // string returned when XML building itself fails.
        return null;
      }

      // The authorization value itself is not written to the log
      log.info("################## authValue : ****");

      Element value = doc.createElement("Value");
      value.appendChild(doc.createTextNode(authHeader));
      header.appendChild(value);
      downloadFile.appendChild(header);

      // 결과 정보
      Element resultFlag = doc.createElement("ResultFlag");

      // HttpStatus
      Element httpStatus = doc.createElement("HttpStatus");
      httpStatus.appendChild(doc.createTextNode("200"));
      resultFlag.appendChild(httpStatus);

      // Type
      Element type = doc.createElement("Type");
      type.appendChild(doc.createTextNode("XML"));
      resultFlag.appendChild(type);

      // Tag
      Element tag = doc.createElement("Tag");
      tag.appendChild(doc.createTextNode("result:resultcode"));
      resultFlag.appendChild(tag);

      // Fail
      Element fail = doc.createElement("Fail");

      // Tag
      Element failTag = doc.createElement("Tag");
      failTag.appendChild(doc.createTextNode("result:resultcode"));
      fail.appendChild(failTag);
      // Error
      Element errorElement = doc.createElement("Error");
      // Six Error entries follow, each pairing a Code attribute with a text value. errorElement
      // and errorCodeAttr are reassigned for each new node; the earlier nodes stay in the tree
      // because they were appended to fail before the variables were reused.
      Attr errorCodeAttr = doc.createAttribute("Code");
      errorCodeAttr.setValue("926000");
      errorElement.setAttributeNode(errorCodeAttr);
      errorElement.appendChild(doc.createTextNode("2000"));
      fail.appendChild(errorElement);

      errorElement = doc.createElement("Error");
      errorCodeAttr = doc.createAttribute("Code");
      errorCodeAttr.setValue("926004");
      errorElement.setAttributeNode(errorCodeAttr);
      errorElement.appendChild(doc.createTextNode("2004"));
      fail.appendChild(errorElement);

      errorElement = doc.createElement("Error");
      errorCodeAttr = doc.createAttribute("Code");
      errorCodeAttr.setValue("926006");
      errorElement.setAttributeNode(errorCodeAttr);
      errorElement.appendChild(doc.createTextNode("2006"));
      fail.appendChild(errorElement);

      errorElement = doc.createElement("Error");
      errorCodeAttr = doc.createAttribute("Code");
      errorCodeAttr.setValue("926007");
      errorElement.setAttributeNode(errorCodeAttr);
      errorElement.appendChild(doc.createTextNode("2007"));
      fail.appendChild(errorElement);

      errorElement = doc.createElement("Error");
      errorCodeAttr = doc.createAttribute("Code");
      errorCodeAttr.setValue("926008");
      errorElement.setAttributeNode(errorCodeAttr);
      errorElement.appendChild(doc.createTextNode("2008"));
      fail.appendChild(errorElement);

      errorElement = doc.createElement("Error");
      errorCodeAttr = doc.createAttribute("Code");
      errorCodeAttr.setValue("926010");
      errorElement.setAttributeNode(errorCodeAttr);
      errorElement.appendChild(doc.createTextNode("3010"));
      fail.appendChild(errorElement);

      resultFlag.appendChild(fail);

      downloadFile.appendChild(resultFlag);

      root.appendChild(downloadFile);

      xmlString = HttpFileClient.documentToString(doc);
      // The authorization value is masked before the XML is logged
      log.info("Upload XML:" + (xmlString == null || authHeader.isEmpty() ? xmlString
          : xmlString.replace(authHeader, "****")));

    } catch (ParserConfigurationException e) {
      // newDocumentBuilder is the source of this exception; both catch branches leave xmlString as
      // the empty string.
      log.error("getNdriveDownloadXML : ParserConfigurationException Error." + e.getMessage());
    } catch (Exception e) {
      // Any other exception ends the same way, such as a null UserInfo dereferenced in
      // buildDownloadUrl.
      log.error("getNdriveDownloadXML : Exception Error." + e.getMessage());
    }

    return xmlString;
  }

  /**
   * Finds the stored path of the request's file in the media records of the request's user, keyed
   * by label and file name. Any exception during the lookup is printed and leaves the empty
   * string, which then becomes an empty orgresource in the download URI.
   */
  private static String getFilePath(TransferRequest req) {
    String id = req.getFileName();

    String filePath = "";
    try {
      MediaDao dao = MediaDao.getInstance(req.getUserName());

      TypedMap media = dao.getAvailableMedia(req.getLabel(), id);

      filePath = media.getString("FilePath");
    } catch (Exception e) {
      e.printStackTrace();
    }

    log.info("dstresource : " + filePath);

    return filePath;
  }
}
