/*
 * Turns XML replies from the cloud storage service into objects for the sync layer: disk space,
 * user details, a file count, a listing of files, or a plain success flag. Each public parse
 * method first reads /data/result/resultcode and /data/result/message through XPathUtil and passes
 * them to isSuccessCode. That check lets through only code "0" and throws a GatewayException for
 * code "2008". Only after it passes is the response body read. Listings are walked by DOM from the
 * data root through response and propstat down to prop, and each entry becomes a FileItem2
 * finished by the inherited decorateFile.
 */
package pcloud.ndrive.request;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pcloud.sync.AuthToken;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.FileProcessor;
import pcloud.sync.GatewayException;

public class NDriveResponseParser extends FileProcessor {
	private static final Logger log = LoggerFactory.getLogger(NDriveResponseParser.class);
	private static final String inSpecifiedFolderPathDocument = "/Acme Share/" + CloudStorageSyncManager.categoryNames[0] + "/";
	private static final String inSpecifiedFolderPathPhoto = "/Acme Share/" + CloudStorageSyncManager.categoryNames[1] + "/";
	private static final String inSpecifiedFolderPathVideo = "/Acme Share/" + CloudStorageSyncManager.categoryNames[2] + "/";
	private static final String inSpecifiedFolderPathMusic = "/Acme Share/" +CloudStorageSyncManager.categoryNames[4] + "/";
	public NDriveResponseParser() {
		super();
	}	

	/**
	 * Returns null for null input, a code other than "0", or an XPath compile or evaluation
	 * failure. Otherwise it returns a DiskSpaceInfo holding the raw text of totalspace and
	 * usedspace, with "" for either element when it is absent.
	 */
	public final DiskSpaceInfo parseDiskSpace(String strDiskUsage) {
		log.info("+ NDriveResponseParser.parseDiskSpace()");
		if (strDiskUsage == null)
			return null;

		String resultCode = null;
		String resultMsg = null;
		try {

			// find resultCode and resultMsg
			List lst;
			
			String xSelectNodeResult = "/data/result/resultcode/text()";
			// Each XPathUtil call parses the whole string again, so this method parses the same
			// document once per query.
			lst = XPathUtil.selectNodeValues(strDiskUsage, xSelectNodeResult);
			resultCode = (String) lst.get(0);

			xSelectNodeResult = "/data/result/message/text()";
			lst = XPathUtil.selectNodeValues(strDiskUsage, xSelectNodeResult);
			resultMsg = (String) lst.get(0);

			log.info("resultCode : " + resultCode);
			// Code "2008" never reaches the return null here, because isSuccessCode throws for it.
			// The exception leaves this method, since the catch below takes only
			// XPathExpressionException.
			if (!isSuccessCode(resultMsg, resultCode))
				return null;

			// if http code is ok, then parse the disk space.
			DiskSpaceInfo diskSpaceInfo = new DiskSpaceInfo();

			xSelectNodeResult = "/data/response/totalspace/text()";
			// selectFirstValue falls back to the given "" when the node set is empty, so the
			// setter is not handed null from this read.
			String totalspace = XPathUtil.selectFirstValue(strDiskUsage, xSelectNodeResult, "");
			diskSpaceInfo.setTotalSpace(totalspace);

			xSelectNodeResult = "/data/response/usedspace/text()";
			String usedspace = XPathUtil.selectFirstValue(strDiskUsage, xSelectNodeResult, "");
			diskSpaceInfo.setUsedSpace(usedspace);

			xSelectNodeResult = "/data/response/unusedspace/text()";
			XPathUtil.selectFirstValue(strDiskUsage, xSelectNodeResult, "");

			return diskSpaceInfo;

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
		}

		return null;
	}
	
