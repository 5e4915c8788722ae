/*
 * Holds the parameters of a single transfer: user and file identity fields, connection pieces
 * (host, port, target and alternate URI), maps of headers, params and extras, retry and redirect
 * counters, and a last-touched timestamp. ProxyHandler compares several identity fields to decide
 * whether to reuse a target URI and reads host, port and target URI to build its GET. setName and
 * setResolution normalise their input, and buildUrl derives an upload or download endpoint from
 * the server name, the provider and the action.
 */
package pcloud.transfer;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pcloud.signin.SignInManager;

public class TransferRequest {
	
	private static Logger logger = LoggerFactory.getLogger(TransferRequest.class);

    /**
     * The private no-argument constructor means code outside this class always supplies a user
     * name.
     */
    private TransferRequest() {
    }

	public TransferRequest (String userName)
    {
        this.userName = userName;
    }

    public final String getUserName() {
		return userName;
	}
	
	/**
	 * A public static value shared by all instances; the retries counter below only counts up and
	 * is not checked against it here.
	 */
	public static int DEFAULT_RETRIES = 5;
    private int retries = 0;
	public final int getRetries() {
		return retries;
	}

	public final void incrementRetries() {
		retries++;
	}
	
	private int redirects = 0;
	public final int getRedirects() {
		return redirects;
	}
	
	public final void incrementRedirects() {
		redirects++;
	}
	
