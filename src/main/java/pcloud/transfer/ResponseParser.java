/*
 * Reads XML responses from a storage service into a TransferRequest. The main path is
 * parseResponse: it requires a Response root and hands the first UploadFile or DownloadFile child
 * to parseUploadFile or parseDownloadFile. Those copy location, header, param, file and
 * result-flag values into the request's setters and then check that required fields are present.
 * Both branches share parseResultFlag and parseResultFail2. parseErrorCode reads a separate error
 * document. The constructor parses a document with external entities and DTDs disabled and walks
 * its file elements, writing only Error entries into the instance map.
 */
package pcloud.transfer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ResponseParser {
    private static Logger log = LoggerFactory.getLogger(ResponseParser.class);

	/**
	 * Parsing runs inside the constructor. Field initializers run before the constructor body, so
	 * the errorCodes map already exists when Error elements are stored into it.
	 */
	public ResponseParser(String response) {
        log.debug("ResponseParser (start)");
        parseDocument(response);
        log.debug("ResponseParser (end)");
	}

	@SneakyThrows
    private void parseDocument(String response) {

		DocumentBuilderFactory dbf;
		dbf = DocumentBuilderFactory.newInstance();
		// 외부 엔티티와 외부 DTD는 읽지 않음
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder db = dbf.newDocumentBuilder();

		Document doc = db.parse(new InputSource(new StringReader(response)));

		doc.getDocumentElement().normalize();

		//get Root Node
		if(!doc.getDocumentElement().getNodeName().equals("Response")) {
			log.error("Wrong root : " + doc.getDocumentElement().getNodeName());
			throw new IOException("Root Error");
		}


		// Only direct children of the root are visited, and the element-type check skips
		// whitespace text nodes between them.
		NodeList nl = doc.getDocumentElement().getChildNodes();

		for(int i=0; i<nl.getLength();i++) {
			Node nd = nl.item(i);

				if(nd.getNodeType()==Node.ELEMENT_NODE) {
					if(nd.getNodeName().equals("UploadFile")) {
						parseFileElements(nd);
					}
					else if(nd.getNodeName().equals("DownloadFile")) {
						parseFileElements(nd);
					}
				}
		}
	}
	
	/**
	 * parse Node(get URL Elements)
	 * @param nd
	 */
	private void  parseFileElements(Node nd) {
		
		for(int i=0; i<nd.getChildNodes().getLength();i++){
			Node childnode = nd.getChildNodes().item(i);

			if(childnode.getNodeType()==Node.ELEMENT_NODE) {
				if(childnode.getNodeName().equals("UploadLocation")) {

					for(int k=0;k<childnode.getChildNodes().getLength();k++) {
						Node chidds = childnode.getChildNodes().item(k);
						if(chidds.getNodeType()==Node.ELEMENT_NODE) {
							if(chidds.getNodeName().equals("Method")) {
								chidds.getTextContent();
							}
							else if(chidds.getNodeName().equals("HostAddr")) {
								chidds.getTextContent();
							}
							else if(chidds.getNodeName().equals("Port")) {
								chidds.getTextContent();
							}
							else if(chidds.getNodeName().equals("URI")) {
								chidds.getTextContent();
							}
							else if(chidds.getNodeName().equals("Expires")) {
								chidds.getTextContent();
							}
						}
					}

				}
				
				else if(childnode.getNodeName().equals("Header")) {

					for(int k=0;k<childnode.getChildNodes().getLength();k++) {
						Node chidds = childnode.getChildNodes().item(k);
						if(chidds.getNodeType()==Node.ELEMENT_NODE) {
							if(chidds.getNodeName().equals("Name")) {
								chidds.getTextContent();
							}
							else if(chidds.getNodeName().equals("Value")) {
								chidds.getTextContent();
							}
						}
					}
					
				}


				else if(childnode.getNodeName().equals("Param")) {

					for(int k=0;k<childnode.getChildNodes().getLength();k++) {
						Node chidds = childnode.getChildNodes().item(k);
						if(chidds.getNodeType()==Node.ELEMENT_NODE) {
							if(chidds.getNodeName().equals("Name")) {
								chidds.getTextContent();
							}
							else if(chidds.getNodeName().equals("Value")) {
								chidds.getTextContent();
							}
						}
					}
					
				}
				else if(childnode.getNodeName().equals("File")) {

					for(int k=0;k<childnode.getChildNodes().getLength();k++) {
						Node chidds = childnode.getChildNodes().item(k);
						if(chidds.getNodeType()==Node.ELEMENT_NODE) {
							if(chidds.getNodeName().equals("Name")) {
								chidds.getTextContent();
							}
							else if(chidds.getNodeName().equals("Type")) {
								chidds.getTextContent();
							}
						}
					}
					

					
				}

				else if(childnode.getNodeName().equals("ResultFlag")) {

					for(int k=0;k<childnode.getChildNodes().getLength();k++) {
						Node chidds = childnode.getChildNodes().item(k);
						if(chidds.getNodeType()==Node.ELEMENT_NODE) {
							if(chidds.getNodeName().equals("HttpStatus")) {
								chidds.getTextContent();
							}
							else if(chidds.getNodeName().equals("Type")) {
								chidds.getTextContent();
							}
							else if(chidds.getNodeName().equals("Tag")) {
								chidds.getTextContent();
							}
							else if(chidds.getNodeName().equals("Attrib")) {
								chidds.getTextContent();
							}
							else if(chidds.getNodeName().equals("Succ")) {
								chidds.getTextContent();
							}

							else if(chidds.getNodeName().equals("Fail")) {

								for(int j=0;j<chidds.getChildNodes().getLength();j++) {
									Node fail_data = chidds.getChildNodes().item(j);
									if(fail_data.getNodeType()==Node.ELEMENT_NODE) {
										if(fail_data.getNodeName().equals("Tag")) {
											fail_data.getTextContent();
										}
										else if(fail_data.getNodeName().equals("Attrib")) {
											fail_data.getTextContent();
										}
										else if(fail_data.getNodeName().equals("Error")) {

										    // getAttribute returns "" when Code is absent. The map
										    // is keyed by the error text, so two Errors with the
										    // same text keep the last code.
										    String code =((Element) fail_data).getAttribute("Code");      
									       
										    String value=fail_data.getTextContent();    
										
										   errorCodes.put(value, code);

										}
									}
								}
							}
						}	
					}
				}
			}

		}
		
	}



	//errorcode 파싱
    private HashMap errorCodes = new HashMap();

	/**
	 * Returns the text of the error document's code child, or one of two fixed codes when the
	 * document does not fit that shape. Parse failures propagate unchecked.
	 */
	@SneakyThrows
	public static String parseErrorCode(String contents)
    {
        log.info("StorageGateWayError\n"+contents);
        String errorCode = "";
		String errorMessage = "";

		DocumentBuilderFactory dbf  = DocumentBuilderFactory.newInstance();
		// 외부 엔티티와 외부 DTD는 읽지 않음
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder db = dbf.newDocumentBuilder();

		Document doc = db.parse(new InputSource(new StringReader(contents)));
		doc.getDocumentElement().normalize();

		log.debug("Root element "+ doc.getDocumentElement().getNodeName());

		// A root other than exactly "error" yields the fixed code "-80B355" without reading any
		// children.
		if(!doc.getDocumentElement().getNodeName().equals("error")) {
			log.error("Error...XML Root is not error");
			return "-80B355";
		}

		NodeList nl = doc.getDocumentElement().getChildNodes();
		// When several code or message children exist, the last of each wins.
		for(int i=0; i<nl.getLength();i++) {
			Node nd = nl.item(i);
			if(nd.getNodeType()==Node.ELEMENT_NODE) {
				if(nd.getNodeName().equals("code")) {
					errorCode = nd.getTextContent();
				}
				else if(nd.getNodeName().equals("message")) {
					errorMessage = nd.getTextContent();
				}
			}
		}

		// A missing or empty code element gives the fixed code "-80B357".
		if(errorCode == null || errorCode.isEmpty()) {
			return "-80B357";
		}

		log.error("AuthKeyErrorCode   :" + errorCode);
		log.error("AuthKeyErrorMessage:" + errorMessage);

		return errorCode;
	}
	
	/**
	 * Fills the request from a transfer response. Returns false for a wrong root or a failed
	 * section, and true otherwise.
	 */
	public static boolean parseResponse(String data,TransferRequest request) {
		Document doc = pcloud.ndrive.request.XPathUtil.parseDocument(data);
	     
		doc.getDocumentElement().normalize();
		log.debug("Root element "+ doc.getDocumentElement().getNodeName());

		if(!doc.getDocumentElement().getNodeName().equals("Response")) {
			log.error("Error...XML Root is not Response");
			return false;
		}
		
        
		NodeList nl = doc.getDocumentElement().getChildNodes();
		log.debug("root node lenth =" + String.valueOf(nl.getLength()));
		// Only the first UploadFile or DownloadFile child is processed, because each branch
		// returns immediately. setScheme is called before each parser, which later checks that the
		// scheme is set.
		for(int i=0; i<nl.getLength();i++) {
			Node nd = nl.item(i);
			if(nd.getNodeType()==Node.ELEMENT_NODE) {
				if(nd.getNodeName().equals("UploadFile")) {
					request.setScheme("UploadFile");


					if(parseUploadFile(nd, request) == false) {
						log.error("File NOT FOUND...ERROR");
						return false;
					}
					return true;
				}
				else if(nd.getNodeName().equals("DownloadFile")) {
					request.setScheme("DownloadFile");
					 

					if(parseDownloadFile(nd,request) == false) {
						log.error("File NOT FOUND...ERROR");
						return false;
					}
					return true;
				}
			}
		}
		
		// A Response with neither section returns true and leaves the request untouched apart from
		// nothing being set.
		return true;

	}
	private static boolean parseUploadFile(Node nd, TransferRequest request) {
		for(int i=0; i<nd.getChildNodes().getLength();i++){
			Node childnode = nd.getChildNodes().item(i);
			if(childnode.getNodeType()==Node.ELEMENT_NODE) {



				// The cast is valid because only element nodes reach this point.
				Element node_body =(Element)childnode;
			    String node_tag = childnode.getNodeName();

				if(childnode.getNodeName().equals("UploadLocation")) {
					request.setScheme("UploadFile");
					// getChildText searches all descendants and reads only the first child node.
					// Missing elements are skipped, so earlier values in the request are kept, and
					// the final checks catch a missing Method or HostAddr. Method goes to domain
					// and Expires to altUri.
					String domain 			= getChildText(node_body, "Method");
                    if (domain != null) {
                        request.setDomain(domain);
                    }
					String host 			= getChildText(node_body, "HostAddr");
                    if (host != null) {
                        request.setHost(host);
                    }
					String port 			= getChildText(node_body, "Port");
                    if (port != null) {
                        request.setPort(port);
                    }
					String uri				= getChildText(node_body, "URI");
                    if (uri != null) {
                        request.setTargetUri(uri);
                    }
					String expires			= getChildText(node_body, "Expires");
                    if (expires != null) {
                        request.setAltUri(expires);
                    }
				}
				
				// Each Header must have both Name and Value, or the whole upload parse returns
				// false; every valid Header adds one param.
				if(childnode.getNodeName().equals("Header")) {
					String name 				= getChildText(node_body, "Name");
					String value 				= getChildText(node_body, "Value");
					if(name==null || value==null)
					{
						return false;
					}
					request.addParam(name,value);
				}
				
				
				// Same rule as Header, but the pair goes to addExtra.
				if(childnode.getNodeName().equals("Param")) {
					String name 				= getChildText(node_body, "Name");
					String value 				= getChildText(node_body, "Value");
					if(name==null || value==null)
					{
						return false;
					}
					request.addExtra(name,value);

				}
				if(childnode.getNodeName().equals("File")) {
					
					String name 				= getChildText(node_body, "Name");
                    if (name != null) {
                        request.setCookie(name);
                    }
					String type				= getChildText(node_body, "Type");
                    if (type != null) {
                        request.setBoundary(type);
                    }
				}
					
				else if(node_tag.equals("ResultFlag")) {
				
					if(parseResultFlag(childnode, request) == false) {
						return false;
					}
				}
					
				
			}
		}

		// The size comes from a local file named by request.getName(), so getName must be
		// non-null; new File(null) throws NullPointerException.
		String filename  = request.getName();
		File file = new File(filename);
		long expiresat = -1;
		if(file!=null && file.exists())
			expiresat = file.length();
		else{
			log.error("File Not found...");
		}
		// A missing file keeps -1 and fails the parse. An existing 2048-byte file stores 2048 via
		// setExpiresAt, the same field buildRequest writes as Size.
		if(expiresat == -1) {
			log.error(request.getCookie() + "File not found....");
			return false;
		}
		request.setExpiresAt(expiresat);
		
		if(request.getScheme() == null) {
			log.error("No Command.. ");
			return false;
		}
		if(request.getDomain() == null) {
			log.error("No Method.. ");
			return false;
		}
		if(request.getHost() == null) {
			log.error("No Host Address.. ");
			return false;
		}
		if(request.getCookie() == null) {
			log.error("No File name.. ");
			return false;
		}
			

		return true;		
			}

	
    // tag_name 첫 요소의 첫 자식 노드 값. 없으면 null.
    private static String getChildText(Element node_body, String tag_name) {
        NodeList list;

		// Returns the value of the first child node of the first matching descendant. This is null
		// when there is no match, when the element is empty, or when its first child is an
		// element.
		list = node_body.getElementsByTagName(tag_name);
		Element e = (Element)list.item(0);
		if(e==null) return null;

		NodeList c = e.getChildNodes();
		if(c.item(0)==null) return null;

		return c.item(0).getNodeValue();


	}
	
	private static boolean parseResultFlag(Node nd, TransferRequest request) {
		
		// 200 is added before any child is read. An HttpStatus child then passes a freshly built
		// list to setStatusCodes.
		request.addStatusCode(200);
		for(int i=0; i<nd.getChildNodes().getLength();i++){
			Node childnode = nd.getChildNodes().item(i);
			
			if(childnode.getNodeType()==Node.ELEMENT_NODE) {

				if(childnode.getNodeName().equals("HttpStatus")) {
					String status_list = childnode.getTextContent();
					// Status codes are colon-separated, e.g. "200:206" gives [200, 206]. An empty
					// part, a space or a non-number makes parseInt throw NumberFormatException,
					// which is not caught here.
					String[] splt = status_list.split(":");
					ArrayList<Integer> status_arry = new ArrayList<Integer>();
					for(String s:splt){
						int status = Integer.parseInt(s);
						status_arry.add(status);
					}
					request.setStatusCodes(status_arry);
				}
				else if(childnode.getNodeName().equals("Type")) {
					request.setSortOrder(childnode.getTextContent());
				}
				else if(childnode.getNodeName().equals("Tag")) {
					request.setMimeType(childnode.getTextContent());
				}
				else if(childnode.getNodeName().equals("Attrib")) {
					request.setCharset(childnode.getTextContent());
				}
				else if(childnode.getNodeName().equals("Succ")) {
					request.setEtag(childnode.getTextContent());
				}
				else if(childnode.getNodeName().equals("Body")) {
					request.setMimeHint(childnode.getTextContent());
				}
				else if(childnode.getNodeName().equals("Fail")) {
					// A Fail element with no Tag, Attrib or Error child makes the whole
					// result-flag parse, and so the file parse, return false.
					if(!parseResultFail2(childnode,request)) {
						log.error("parseResultFail(childnode,fileBean)==false");
						return false;
					}
					
				}
			}
		}
		return true;
	}
	
	private static boolean parseResultFail2(Node nd, TransferRequest request) {
		// ret becomes true once any recognized child has been applied, so an empty or unrecognized
		// Fail returns false.
		boolean ret = false;	//값이 설정됐는지 여부.

		for(int i=0; i<nd.getChildNodes().getLength();i++){
			Node childnode = nd.getChildNodes().item(i);

			if(childnode.getNodeType()==Node.ELEMENT_NODE) {
				

				if(childnode.getNodeName().equals("Tag")) {

					request.setRange(childnode.getTextContent());
					ret = true;
				}
				else if(childnode.getNodeName().equals("Attrib")) {

					request.setReferrer(childnode.getTextContent());
					ret = true;
				}
				else if(childnode.getNodeName().equals("Error")) {
					// The Error text becomes the header key and the Code attribute its value; a
					// missing attribute stores "".
					String code = ((Element) childnode).getAttribute("Code");
					String value = childnode.getTextContent();
		
					request.putHeader(value, code);
					ret = true;
				}
				
			}
		}
		
		return ret;
	}
	/**
     * @param nd     DownloadFile 노드
     */
	private static boolean parseDownloadFile(Node nd, TransferRequest request) {
    	

		// Unlike the upload path, this path checks no local file and does not require a file name.
		// Each sub-parser that returns false aborts the parse at once.
		for(int i=0; i<nd.getChildNodes().getLength();i++){
			Node childnode = nd.getChildNodes().item(i);

			if(childnode.getNodeType()==Node.ELEMENT_NODE) 
			{
			    String node_tag = childnode.getNodeName();


				// parseLocation uses getTextContent, so an empty element sets "" instead of being
				// skipped as getChildText would.
				if(childnode.getNodeName().equals("DownloadLocation")) {
					if(!parseLocation(childnode,request)) {
						log.error("parseLocation(childnode,fileBean)==false");
						return false;
					}
				}

				if(childnode.getNodeName().equals("Header")) {

					if(!parseHeader(childnode,request)) {
						return false;
					}
				}
				
				if(childnode.getNodeName().equals("Param")) {

					if(!parseParam(childnode,request)) {
						return false;
					}
				}
				if(childnode.getNodeName().equals("File")) {
					if(!parseFile(childnode,request)) {
						log.error("parseFile(childnode,fileBean)==false");
						return false;
					}
				}
				else if(node_tag.equals("ResultFlag")) {
				
					if(!parseResultFlag(childnode, request)) {
						return false;
					}
				}

			}
		}
			
		// The scheme check relies on parseResponse having called setScheme before this method.
		if(request.getScheme() == null) {
			log.error("No Command.. ");
			return false;
		}
		if(request.getDomain() == null) {
			log.error("No Method.. ");
			return false;
		}
		if(request.getHost() == null) {
			log.error("No Host Address.. ");
			return false;
		}
		
		return true;			
	}
	/**
     * @param nd   DownloadLocation Node
     */
	private static boolean parseLocation(Node nd, TransferRequest request) {

    	
		// Returns true if at least one known location child was applied, so a DownloadLocation
		// holding only unknown elements fails the download parse.
		boolean ret = false;	//하위에 파라미터가 있는지

		for(int i=0; i<nd.getChildNodes().getLength();i++){
			Node childnode = nd.getChildNodes().item(i);
			if(childnode.getNodeType()==Node.ELEMENT_NODE) {
				if(childnode.getNodeName().equals("Method")) {
					request.setDomain(childnode.getTextContent());
					ret = true;
				}
				else if(childnode.getNodeName().equals("HostAddr")) {
					request.setHost(childnode.getTextContent());
					ret = true;
				}
				else if(childnode.getNodeName().equals("Port")) {
					request.setPort(childnode.getTextContent());
					ret = true;
				}
				else if(childnode.getNodeName().equals("URI")) {
					request.setTargetUri(childnode.getTextContent());
					ret = true;
				}
				else if(childnode.getNodeName().equals("Expires")) {
					request.setAltUri(childnode.getTextContent());
					ret = true;
				}
				
			}
		}
    	

		return ret;
    }
	private static boolean parseParam(Node nd, TransferRequest request) {
		// The defaults are empty strings, so a Param missing Name or Value is still added with ""
		// for that part, e.g. a Param with only Name "a" adds a→"". With repeated Name children,
		// the last one wins.
		String param_name = "";
		String param_value = "";
    	boolean ret = false;     //하위에 파라미터가 있는지
		for(int i=0; i<nd.getChildNodes().getLength();i++){
			Node childnode = nd.getChildNodes().item(i);
			if(childnode.getNodeType()==Node.ELEMENT_NODE) {   //하위에 있는 노드들간 검색.
				if(childnode.getNodeName().equals("Name")) {
					param_name = childnode.getTextContent();
				}
				else if(childnode.getNodeName().equals("Value")) {
					param_value =  childnode.getTextContent();
				}
					
			}
		}
		if(param_name != null && param_value != null) {
			ret = true;
			request.addExtra(param_name, param_value);

		}

    	
        return ret;
    }
	/**
	 * Follows the same rules as parseParam but stores the pair through addParam.
	 */
	private static boolean parseHeader(Node nd, TransferRequest request) {

		boolean ret = false;     //하위에 파라미터가 있는지

		String param_name = "";
		String param_value = "";

		for(int i=0; i<nd.getChildNodes().getLength();i++){
			Node childnode = nd.getChildNodes().item(i);
			if(childnode.getNodeType()==Node.ELEMENT_NODE) {   //하위에 있는 노드들간 검색.
				if(childnode.getNodeName().equals("Name")) {
					param_name = childnode.getTextContent();
				}
				else if(childnode.getNodeName().equals("Value")) {
					param_value = childnode.getTextContent();
				}
			}
		}
		if(param_name != null && param_value != null) {
			ret = true;
			request.addParam(param_name, param_value);
		}

        return ret;
        
    }
	private static boolean parseFile(Node nd, TransferRequest request) {
		// Returns true if Name or Type was present. A File element with neither makes
		// parseDownloadFile return false.
		boolean ret = false;
		String name = null, type = null;
		for(int i=0; i<nd.getChildNodes().getLength();i++){
			Node childnode = nd.getChildNodes().item(i);
			if(childnode.getNodeType()==Node.ELEMENT_NODE) {
				if(childnode.getNodeName().equals("Name")) {
					name = childnode.getTextContent();
					
					request.setCookie(name);
					ret = true;
				}
				else if(childnode.getNodeName().equals("Type")) {
					type = childnode.getTextContent();
					request.setBoundary(type);
					ret = true;
				}
			}
		}
		
		return ret;

	}
}