	/**
	 * Uses the same result-block check as parseDiskSpace, then copies the userid, useridx and
	 * cmsdomain text into a new UserInfo. Each value is "" when its element is missing.
	 */
	public final UserInfo parseUserInfo(String responseXml) {
		log.info("+ NDriveResponseParser.parseUserInfo()");
		if (responseXml == null)
			return null;

		String resultCode = null;
		String resultMsg = null;
		try {

			// find resultCode and resultMsg
			List lst;			
			String xSelectNodeResult = "/data/result/resultcode/text()";
			lst = XPathUtil.selectNodeValues(responseXml, xSelectNodeResult);
			resultCode = (String) lst.get(0);

			xSelectNodeResult = "/data/result/message/text()";
			lst = XPathUtil.selectNodeValues(responseXml, xSelectNodeResult);
			resultMsg = (String) lst.get(0);

			log.info("resultCode : " + resultCode);
			if (!isSuccessCode(resultMsg, resultCode))
				return null;

			// if http code is ok, then parse the user info.
			UserInfo userInfo = new UserInfo();

			xSelectNodeResult = "/data/response/userid/text()";
			String userid = XPathUtil.selectFirstValue(responseXml, xSelectNodeResult, "");
			userInfo.setUserId(userid);
						
			xSelectNodeResult = "/data/response/useridx/text()";
			String useridx = XPathUtil.selectFirstValue(responseXml, xSelectNodeResult, "");
			userInfo.setUserIdx(useridx);
			
			xSelectNodeResult = "/data/response/setidc/text()";
			XPathUtil.selectFirstValue(responseXml, xSelectNodeResult, "");

			xSelectNodeResult = "/data/response/cmsdomain/text()";
			String cmsdomain = XPathUtil.selectFirstValue(responseXml, xSelectNodeResult, "");
			userInfo.setCmsDomain(cmsdomain);		
			
			return userInfo;

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
		}

		return null;
	}

	/**
	 * Reads only the result block, for replies with nothing else to extract. Returns true only for
	 * code "0", and false for null input, any other code, or an XPath failure. Code "2008" still
	 * escapes as the exception thrown by isSuccessCode.
	 */
	public final boolean parseResponseResult2(String responseXml) {
		log.info("+ NDrive,parseResponseResult()");
		if (responseXml == null) {
			log.error("parseResponseResult(), responseXml is Null !!!");
			return false;
		}

		String resultCode = null;
		String resultMsg = null;
		try {

			// find resultCode and resultMsg
			List lst;
			String xSelectNodeResult = "/data/result/resultcode/text()";
			lst = XPathUtil.selectNodeValues(responseXml, xSelectNodeResult);
			resultCode = (String) lst.get(0);

			xSelectNodeResult = "/data/result/message/text()";
			lst = XPathUtil.selectNodeValues(responseXml, xSelectNodeResult);
			resultMsg = (String) lst.get(0);

			log.info("resultCode : " + resultCode + ", resultMsg : " + resultMsg);

			return isSuccessCode(resultMsg, resultCode);
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
		}
		return false;
	}

	/**
	 * Compares strings exactly, so "0" passes but "00" or " 0" does not. Any failing code is
	 * logged. For "2008" it throws a GatewayException built from the code and a fixed label.
	 * Routing it through sneakyThrow lets it leave every public parser without a throws clause,
	 * whatever its type.
	 */
	private static boolean isSuccessCode(String resultMsg, String resultCode){
		if ("0".equals(resultCode)) {
			log.info("resultCode : " + resultCode + ", resultMsg : " + resultMsg);
			return true;
		}

		log.error("Http: 200 but error. resultCode : " + resultCode + ", resultMsg : " + resultMsg);

		// resultCode : 2008 -> UnAuthorized Error , Authrorization Error
		if(resultCode.equals("2008")){
			// sneakyThrow throws by itself, so this throw is never executed. It only tells the
			// compiler that the branch ends here.
			throw sneakyThrow(GatewayException.create(resultCode+"","NDIRVE_AUTHENTICATION_ERROR_2008"));
		}
		
		return false;
	}

	/**
	 * Returns the filecount text unchanged, for example "8" for the sample reply below. Returns
	 * null on null input, a failing code, or an XPath error.
	 */
	public final String parseListCount(String responseXml) {
		log.info("+ NDriveResponseParser.parseListCount()");
		if (responseXml == null)
			return null;

		String resultCode = null;
		String resultMsg = null;
		List lst;
		try {

			// find resultCode and resultMsg
			String xSelectNodeResult = "/data/result/resultcode/text()";
			lst = XPathUtil.selectNodeValues(responseXml, xSelectNodeResult);
			resultCode = (String) lst.get(0);

			xSelectNodeResult = "/data/result/message/text()";
			lst = XPathUtil.selectNodeValues(responseXml, xSelectNodeResult);
			resultMsg = (String) lst.get(0);

			if (!isSuccessCode(resultMsg, resultCode))
				return null;

			/*
			 * <data> <result> <resultcode>0</resultcode> <message>Success</message> </result>
			 * <response> <filecount>8</filecount> </response> </data>
			 */

			String xSelectNodeFileCountList = "/data/response/filecount/text()";
			String fileCountList = null;
			lst = XPathUtil.selectNodeValues(responseXml, xSelectNodeFileCountList);
			fileCountList = (String) lst.get(0);
			log.info("fileCountList fileCount : " + fileCountList);
			return fileCountList;

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
		}

		return null;
	}

