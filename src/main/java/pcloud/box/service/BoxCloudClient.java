/*
 * Talks to the Box REST API over HTTP for a cloud-sync layer. It reads the user's account, finds a
 * media-share folder and its category folders, pages through folder listings, deletes files,
 * creates folders, and builds XML documents that describe an upload or a download for another
 * component to carry out. Most requests send the access token as a Bearer header and hand the
 * response text to a shared BoxResponseParser. A GatewayException from the base class's fetch
 * helpers is rethrown with its code kept, while other failures are logged and turned into null,
 * empty or false results. Listing runs in pages of pageSize items: getTotalPages derives the page
 * count from the folder's total_count, and listFolderItems takes the item offset as its page
 * token.
 */
package pcloud.box.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import link.util.system.HttpClientFactory;
import pcloud.media.DidlItem;
import pcloud.media.MediaType;
import pcloud.sync.AuthToken;
import pcloud.sync.BaseItem;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync.FileCheckListener;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.FileListing;
import pcloud.sync.GatewayException;
import pcloud.sync.HttpFileClient;
import pcloud.transfer.TransferRequest;
import pcloud.sync2.SharePlayLibraryManager;

/**
 * One shared instance serves all callers; its only state is the parser and the fixed page size,
 * and upload building caches the root folder tree through BoxNet.setRootFolder.
 */
public class BoxCloudClient extends HttpFileClient implements FileCheckListener {
	
	/**
	 * Turns Box JSON responses into user info, folder-id maps and file lists, and maps HTTP status
	 * codes to log messages; created once per instance.
	 */
	private BoxResponseParser parser = null;
    private final static Logger logger = LoggerFactory.getLogger( BoxCloudClient.class );
    /**
     * Items per listing page; it is sent as the limit query value and is the divisor in
     * getTotalPages.
     */
    private int pageSize = 1000;

    /**
     * Private so outside callers go through getInstance; buildUploadXml inside this class still
     * constructs its own instance to load the root folder.
     */
    private BoxCloudClient(){
        this.parser = new BoxResponseParser();
    }

    /**
     * Returns the lazily created shared instance; the holder class is initialised on the first
     * call, and JVM class initialisation creates the instance once, even across threads.
     */
    public static BoxCloudClient getInstance() {
		return BoxNetHolder.instance ;
	}

	private static class BoxNetHolder {
        private static final BoxCloudClient instance = new BoxCloudClient(); 

	}



	/**
	 * Get Account information
	 * "https://api.box.com/2.0/users/me" -H "Authorization: Bearer ACCESS_TOKEN"
	 * 
	 * @param accessToken
	 * @return
	 * @throws GatewayException
	 */
	public UserInfo getUserInfo(String accessToken ) {

		
        // Fetches the profile of the token's owner from users/me and returns the parsed info, or
        // null when no body comes back or a non-gateway error occurs.
        logger.info(" + BoxNetRequest.requestUserName");

        String url = "https://api.box.com/2.0/users/me" ;
        
        // Only whether a token was given is logged, never the token itself.
        logger.debug("token:"+(accessToken != null ? "****" : null));
        logger.debug("url:"+url);
        
        
        
        try {        	
        	ArrayList<Header> headers = new ArrayList<Header>();

    		headers.add(new BasicHeader("Connection", "keep-alive"));
    		// Box expects the OAuth access token as a Bearer credential; every request in this
    		// class sends it in this form.
    		headers.add(new BasicHeader("Authorization", "Bearer "+accessToken));

    		String text = this.getTextWithHeaders(url, headers);
    		
    		if ( text != null ) {
    			return parser.parseUserInfo( text );	
    		}

        } catch ( GatewayException ge ) {
            ge.printStackTrace();
            // Re-wrapping keeps the original error code, so callers can still branch on it.
            throw GatewayException.create(ge.getCode(), "While executing reqDeleteFile "+ge.getMessage());            	        	
        } catch(Exception e) {
            e.printStackTrace();        	
		}     
        
        return null;	
	}
	
	/** Get the id of the link folder found under the root folder
	 * 
	 * @param accessToken unique token
	 * @return Link Root folderId
	 * @throws GatewayException
	 */
	private String getLinkRootFolderId(String accessToken) {
        // Reads folder 0, which Box uses for the account's root, and asks the parser for the id of
        // the link folder inside it; returns an empty string when no body comes back or a
        // non-gateway error occurs.
        logger.info(" + BoxRequest.requestFolderLoading");
        
        String folderId = "";
        
        String url = "https://api.box.com/2.0/folders/0";

        logger.debug("token:"+(accessToken != null ? "****" : null));
        logger.debug("url:"+url);

        try {
        	ArrayList<Header> headers = new ArrayList<Header>();

    		headers.add(new BasicHeader("Connection", "keep-alive"));
    		headers.add(new BasicHeader("Authorization", "Bearer "+accessToken));

    		String text = this.getTextWithHeaders(url, headers);
    		
    		if ( text != null ) {
    			folderId =  parser.parseLinkFolderId( text );	
    		}

        } catch ( GatewayException ge ) {
            ge.printStackTrace();
            throw GatewayException.create(ge.getCode(), "While executing reqDeleteFile "+ge.getMessage());            	        	
        } catch(Exception e) {
            e.printStackTrace();        	
		}     
        return folderId;		
	}

