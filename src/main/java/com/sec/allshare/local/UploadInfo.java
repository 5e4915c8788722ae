package com.sec.allshare.local;

import com.sec.allshare.MediaType;

/**
 * The Class UploadInfo is used to get upload information.
 */
public abstract class UploadInfo {

	
	/**
	 * Protected so only subclasses construct it. Instances reach listeners through the onUpload
	 * callbacks. getUploadState returns LocalProvider.UploadState, so this class depends on that
	 * nested enum.
	 */
	protected UploadInfo()
	{}
	/** Gets the file path.
   	 * @return String */
    public abstract String getFilepath();
    
    /** Gets the media type.
	 * @return MediaType */
    public abstract MediaType getMediaType();
    
   /** Gets the uploading data size.
	 * @return long Uploading data size */
    public abstract long getUploadSize();

    /** Gets the total size.
   	 * @return long Total size */
    public abstract long getTotalSize();

    /** Gets the name of content provider .
   	 * @return String  Content provider of upload */
    public abstract String getCpName();

    /** Gets the unique ID of uploading item.
   	 * @return String */
    public abstract String getObjectID();
    
    
    /** Gets the type of uploading item.
   	 * @return String */
    public abstract String getCpType();
    
    /** Gets the uploading state.
   	 * @return UploadState
   	 * see {@link com.sec.allshare.local.LocalProvider.UploadState} */
    public abstract LocalProvider.UploadState getUploadState();
}