	private String sessionId = null;
	public final String getSessionId() {
		return sessionId;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	
	private String width = null; 
	public final String getWidth() {
		return width;
	}

	private String height = null; 
	public final String getHeight() {
		return height;
	}
		
	// parses a "<width>x<height>" value
	public final void setResolution(String resolution) {
		try {
			if (resolution != null && resolution.contains("x")) {
				String[] temp = resolution.split("x");
				width = temp[0];
				height = temp[1];
			}
		} catch (Exception e) {
            logger.error(e.getMessage(), e);
		}	
	}

	/**
	 * Milliseconds since the epoch from touch; 0 initially and after resetTouch.
	 */
	private long lastTouched = 0L;
    private String authToken = null;
    
    /**
     * A raw list that addStatusCode fills with boxed Integer codes. getStatusCodes returns the
     * live list, and setStatusCodes replaces the reference.
     */
    private ArrayList statusCodes = new ArrayList();
    
    public final void setUserAgent(String ua) {
	}
	
	public final void setSpeed(double spped) {
	}
	
	public final ArrayList getStatusCodes () {
		return statusCodes;
	}
	
	public final void addStatusCode (int code) {
		statusCodes.add(code);
	}
	
	public final void setStatusCodes(ArrayList statusCodes) {
		this.statusCodes =  statusCodes;
	}
	
	private String sortOrder = "None";
	public final String getSortOrder() {
		return sortOrder;
	}

	public final void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
	

	private String mimeType = ""; 
	public final void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public final  String getMimeType() {
		return mimeType;
	}

	private String charset = "";  
	public final String getCharset() {
		return charset;
	}

	public final void setCharset(String charset) {
		this.charset = charset;
	}
	
	private String etag = null;
	public final String getEtag() {
		return etag;
	}

	public final void setEtag(String etag) {
		this.etag = etag;
	}		

	/**
	 * True once at least one header has been put.
	 */
	final boolean hasHeaders() {
		if (headers.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
			
	private String range = "";
	public final String getRange() {
		return range;
	}

	public final void setRange(String range) {
		this.range = range;
	}	
	
	private String referrer = "";
	public final String getReferrer() {
		return referrer;
	}

	public final void setReferrer(String referrer) {
		this.referrer = referrer;
	}
	
	public final void setBoundary(String boundary) {
	}

	public final void setMimeHint(String value) {
	}	
	
	////////////////////////// Begin : Header //////////////////////////	
	private HashMap headers = new HashMap();	
	public final void putHeader(String header, String value) {
		headers.put(header,value);
	}
	
	public final String getHeader(String name) {
		return (String) headers.get(name);
	}
	
	////////////////////////// End : Header //////////////////////////		
	public final void startBackgroundJob(String operation) {
		// A ResponseParser is built with the operation name, and no reference to it is kept.
		ResponseParser bgJob = new ResponseParser(operation);
	}
	
	private String label = null;    
	public final void setLabel(String label) {

		this.label = label;
	}

	public final String getLabel() {

		return label;
	}
	
	
	
	
	public final void setAction(String action) {
		this.action = action;
	}

	public final void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public final void setDomain(String domain) {
		this.domain = domain;
	}

	public final void setHost(String host) {
		this.host = host;
	}

	public final void setPort(String port) {
		this.port = port;
	}

	public final void setTargetUri(String targetUri) {
		this.targetUri = targetUri;
	}

	public final void setAltUri(String altUri) {
		this.altUri = altUri;
	}

	public final void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public final void setExpiresAt(long timestamp) {
		expiresAt = timestamp;
	}

	public final void addParam(String key, String value) {
		// Like addExtra, a repeated key replaces its earlier value.
		params.put(key, value);
	}

	public final void addExtra(String key, String value) {
		extras.put(key, value);
	}

	////////////////////////// Begin : Basic Info //////////////////////////    
	private String provider = null;
	private String userId = null;
    private String deviceId = null;
	private String folderId = null;
    private String fileId = null;
    private String fileName = null;
	private String parentId = null;
	private String name = null; // human-readable name of the file    
    private String uploadKey = null;
    private String title = null;
    private String subtitle = null;
    private String userName = null;
    
	////////////////////////// End : Basic Info //////////////////////////
    
	private String action = null;
	private String contentType = null;
	private String scheme = null;
	private String domain = null;
	private String host = null;
	private String port = null;
	private String targetUri = null;
	private String altUri = null;
	private HashMap params = new HashMap();
	private HashMap extras = new HashMap();
	private String	cookie = null;
	/**
	 * Stays -1 until setExpiresAt is called.
	 */
	private long expiresAt = -1L;
	
    ////////////////////////// Begin : Setter //////////////////////////   
	public final void setProvider(String provider) {
		this.provider = provider;
	}		
	public final void setUserId(String userId) {
		this.userId = userId;
	}
    public final void setAuthToken(String token) {
        this.authToken = token;
    }
    public final String getAuthToken() {
        return authToken;
    }
    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }    
    public final void setFolderId(String folderId) {
        this.folderId = folderId;
    }
    public final void setFileId(String fileId) {
        this.fileId = fileId;
    }
    public final void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
	public final void setParentId(String parentId) {
		this.parentId = parentId;
	}
    // strips left-to-right and right-to-left marks from the name
    public final void setName(String name) {
    	 String[] unwantedChar = new String[] { "\u200e", "\u200f" };

    	 if (name != null) {
             for (String c : unwantedChar) {
                 if (name.contains(c)) {
                     name = name.replace(c, "");
                 }
             }
    	}    	 
        this.name = name;
    }
	public final void setUploadKey(String uploadKey) {
		this.uploadKey = uploadKey;
	}
    public final void setTitle(String title)
    {
        this.title = title;
    }
    public final void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }    
    public final void setContentType(String contentType)
    {
        this.contentType = contentType;
    }
    ////////////////////////// End : Setter //////////////////////////   
  
    ////////////////////////// Begin : Getter //////////////////////////    
	public final HashMap getParams() {
		// Returns the live map, so callers' changes affect this request; getExtras behaves the
		// same way.
		return params;
	}

	public final HashMap getExtras() {
		return extras;
	}
	
	public final String getAction() {
		return action;
	}

	public final String getScheme() {
		return scheme;
	}

	public final String getDomain() {
		return domain;
	}

	public final String getHost() {
		return host;
	}


	public final String getPort() {
		return port;
	}

	public final String getTargetUri() {
		return targetUri;
	}

	public final String getAltUri() {
		return altUri;
	}

	public final String getCookie() {
		return cookie;
	}

	public final long getExpiresAt() {
		return expiresAt;
	}
	
	public final String getProvider() {
		return provider;
	}

    public final String getUserId() {
        return userId;
    }

    public final String getDeviceId() {
		return deviceId;
	}
	
    public final String getFolderId() {
        return folderId;
    }

    public final String getFileId()
    {
        return fileId;
    }

    public final String getFileName()
    {
        return fileName;
    }

    public final String getParentId() {
        return parentId;
    }

    public final String getName() {
        return name;
    }

    public final String getUploadKey() {
        return uploadKey;
	}

    public final String getTitle() {
        return title;
    }
    public final String getSubtitle() {
        return subtitle;
    }
    public final String getContentType() {
        return contentType;
    }
    
    
    public final long getLastTouched() {
        return lastTouched;
    }
    
    
    ////////////////////////// End : Getter //////////////////////////
    
    
	public final void touch() {
        lastTouched = System.currentTimeMillis();
    }

	public final void resetTouch() {
        lastTouched = 0L;
    }
	
	/**
	 * An action equal to exactly "Upload" selects the upload path, and any other value, including
	 * "upload", selects download. For example, provider "Box" with action "Upload" appends
	 * "box/files/upload" to the server name, with no separator added between the two. A null
	 * action or provider throws a NullPointerException.
	 */
	public final String buildUrl()
    {
		TransferRequest transferRequest = this;
        String url = "";

        if(transferRequest.getAction().equals("Upload"))
        {
            url += SignInManager.getServerName();
            url += transferRequest.getProvider().toLowerCase();
            url += "/files/upload";
        }
        else
        {
        	url += SignInManager.getServerName();
            url += transferRequest.getProvider().toLowerCase();
            url += "/files/download";
        }
        
        return url;
    }
}