	/**
	 * Loads the link folder and its media category folders.
	 * curl https://api.box.com/2.0/folders/0
	 *	-H "Authorization: Bearer ACCESS_TOKEN"	
	 * 
	 * @param accessToken
	 * @param categoryKey category to keep, or null for all categories
	 */
	public FileItem2 loadFolder(String accessToken, String categoryKey ) { 
        // Two requests run in order: the root lookup that finds the link folder's id, then that
        // folder itself, whose children the parser maps from category name to folder id. If the
        // lookup returned an empty string, the second URL ends in folders/ with no id.
        logger.info(" + BoxRequest.requestFolderLoading");

        String rootId = "";		
        String url = "";

        Map<String,String> categoryMap = new HashMap<String, String>();
        Map<String,String> mediaCategoryMap = null;
        
        rootId = getLinkRootFolderId(accessToken);
        url = "https://api.box.com/2.0/folders/"+rootId;
        
        logger.debug("token:"+(accessToken != null ? "****" : null));
        logger.debug("url:"+url);

        try {
        	ArrayList<Header> headers = new ArrayList<Header>();

    		headers.add(new BasicHeader("Connection", "keep-alive"));
    		headers.add(new BasicHeader("Authorization", "Bearer "+accessToken));

    		String text = this.getTextWithHeaders(url, headers);
    		
    		if ( text != null ) {
				// The returned item is a synthetic folder; its properties map carries the
				// category-to-id pairs callers read later.
				FileItem2 folder = new FileItem2();
				folder.setName("RootOneDepthFolderInfo");

				mediaCategoryMap = parser.parseMediaFolderIds(text);
				
    			if (categoryKey != null) {
    				// Only the requested category folder is kept

    				String category = categoryKey;
    				// The caller's key is translated to the category name that keys the parser's
    				// map; if no child folder has that name, the lookup yields null and the
    				// returned folder gets a null id.
    				category = CloudStorageSyncManager.getInstance().toCategoryName(category);
    				
    				// get folder Id
    				String folderId = mediaCategoryMap.get(category);
    				categoryMap.put(category, folderId);
    				
    				folder.setProperties(categoryMap);
    				folder.setId(folderId);
    				// If the translated category name is X, the path becomes /Media Share/X and
    				// the id is that child folder's id.
    				folder.setFolderPath("/Media Share/"+category);
    				
				} else {
					
					// Without a key, every category pair is kept and the folder stands for the
					// link folder itself.
					folder.setProperties(mediaCategoryMap);
					folder.setId(rootId);
					folder.setFolderPath("/Media Share");
				}	    			
    			
    			
    			return folder;
    		}

        } catch ( GatewayException ge ) {
            ge.printStackTrace();
            throw GatewayException.create(ge.getCode(), "While executing reqDeleteFile "+ge.getMessage());            	        	
        } catch(Exception e) {
            e.printStackTrace();        	
		}     
        
        return null;
    }	

	/** Opens a stream on the given url using the access token
	 * 
	 * @param url
	 * @param accessToken
	 * @return
	 * @throws GatewayException
	 */
	public InputStream openFileStream(String url, String accessToken ) { 

        // Opens an authenticated GET on any given URL and returns the base class's stream
        // unchanged, or null when none comes back or a non-gateway error occurs.
        logger.info("+ BOXSyncRequest.requestFileData() ");
        
        try {        	
        	ArrayList<Header> headers = new ArrayList<Header>();

    		headers.add(new BasicHeader("Connection", "keep-alive"));
    		headers.add(new BasicHeader("Authorization", "Bearer "+accessToken));

    		InputStream is = this.getStream(url, headers);
    		
    		if ( is != null ) {
    			return is;
    		}

        } catch ( GatewayException ge ) {
            ge.printStackTrace();
            throw GatewayException.create(ge.getCode(), "While executing reqDeleteFile "+ge.getMessage());            	        	
        } catch(Exception e) {
            e.printStackTrace();        	
		}     
        
        return null;	
	}