	/**
	 * Checks the result block by XPath, then parses the same string again as a DOM in
	 * parseListResponse to build the listing. Returns null on null input or a failing code.
	 */
	public final FileList parseListInfo(String responseXml) {
		log.info("+ NDriveResponseParser.parseListInfo()");
		if (responseXml == null)
			return null;

		String resultCode = null;
		String resultMsg = null;
		try {

			// find resultCode and resultMsg
			List lst;
			String xSelectNodeResult = "/data/result/resultcode/text()";
			lst = XPathUtil.selectNodeValues(responseXml, xSelectNodeResult);
			resultCode = (String) lst.get(0);

			xSelectNodeResult = "/data/result/message/text()";
			lst = XPathUtil.selectNodeValues(responseXml, xSelectNodeResult);
			resultMsg = (String) lst.get(0);
			if (!isSuccessCode(resultMsg, resultCode))
				return null;

			return parseListResponse(responseXml);

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
		}
		return null;
	}

	/**
	 * 파일정보를 파싱
	 */
	private FileList parseListResponse(String xml) {
		// Any failure in here, whether malformed XML, a DOCTYPE, a wrong root or anything else, is
		// logged by the catch at the end and turns into a null return.
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// 외부 엔티티를 읽지 않도록 DOCTYPE 선언을 막는다.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db;
			InputSource is = new InputSource();
			Document doc;

			db = dbFactory.newDocumentBuilder();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);
			// normalize merges adjacent text nodes and drops empty ones, so later getTextContent
			// calls read each value as one piece.
			doc.getDocumentElement().normalize();

			// Throwing IOException only routes a wrong root element into the catch below, which
			// returns null.
			if (!(doc.getDocumentElement().getNodeName().equals("data"))) {
				log.info("Wrong root : " + doc.getDocumentElement().getNodeName());
				throw new IOException("Root Error");
			}

			NodeList rootNodeList = doc.getDocumentElement().getChildNodes();
			int rootCount = rootNodeList.getLength();
			log.info("rootNodeList.getLength() : " + rootCount);

			int i;
			FileList fileLists = null;
			// If the root holds several response elements, each one replaces the previous result,
			// so the FileList of the last one is returned. With no response element the result is
			// null.
			for (i = 0; i < rootCount; i++) {
				// Only element children are considered; whitespace text between tags is skipped.
				if (rootNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Node child = (Node) rootNodeList.item(i);
					String subSring = child.getNodeName();
					if (subSring.equals("response")) {
						log.info("OK It's response...............");
						fileLists = parseResponseNode(child);
					}
				}
			}

