package com.sec.allshare.local;

import com.sec.allshare.MediaType;

/**
 * The Class MediaUpdateInfo is provide the information when there is a media update
 * There are three cases, 1. A new item has added. 2. An old item has removed. 3. An item is updated.
 */
public abstract class MediaUpdateInfo {

	/**
	 * Protected so only subclasses construct it. Instances arrive through onMediaAdded,
	 * onMediaRemoved and onMediaUpdated.
	 */
	protected MediaUpdateInfo()
	{}
    
	/** Gets the file path.
	 * @return String */
	public abstract String getFilepath();

    /** Gets the media type.
   	 *  @return MediaType */
    public abstract MediaType getMediaType();
}