	/**
	 * Reads item_collection.total_count of a folder.
	 * 
	 * curl 
	 *   "https://api.box.com/2.0/folders/12345" 
	 *   -H "Authorization: Bearer ACCESS_TOKEN" 
	 *   
	 * @param authToken
	 * @param folderInfo
	 * @return
	 */
	private int countFolderItems( AuthToken authToken, FileItem2 folderInfo ) {	

        // Fetches the folder's own metadata rather than its items; Box includes an item_collection
        // object in it whose total_count is the number of children.
        logger.info("reqListDirectory ..... ");
        
        String url = "https://api.box.com/2.0/folders/"+folderInfo.getId();

        logger.info("reqListDirectory url : "+url);
        
		try {		
			ArrayList<Header> headers = new ArrayList<Header>();
			
			headers.add(new BasicHeader("Connection", "keep-alive"));
			headers.add(new BasicHeader("Authorization", "Bearer "+authToken.getAccessToken()));

			String jsonText = this.getTextWithHeaders(url, headers);
			
			if ( jsonText != null ) {
				////////////////////////////////////////////////////////////////////////////////////////////
				// Parsing to fetch total item count from item_collection
				JSONObject json;
				try {
					json = new JSONObject(jsonText);
					// getJsonString returns a nested object as JSON text, so the text is parsed
					// again to reach total_count.
					String item_collection = getJsonString(json, "item_collection");
					
					json = new JSONObject(item_collection) ;
					String count = getJsonString(json, "total_count");
					
					// A malformed body is caught just below and logged, and the method then falls
					// through to the 0 result.
					return Integer.parseInt(count); 
				} catch (JSONException e) {
					e.printStackTrace();
				}							
			}

		} catch ( GatewayException ge ) {
            ge.printStackTrace();
            throw GatewayException.create(ge.getCode(), "While executing reqUserInfo "+ge.getMessage());            	
		} 
		
		// Reached when no body comes back or it cannot be parsed; getTotalPages then reports 0
		// pages.
		return 0;
	}
	
	/** Get folder Items
	 * 
	 * Without a page token the folder itself is requested; with a page token its items are requested,
	 * paged with limit and offset.
	 * 
	 * curl https://api.box.com/2.0/folders/12345/items?fields=name,size,content_created_at,content_modified_at,item_collection&limit=1000&offset=0
	 *	-H "Authorization: Bearer ACCESS_TOKEN"
	 * 
	 * @param authToken
	 * @param folderInfo : folder
	 * @param pageToken : offset
	 * @return
	 * @throws GatewayException
	 */
	public FileList listFolderItems(AuthToken authToken, FileItem2 folderInfo, String pageToken) { 

        // The page token decides the request. A null token fetches the folder's own metadata. An
        // empty token fetches its items with Box's default paging. Any other value fetches at most
        // pageSize items, starting at that offset.
        logger.info("reqListDirectory ..... ");
        
        String url = "";
        
		if ( pageToken != null ) {
			// The fields parameter asks Box for only the named attributes of each entry.
			url = "https://api.box.com/2.0/folders/"+folderInfo.getId()+"/items?fields=name,size,content_created_at,content_modified_at,item_collection" ;
		} else { 
			url = "https://api.box.com/2.0/folders/"+folderInfo.getId() ;
		}

		if( pageToken != null && !pageToken.isEmpty() ) {
			StringBuilder builder = new StringBuilder();
			builder.append(url) ;			
			builder.append("&limit="+this.pageSize);
			// Example: token 2000 with pageSize 1000 appends &limit=1000&offset=2000, which
			// returns items 2000 to 2999, the third page; the token is an item offset, not a page
			// number.
			builder.append("&offset="+pageToken);
			url  = builder.toString();
		}

        logger.info("reqListDirectory url : "+url);

		try {		
			ArrayList<Header> headers = new ArrayList<Header>();
			
			headers.add(new BasicHeader("Connection", "keep-alive"));
			headers.add(new BasicHeader("Authorization", "Bearer "+authToken.getAccessToken()));

			String jsonText = this.getTextWithHeaders(url, headers);
			
			if ( jsonText != null ) {
				// The parser receives the folder path along with the body; a missing body returns
				// null, which checkFile treats as a failed listing.
				return  parser.parseFileList(jsonText, folderInfo.getFolderPath()); 				
			}

		} catch ( GatewayException ge ) {
            ge.printStackTrace();
            throw GatewayException.create(ge.getCode(), "While executing reqUserInfo "+ge.getMessage());            	
		} 
		
		return null;		
	}