			return fileLists;
		} catch (Exception e) {
			log.error(e.getMessage());
		}

		return null;
	}

	/**
	 * Response Node 파싱
	 */
	private FileList parseResponseNode(Node Node) {
		// Node.ELEMENT_NODE below is read through the parameter that is itself named Node. This
		// still resolves to the interface constant, because static fields can be reached through a
		// variable.
		NodeList nodeListResponse = Node.getChildNodes();
		log.info("nodeListResponse.count : " + nodeListResponse.getLength());

		Node child = null;
		int propStatCount = nodeListResponse.getLength();
		log.info("nodeListPropStat.getLength() : " + propStatCount);
		// Always returns a FileList, which is empty when no propstat child exists. Entries for
		// which parsePropStat returns null are left out.
		FileList lists = new FileList();
		for (int i = 0; i < propStatCount; i++) {
			if (nodeListResponse.item(i).getNodeType() == Node.ELEMENT_NODE) {
				child = (Node) nodeListResponse.item(i);
				if ("propstat".equals(child.getNodeName())) {
					log.info("OK It's propstat...............");
					FileItem2 item = parsePropStat(child);
					if (item != null) {
						lists.addItem(item);
					}
				}
			}
		}
		return lists;
	}

	/**
	 * propstat Node 파싱
	 */
	private FileItem2 parsePropStat(Node Node) {
		// Builds one FileItem2 from a propstat node: a prop child fills the fields through
		// fillProperties, and an href child sets the file path from its full text. If several href
		// children appear, the last one wins.
		NodeList nodeListResponse = Node.getChildNodes();

		FileItem2 item = null;

		int propStatCount = nodeListResponse.getLength();
		log.info("nodeListPropStat.getLength() : " + propStatCount);
		item = new FileItem2();

		Node child = null;
		for (int i = 0; i < propStatCount; i++) {
			if (nodeListResponse.item(i).getNodeType() == Node.ELEMENT_NODE) {
				child = (Node) nodeListResponse.item(i);
				if (child.getNodeName().equals("prop")) {
					log.info("OK It's prop...............");
					fillProperties(child, item);
				} else {
					String subSring = child.getNodeName();

					if (subSring.equals("href")) {
						subSring = nodeListResponse.item(i).getTextContent();
						log.info("href subSring : " + subSring);
						item.setFilePath(subSring);
					}
				}
			}
		}
		// The item handed back is whatever the inherited decorateFile returns for this path and
		// item, with null as the middle argument. parseResponseNode drops a null result.
		return decorateFile(item.getFilePath(), null, item);
	}
	
	/**
	 * Node Prop를 Parsing, item에 REST API에서 전달받은 데이터를 설정한다.
	 */
	private static void fillProperties(Node Node, FileItem2 item) {
		// Matches each element child of prop by exact tag name against five names and copies its
		// text content unchanged into the matching setter. Unknown tags are ignored, and a
		// repeated tag overwrites the earlier value.
		NodeList nodeListProperties = Node.getChildNodes();
		int propCount = nodeListProperties.getLength();

		log.info("nodeListProp.getLength() : " + nodeListProperties.getLength());
		String name = null;
		String value = null;
		String resourceNo = "resourceno";
		String getcontentlength = "getcontentlength";
		String resourcetype = "resourcetype";
		String creationdate = "creationdate";
		String getlastmodified = "getlastmodified";
		for (int y = 0; y < propCount; y++) {
			if (nodeListProperties.item(y).getNodeType() == Node.ELEMENT_NODE) {
				name = nodeListProperties.item(y).getNodeName();
				// getTextContent joins the text of any nested elements, so a tag holding only an
				// empty child element yields "".
				value = nodeListProperties.item(y).getTextContent();
				if (name.equals(resourceNo)) {
					item.setId(value);
				} else if (name.equals(getcontentlength)) {
					item.setSize(value);
				} else if (name.equals(resourcetype)) {
					item.setKind(value);
				} else if (name.equals(creationdate)) {
					item.setCreatedDate(value);
				} else if (name.equals(getlastmodified)) {
					item.setModifiedDate(value);
				}
			}
		}
	}

	/**
	 * Builds the thumbnail address from the item id as the path segment. The query then adds the
	 * service type from AuthProvider, auth=1, the user index from CacheManager.userInfo, and the
	 * fixed size type m165. An id of 123 therefore gives the path 123 followed by those four
	 * parameters.
	 */
	@Override
	protected final String buildThumbnailUrl(AuthToken authToken, FileItem2 fileItem) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://thumb.photo.ndrive.naver.com/");
		sb.append(fileItem.getId());
		sb.append("?svctype=").append(AuthProvider.serviceType);
		sb.append("&auth=1&useridx=");
		sb.append(CacheManager.userInfo.getUserIdx());
		sb.append("&type=m165");
		String thumPathUrl = sb.toString();
		log.info("thumPathUrl :   " + thumPathUrl);
		return thumPathUrl;
	}

	// 선언되지 않은 예외를 그대로 던진다.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so no ClassCastException occurs and the original
		// object is thrown. At the call site T is inferred as RuntimeException, which is why
		// callers need no throws clause, and the RuntimeException return type lets them write
		// throw in front of the call.
		throw (T) thrown;
	}
	
}
