/*
 * Turns gateway XML responses into a list of StorageProviderInfo, an AuthToken or an
 * ErrorResponse. Each static method parses the string with a DOM builder whose entity resolver
 * gives empty content for every external entity. It then checks the root element's name and walks
 * only the root's direct element children, matching them by exact, case-sensitive name and
 * skipping unknown ones. Every failure is caught and logged: the storage parser returns a list,
 * while the token and error parsers return null.
 */
package pcloud.sync;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * http Response parser
 */
public class ResponseParser
{
	private static final Logger logger = LoggerFactory.getLogger(ResponseParser.class);

	/** Resolves every external entity to empty content */
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Returning an empty source instead of null makes the parser use it in place of any
			// external file or URL, so such entities expand to nothing.
			return new InputSource(new StringReader(""));
		}
	};

  /** parser */
	private ResponseParser()
  {
		// NOP
	}

  /**
   * <pre>
   *  xml tag parser
   *  input: Response XML
   *  output: list of Service provider
   *
   * </pre>
   *
   * @param retXml response Xml string
   * @return storageList: list of Service provider information
   */
  public static ArrayList parseStorageList(String retXml) {
	  //initialize StorageProviderList and current providers
		ArrayList storageInfoList = new ArrayList();
		StorageProviderInfo storage = null;

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			dBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);

			// A null retXml makes the StringReader constructor throw NullPointerException, which
			// the catch below turns into an empty list.
			InputSource is = new InputSource(new StringReader(retXml));
			final Document doc = dBuilder.parse(is);
			// Merges adjacent text nodes across the tree before the children are walked.
			doc.getDocumentElement().normalize();

			// The root must be exactly Response; otherwise the thrown IOException lands in the
			// catch and an empty list is returned.
			if ( !doc.getDocumentElement().getNodeName().equals("Response") ) {
				logger.error("Wrong root : "+doc.getDocumentElement().getNodeName());
				throw new IOException("Root Error");
			}

			NodeList rootChildren = doc.getDocumentElement().getChildNodes();
			for ( int ni=0 ; ni<rootChildren.getLength() ; ni++ ) {
				Node node = rootChildren.item(ni);
				logger.debug("node:"+node.getNodeType() + ", " +node.getNodeName());
				// Whitespace between elements appears as text nodes, so only element nodes are
				// examined.
				if ( node.getNodeType() != Node.ELEMENT_NODE ){
					continue;
				}
				// Each matching element becomes one new StorageProviderInfo, so two matching
				// elements give two entries even when their SpName values are equal.
				if ( node.getNodeName().equals("ServicProvider") ) {
					storage = new StorageProviderInfo();
					NodeList children = node.getChildNodes();
					for ( int i=0 ; i<children.getLength() ; i++ ) {
						Node child = children.item(i);
						if ( child.getNodeType() != Node.ELEMENT_NODE ) continue;
						String itemName = child.getNodeName();
						// Elements other than SpName, LoginStatus and TokenStatus are read but not kept
						if ( itemName.equals("Name") ) {
							child.getTextContent();
						}else if ( itemName.equals("SpName") ) {
							// If a child element repeats, its later value overwrites the earlier
							// one in the same provider.
							String temp = child.getTextContent();
							storage.setSpName(temp);
						}else if ( itemName.equals("Type") ) {
							child.getTextContent();
						}else if ( itemName.equals("Url") ) {
							child.getTextContent();
						}else if ( itemName.equals("IsOAuth") ) {
							child.getTextContent();
						}else if ( itemName.equals("PublicLink") ) {
							child.getTextContent();
						}else if ( itemName.equals("Icon") ) {
							// Icon is walked one level deeper for its Small, Middle and Large
							// children.
							NodeList iconChildren = child.getChildNodes();
							for ( int j=0 ; j<iconChildren.getLength() ; j++ ) {
								Node subChild = iconChildren.item(j);
								if ( subChild.getNodeType() != Node.ELEMENT_NODE ) continue;
								String subItemName = subChild.getNodeName();
								if ( subItemName.equals("Small") ) {
									subChild.getTextContent();
								}else if ( subItemName.equals("Middle") ) {
									subChild.getTextContent();
								}else if ( subItemName.equals("Large") ) {
									subChild.getTextContent();
								}
							}
						}else if ( itemName.equals("LoginStatus") ) {
							String temp = child.getTextContent();
							storage.setLoginStatus(temp);
						}else if ( itemName.equals("TokenStatus") ) {
							String temp = child.getTextContent();
							storage.setTokenStatus(temp);
						}
					}

					logger.info("storageInfoList add");
					// Added even when none of the kept fields appeared, leaving all three getters
					// null.
					storageInfoList.add(storage);
				}
			}

		}catch(Exception ex) {
			// Providers added before the failure stay in the returned list, so a partial result
			// looks the same as a complete one.
			logger.error(ex.getMessage());
		}
		return storageInfoList;
	}

	/**
	 * xml tag parser
	 * @param retXml response Xml string
	 * @return parsed token, or null on error
	 */
	public static AuthToken parseAuthToken(String retXml) {
		AuthToken authToken = null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			dBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);

			InputSource is = new InputSource(new StringReader(retXml));
			final Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			if ( !doc.getDocumentElement().getNodeName().equals("Response") ) {
				logger.error("Wrong root : "+doc.getDocumentElement().getNodeName());
				throw new IOException("Root Error");
			}

			NodeList rootChildren = doc.getDocumentElement().getChildNodes();
			// Created only after the root check, so a wrong root returns null, while a correct
			// root with no known children yields a token whose fields are all null.
			authToken = new AuthToken();
			for ( int ni=0 ; ni<rootChildren.getLength() ; ni++ ) {
				Node node = rootChildren.item(ni);
				logger.debug("node:"+node.getNodeType() + ", " +node.getNodeName());
				if ( node.getNodeType() != Node.ELEMENT_NODE ){
					continue;
				}
				// A repeated element overwrites the earlier value, and names are case-sensitive,
				// so an AccountId element would not match AccountID.
				if ( node.getNodeName().equals("AccessToken") ) {
					authToken.setAccessToken(node.getTextContent());
					continue;
				}
				if ( node.getNodeName().equals("TokenSecret") ) {
					authToken.setTokenSecret(node.getTextContent());
					continue;
				}
				if ( node.getNodeName().equals("ExpireTime") ) {
					authToken.setExpireTime(node.getTextContent());
					continue;
				}
				if ( node.getNodeName().equals("AccountID") ) {
					authToken.setAccountId(node.getTextContent());
					continue;
				}
				if ( node.getNodeName().equals("LastLoginTime") ) {
					authToken.setLastLoginTime(node.getTextContent());
					continue;
				}

			}
		}catch(Exception ex) {
			logger.error(ex.getMessage());
			// Resetting to null drops a token that was partly filled before the failure.
			authToken = null;
		}
		return authToken;
	}

	public static ErrorResponse parseErrorResponse(String retXml)
	{
		// Created before parsing, unlike in parseAuthToken, so a correct root with no code or
		// message gives an object with null fields rather than null.
		ErrorResponse error = new ErrorResponse();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			dBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);

			InputSource is = new InputSource(new StringReader(retXml));
			final Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			// This root is the lower-case name error, not the Response root the other two parsers
			// require.
			if ( !doc.getDocumentElement().getNodeName().equals("error") )
			{
				logger.error("Wrong root : "+doc.getDocumentElement().getNodeName());
				throw new IOException("Root Error");
			}

			NodeList rootChildren = doc.getDocumentElement().getChildNodes();
			for ( int ni=0 ; ni<rootChildren.getLength() ; ni++ ) {
				Node node = rootChildren.item(ni);
				logger.debug("node:"+node.getNodeType() + ", " +node.getNodeName());
				if ( node.getNodeType() != Node.ELEMENT_NODE ){
					continue;
				}
				if ( node.getNodeName().equals("code") ) {
					error.setCode(node.getTextContent());
					continue;
				}else if ( node.getNodeName().equals("message") ) {
					error.setMessage(node.getTextContent());
					continue;
				}else if ( node.getNodeName().equals("resource") ) {
					// The resource element's text is read and dropped.
					node.getTextContent();
					continue;
				}
			}
		}catch(Exception ex) {
			logger.error(ex.getMessage());
			// Any failure, including a wrong root or null input, returns null, so callers must
			// check before reading code or message.
			error = null;
		}
		return error;
	}
}