	/**
	 * curl 
	 *   https://api.box.com/2.0/files/12345 
	 *   -H "Authorization: Bearer ACCESS_TOKEN" 
	 *   -X DELETE
	 * 	 
	 * @param accessToken
	 * @param fileId
	 * @return
	 * @throws GatewayException
	 */
	public boolean deleteFile(String accessToken, String fileId ) {

        // Uses its own client and reads only the status. 204 No Content means deleted and returns
        // true, 401 throws a GatewayException, and any other status or I/O failure is logged and
        // returns false.
        logger.info("+ BOXSyncRequest.requestFileDelete() ");
        
        String url = "https://api.box.com/2.0/files/"+fileId ;
        
		DefaultHttpClient httpClient = HttpClientFactory.getInstance().createHttpClient();

        logger.debug("url:"+url);
        
		HttpDelete httpDelete = new HttpDelete(url);
		
		httpDelete.setHeader("Connection", "keep-alive");
		httpDelete.setHeader("Authorization", "Bearer "+accessToken);

		try {
			
			HttpResponse response = httpClient.execute(httpDelete);
			
			int status = response.getStatusLine().getStatusCode();
			
			if(status == HttpStatus.SC_NO_CONTENT){ 
				return true;				
			} else {
				logger.error("Box Status : "+status);
				logger.error(parser.getErrorMessage(status));

				if ( status == 401 ) {
					throw GatewayException.create(status+"", "UNAUTHORIZED_401");					
				}				
			}			
			
		} 
		catch (ClientProtocolException e) {
			logger.error( e.getMessage() );
		}
		catch (IOException e) {
			logger.error( e.getMessage() );
		}
		
		return false;
	}

	/**
	 * Produces the XML job description for an upload to Box: where to POST, which header and form
	 * fields to send, and how to judge the reply. Returns an empty string when there is no token,
	 * when the music library lookup throws, or when building the document fails.
	 */
	public String buildUploadXml(TransferRequest request, AuthToken authToken) {
		
		if( authToken ==null ) {
            return "";
        }
		
		// The root folder tree is cached; on first use it is loaded with a null category, so its
		// properties hold every category folder id, and it is then stored for later calls.
		BaseItem cloudFolder = BoxNet.getInstance().getRootFolder();
		
		if ( cloudFolder == null ) {
        	BoxCloudClient manager = new BoxCloudClient();
			cloudFolder = manager.loadFolder( authToken.getAccessToken(), null );

			// Set the clouduserinfo to BoxVolumeManager
			BoxNet.getInstance().setRootFolder(cloudFolder);
		}
		
		String folderId="";
		
		if ( cloudFolder != null ) {
			// The target folder id comes from findPropertyValue with the request and the tree; if
			// the tree could not be loaded, the id stays empty.
			folderId = findPropertyValue(request, cloudFolder);
		}
		
		// Music uploads go one level deeper, into a subfolder named after the track's performer.
		// The key comparison ignores case, so MUSIC and Music both match.
		if( request.getUploadKey().toLowerCase().equals("music")) {
			String artistName = "";
			
			DidlItem audio = null;
			
			try {
				// The audio item is looked up by the request's label in the user's library; if
				// this throws, the whole upload description is abandoned with an empty string.
				audio = (DidlItem)SharePlayLibraryManager.getInstance(request.getUserName())
					.getItemByType(MediaType.Audio, request.getLabel(), request.getAuthToken() );
			} catch (Exception e) { 
				logger.error(e.getMessage());
				return "";
			}

			if( audio != null ) {
		        CloudStorageSyncManager manager = CloudStorageSyncManager.getInstance();
		        // The performer name is sanitised before it becomes a Box folder name; if no audio
		        // item was found, the name stays empty.
		        artistName = manager.sanitizeFolderName("box", audio.getPerformer());
				
			}			
			
			// createFolder returns the new or already existing artist folder id. On most other
			// statuses it returns the category folder id, and on I/O or JSON failures an empty
			// string. That id becomes parent_id below.
			folderId = createFolder(artistName, authToken.getAccessToken(), folderId);
			
		}
		
		String upload_xml = "";
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element rootEle = doc.createElement("Response");
			doc.appendChild(rootEle);
			
			// UploadFile

			String strMethod = "POST";
			String strHost = "upload.box.com";
			String strPort = "443";
			// Uploads go to Box's separate upload host, not to api.box.com.
			String strURI = "https://" + strHost + "/api/2.0/files/content"; 
			
			//UploadFile element
			Document document = doc;
			Element uploadFile_ele = document.createElement("UploadFile");
			//Set isResumable attribute to UploadFile element
			Attr isResumable = document.createAttribute("isResumable");
			isResumable.setValue("false");
			uploadFile_ele.setAttributeNode(isResumable);
			
			//UploadLocation » Method element
			Element uploadLocation_ele = document.createElement("UploadLocation");
			
			Element method_ele = document.createElement("Method");
			method_ele.appendChild(document.createTextNode( strMethod ));
			uploadLocation_ele.appendChild(method_ele);
			//UploadLocation » HostAddr element
			Element hostAddr_ele = document.createElement("HostAddr");
			hostAddr_ele.appendChild(document.createTextNode("https://upload.box.com"));
			uploadLocation_ele.appendChild(hostAddr_ele);
			//UploadLocation » Port element
			Element port_ele = document.createElement("Port");
			port_ele.appendChild(document.createTextNode( strPort ));
			uploadLocation_ele.appendChild(port_ele);
			//UploadLocation » URI element
			Element uri_ele = document.createElement("URI");
			uri_ele.appendChild(document.createTextNode( strURI ));
			uploadLocation_ele.appendChild(uri_ele);
			
			uploadFile_ele.appendChild(uploadLocation_ele);
			
			//UploadFile » Header element
			Element header_ele = document.createElement("Header");

			//UploadFile » Header » Name element
			Element name_ele = document.createElement("Name");
			name_ele.appendChild(document.createTextNode("Authorization"));
			header_ele.appendChild(name_ele);
			//UploadFile » Header » Value element
			Element value_ele = document.createElement("Value");
			// The access token is written into the document, which is why the finished XML is not
			// logged.
			value_ele.appendChild(document.createTextNode("Bearer "+ authToken.getAccessToken() ));
			header_ele.appendChild(value_ele);

			uploadFile_ele.appendChild(header_ele);
			
			//UploadFile » Param element
			Element param_ele_filename = document.createElement("Param");
			//UploadFile » Param » Name element
			Element param_name_ele = document.createElement("Name");
			param_name_ele.appendChild(document.createTextNode("filename"));
			param_ele_filename.appendChild(param_name_ele);
			//UploadFile » Param » Value element
			Element param_value_ele = document.createElement("Value");
			// The filename form field takes its value from the request's cookie field.
			param_value_ele.appendChild(document.createTextNode(request.getCookie()));
			param_ele_filename.appendChild(param_value_ele);

			uploadFile_ele.appendChild(param_ele_filename);
			
			//UploadFile » Param element
			Element param_ele_parentid = document.createElement("Param");
			//UploadFile » Param » Name element
			param_name_ele = document.createElement("Name");
			param_name_ele.appendChild(document.createTextNode("parent_id"));
			param_ele_parentid.appendChild(param_name_ele);
			//UploadFile » Param » Value element
			param_value_ele = document.createElement("Value");
			// parent_id is the folder resolved above; for music, that is the artist subfolder.
			param_value_ele.appendChild(document.createTextNode(folderId));
			param_ele_parentid.appendChild(param_value_ele);

			uploadFile_ele.appendChild(param_ele_parentid);
			
			// An element built from the request by toXmlElement is appended after the form
			// parameters.
			uploadFile_ele.appendChild(toXmlElement(request, document));
			
			//ResultFlag => HttpStatus
			Element resultFlag_ele = document.createElement("ResultFlag");
			//HttpStatus
			Element httpStatus_ele = document.createElement("HttpStatus");
			// ResultFlag records the expected success status 200, a JSON body, the tag total_count
			// and the success value 1; the Fail block that follows names the status tag and lists
			// Box error codes with their texts.
			httpStatus_ele.appendChild(document.createTextNode("200"));
			resultFlag_ele.appendChild(httpStatus_ele);
			//Type = JSON
			Element type_ele = document.createElement("Type");
			type_ele.appendChild(document.createTextNode("JSON"));
			resultFlag_ele.appendChild(type_ele);
			//Tag
			Element tag_ele = document.createElement("Tag");
			tag_ele.appendChild(document.createTextNode("total_count"));
			resultFlag_ele.appendChild(tag_ele);
			//Succ
			Element succ_ele = document.createElement("Succ");
			succ_ele.appendChild(document.createTextNode("1"));
			resultFlag_ele.appendChild(succ_ele);
			//Fail
			Element fail_ele = document.createElement("Fail");
			//Tag
			tag_ele = document.createElement("Tag");
			tag_ele.appendChild(document.createTextNode("status"));
			fail_ele.appendChild(tag_ele);
			//400
			Element error_ele = document.createElement("Error");
			//set element attribute code
			Attr code = document.createAttribute("Code");
			code.setValue("400");
			error_ele.setAttributeNode(code);
			error_ele.appendChild(document.createTextNode("Bad Request"));
			fail_ele.appendChild(error_ele);
			//401
			error_ele = document.createElement("Error");
			//set element attribute code
			code = document.createAttribute("Code");
			code.setValue("401");
			error_ele.setAttributeNode(code);
			error_ele.appendChild(document.createTextNode("Unauthorized Access"));
			fail_ele.appendChild(error_ele);
			//403
			error_ele = document.createElement("Error");
			//set element attribute code
			code = document.createAttribute("Code");
			code.setValue("403");
			error_ele.setAttributeNode(code);
			error_ele.appendChild(document.createTextNode("Forbidden"));
			fail_ele.appendChild(error_ele);
			//404
			error_ele = document.createElement("Error");
			//set element attribute code
			code = document.createAttribute("Code");
			code.setValue("404");
			error_ele.setAttributeNode(code);
			error_ele.appendChild(document.createTextNode("Not Found"));
			fail_ele.appendChild(error_ele);
			//405
			error_ele = document.createElement("Error");
			//set element attribute code
			code = document.createAttribute("Code");
			code.setValue("405");
			error_ele.setAttributeNode(code);
			error_ele.appendChild(document.createTextNode("Method Not Allowed"));
			fail_ele.appendChild(error_ele);
			//409
			error_ele = document.createElement("Error");
			//set element attribute code
			code = document.createAttribute("Code");
			code.setValue("409");
			error_ele.setAttributeNode(code);
			error_ele.appendChild(document.createTextNode("Conflict"));
			fail_ele.appendChild(error_ele);
			//429
			error_ele = document.createElement("Error");
			//set element attribute code
			code = document.createAttribute("Code");
			code.setValue("429");
			error_ele.setAttributeNode(code);
			error_ele.appendChild(document.createTextNode("Too Many Request"));
			fail_ele.appendChild(error_ele);
			//507
			error_ele = document.createElement("Error");
			//set element attribute code
			code = document.createAttribute("Code");
			code.setValue("507");
			error_ele.setAttributeNode(code);
			error_ele.appendChild(document.createTextNode("Insufficient Storage"));
			fail_ele.appendChild(error_ele);

			resultFlag_ele.appendChild(fail_ele);
			
			uploadFile_ele.appendChild(resultFlag_ele);

			rootEle.appendChild(uploadFile_ele);
			// documentToString serialises the whole tree; on any exception the method returns the
			// empty string set above.
			upload_xml = documentToString(doc);
			
			// The XML carries the access token, so its content is not logged
			logger.info("Upload XML created");
			
		} catch (ParserConfigurationException e) {
			logger.error("getBoxUploadXML : ParserConfigurationException Error" + e.getMessage());
		} catch (Exception e) {
			logger.error("getBoxUploadXML : TransformerException Error" + e.getMessage());
		} 
		return upload_xml;
	}

	/**
	 * Builds the XML job description for a download: a GET against the target URI with an expected
	 * status of 200. The URI is resolved once and stored on the request, so later calls for the
	 * same request skip the lookup.
	 */
	public String buildDownloadXml(TransferRequest request, AuthToken authToken) {
		String download_xml = "";

		try {
			String strURI = request.getTargetUri();
			
			//If it is not set, make it.
			if ( strURI == null || strURI.isEmpty() ) {
				// The request's file name is passed as the Box file id. getFileUrl returns an
				// empty string when there is no token or Box does not answer with a redirect, and
				// that empty value is then stored and written into the XML.
				strURI = getFileUrl( request.getFileName(), authToken );
				request.setTargetUri(strURI);
			}
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();

			Element rootEle = doc.createElement("Response");
			doc.appendChild(rootEle);
			//DownloadFile element
			Element downloadFile_ele = doc.createElement("DownloadFile");

			//DownloadFile » DownloadLocation element
			Element downloadLocation_ele = doc.createElement("DownloadLocation");

			//DownloadLocation » Method element
			Element method_ele = doc.createElement("Method");
			method_ele.appendChild(doc.createTextNode("GET"));
			downloadLocation_ele.appendChild(method_ele);
			//DownloadLocation » HostAddr element
			Element hostAddr_ele = doc.createElement("HostAddr");
			// HostAddr names Box's download host, while URI carries the full URL taken from the
			// redirect.
			hostAddr_ele.appendChild(doc.createTextNode("dl.boxcloud.com"));
			downloadLocation_ele.appendChild(hostAddr_ele);
			//DownloadLocation » URI element
			Element uri_ele = doc.createElement("URI");
			uri_ele.appendChild(doc.createTextNode(strURI));
			downloadLocation_ele.appendChild(uri_ele);

			downloadFile_ele.appendChild(downloadLocation_ele);
			//ResultFlag
			Element resultFlag_ele = doc.createElement("ResultFlag");
			//HttpStatus
			Element httpStatus_ele = doc.createElement("HttpStatus");
			httpStatus_ele.appendChild(doc.createTextNode("200"));
			resultFlag_ele.appendChild(httpStatus_ele);

			//add ResultFlag => downloadFile_ele
			downloadFile_ele.appendChild(resultFlag_ele);

			//add downloadFile_ele => root element
			rootEle.appendChild(downloadFile_ele);

			download_xml = documentToString(doc);
			if ( download_xml == null ) {
				logger.info("Downloadload XML is null");
			} else { 
				// Unlike the upload XML, this one is logged in full; it holds the download URL but
				// no token.
				logger.info("Downloadload XML:" + download_xml);
				}
		} catch (ParserConfigurationException e) {
			logger.error("getBoxDownloadXML : ParserConfigurationException Error" + e.getMessage());
		} catch (Exception e) {
			logger.error("getBoxDownloadXML : TransformerException Error" + e.getMessage());
		} 
		return download_xml;
	}
	
	/**
	 * Requests /files/id/content without following redirects and returns
	 * the temporary download URL from the Location header of the 302 response.
	 *
	 *	curl https://api.box.com/2.0/files/12345/content
	 *	  -H "Authorization: Bearer ACCESS_TOKEN"
	 * 
	 * @param fileId
	 * @param authToken
	 * @return
	 */

	private String getFileUrl( String fileId, AuthToken authToken ) {

		// Without a token, no request is made.
		if( authToken == null ) {
			return "";
		}
		
		String tempURL ="";
		
		try {
			DefaultHttpClient httpClient = HttpClientFactory.getInstance().createHttpClient();

        	String url = "https://api.box.com/2.0/files/"+ fileId +"/content";
    		HttpParams params = httpClient.getParams();
    		// Redirect handling is switched off so that the 302 reaches this code and its Location
    		// header can be read, instead of the client following it to the file body.
    		params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
    		
    		HttpGet httpGet = new HttpGet(url);
    		httpGet.setParams(params); 

    		httpGet.setHeader("Authorization", "Bearer "+authToken.getAccessToken());
			
			HttpResponse response = httpClient.execute(httpGet);
			
			int status = response.getStatusLine().getStatusCode();
			
			// Box answers a content request with 302 Found, pointing at a short-lived download
			// URL.
			if(status == HttpStatus.SC_MOVED_TEMPORARILY){ 
			    logger.error("HttpStatus.FOUND_302 : "+status);
				
				String Key = "";
				String Value = "";
					
				Header[] headers = response.getHeaders("Location");
					
				// If several Location headers come back, the last one wins; if there are none, the
				// URL stays empty.
				for (Header header : headers) {			       
					  Key = header.getName();
					  Value = header.getValue();
			          logger.info("Key : " + Key + " ,Value : " + Value);
				}
				// Box Temp Download URL
				tempURL = Value;		
				logger.info("BOX Storage TempDownloadURL : "+tempURL);	
			} else { 
				logger.error(""+"Box Status : "+status);
				logger.error(""+parser.getErrorMessage(status));

				// 401 is the only status turned into an exception; any other status leaves the
				// empty URL.
				if ( status == 401 ) {
					throw GatewayException.create(status+"", "UNAUTHORIZED_401");					
				}
			}
			
		} 
		catch (ClientProtocolException e) {
			logger.error(e.getMessage());
		}
		catch (IOException e) {
			logger.error(e.getMessage());
		}
				
		
		return tempURL;
	}
	
	// Creates a folder and returns its id; if it already exists, the id of the existing folder is returned
	private String createFolder( String parentFolderName, String accessToken, String parentFolderId ) {

		// Posts to the folders collection. 201 returns the new id, 409 returns the id of the
		// conflicting folder, 401 throws, any other status returns parentFolderId, and I/O or JSON
		// failures return an empty string.
		String url = "https://api.box.com/2.0/folders/";
		DefaultHttpClient httpClient = HttpClientFactory.getInstance().createHttpClient();
		
		HttpPost request = new HttpPost(url);
		
		request.setHeader("Connection", "keep-alive");
		request.setHeader("Authorization", "Bearer "+accessToken);
		
		String jsonText = "";		
		// JSONObject.quote escapes both values, so a name such as Guns "N" Roses goes out as "Guns
		// \"N\" Roses" and the body stays valid JSON.
		String param = "{\"name\" : " + JSONObject.quote(parentFolderName) + " , \"parent\": {\"id\": " + JSONObject.quote(parentFolderId) + "}}";
		
		try {
			request.setEntity(new StringEntity(param, "UTF-8"));
			HttpResponse response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// The body is read before the status check because both the 201 and the 409 branch
			// parse it.
			String jsonData = EntityUtils.toString(entity, HTTP.UTF_8);
			
			if(status == HttpStatus.SC_CREATED){ 
				JSONObject json = new JSONObject(jsonData);
				jsonText = getJsonString(json, "id");
			} else { 
				if( status == 409 ) {
					logger.error("Box Status : "+status);
					logger.error("Already Exist Folder");
					// On 409, Box's error body lists the clashing item under
					// context_info.conflicts; the first entry's id is used, so repeated uploads
					// for the same artist reuse the same folder.
					JSONObject json = new JSONObject(jsonData);
					String code = getJsonString(json, "context_info");
					String jsonString = getJsonString(new JSONObject(code), "conflicts");
					JSONArray contacts = new JSONArray(jsonString);
					JSONObject jsonObject = contacts.getJSONObject(0);
					jsonText = getJsonString(jsonObject, "id");
				} else {

					// Fall back to the parent folder
					jsonText = parentFolderId;

					logger.error("Box Status : "+status);
					logger.error(""+parser.getErrorMessage(status));
					
					logger.error("Try to create "+parentFolderName);
					if ( status == 401 ) {
						throw GatewayException.create(status+"", "UNAUTHORIZED_401");					
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage());
		} 
		catch (ClientProtocolException e) {
			logger.error(e.getMessage());
		}
		catch (IOException e) {
			logger.error(e.getMessage());
		}
		catch( JSONException e ) {
			logger.error(e.getMessage());
		}

		return jsonText;
	}
	
	/**
	 * Returns the value under the key as text, or null when the key is absent or holds JSON null.
	 * String.valueOf turns JSONObject.NULL into "null", which is mapped back to null; a string
	 * value that is literally null is treated the same way. Nested objects and arrays come back as
	 * JSON text for the caller to parse again.
	 */
	private static String getJsonString(JSONObject json, String jsonKey) {
		String jsonValue = null;		
		if (json.has(jsonKey)) {
				jsonValue = String.valueOf(json.get(jsonKey));
				if ("null".equals(jsonValue)) {
					jsonValue = null;
				}
		}
		
		return jsonValue;
	}
	
	/**
	 * Creates one folder named pathToCreate directly under parentFolder; the whole string becomes
	 * a single folder name. Returns false only when createFolder yields null or an empty string,
	 * so a status that falls back to the parent id still reports true.
	 */
	public boolean createDirectory(AuthToken tokenInfo, 
			FileItem2 parentFolder, String pathToCreate) {
		
		logger.info("reqCreateDirectory start");
        logger.info("pathToCreate = " + pathToCreate);
        logger.info("tokenInfo.getAccessToken() = " + (tokenInfo.getAccessToken() != null ? "****" : null));
        logger.info("parentFolderInfo.getId() = " + parentFolder.getId());
        
        String createdFolderID = createFolder(pathToCreate, 
        		tokenInfo.getAccessToken(), parentFolder.getId());
        
        if (createdFolderID == null || createdFolderID.isEmpty()) { 
        	return false; 
        }
              
		return true;
	}

	/**
	 * Derives the page count from the folder's total_count. A folder of at most pageSize items
	 * reports 0, and larger ones round up. With pageSize 1000: 2500 items give 2 full pages plus 1
	 * for the remaining 500, so 3; exactly 2000 give 2; 1000 give 0.
	 */
	@Override
	public int getTotalPages(AuthToken authToken, FileItem2 folder) {

		int pageSize = this.pageSize;
		int totalPage = 0;
		int childrenCount = 0;
		
		// Only the id and path are copied into a fresh item, so the count request never modifies
		// the caller's object.
		FileItem2 folderInfo = new FileItem2();
		
		folderInfo.setFilePath(folder.getFilePath());
		folderInfo.setId(folder.getId());
		
		try {
			childrenCount = countFolderItems(authToken, folderInfo);
		} catch( GatewayException ge ) {
			// An API failure is swallowed here; it leaves the count at 0, which yields 0 pages.
			ge.printStackTrace();
		}

		if ( childrenCount != 0 ) {
			if ( childrenCount > pageSize  ) {
				// total pages
				totalPage = childrenCount / pageSize;

				// extra page
				int remain = childrenCount % pageSize;

				if( remain > 0 ) {
					totalPage = totalPage + 1;
				}					
				
				logger.info("getSubListData() remain totalPage : "+totalPage);
			}	
		}
		
		return totalPage;
	}

	@Override
	public int getPageSize() {

		return this.pageSize;
	}

	/**
	 * Lists one page of the given folder and passes the entries to collectFiles for the listing. A
	 * null list, which listFolderItems returns when no body comes back, marks the listing failed
	 * instead; a GatewayException still propagates to the caller.
	 */
	@Override
	public void checkFile(AuthToken authToken, FileListing listing,
			String folderId, String folderPath,
			String categoryLabel, String pageToken,
			boolean useFullPaths ) {

		FileItem2 cloudFolder = new FileItem2();
		
		cloudFolder.setId(folderId);
		cloudFolder.setFolderPath(folderPath);
		
		FileList fileList = this.listFolderItems(authToken, cloudFolder, pageToken);

		if ( fileList != null ) {	
			collectFiles( authToken, fileList, listing, categoryLabel, useFullPaths);		         
		} else {
			listing.markFailed(false);
		} 
	}

	/**
	 * The base class's paging hook; pages are fetched exactly as in listFolderItems, with the page
	 * token as the item offset.
	 */
	@Override
	protected FileList requestFileList(AuthToken authToken,	FileItem2 folderInfo, String pageToken) {
			
		return listFolderItems(authToken, folderInfo, pageToken);
	}	
}
