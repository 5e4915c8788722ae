/*
 * Holds one media change for the media-added, removed and updated callbacks: a file path and a raw
 * integer type, which is decoded only when getMediaType is called.
 */
package com.sec.allshare;

import com.sec.allshare.local.MediaUpdateInfo;

public class MediaUpdateInfoImpl extends MediaUpdateInfo {

	MediaUpdateInfoImpl( String aFilePath, int aMediaType ){
		filePath = aFilePath;
		mediaType = aMediaType;
	}

	@Override
	public String getFilepath(){
		return filePath;
	}

	@Override
	public MediaType getMediaType(){
		// Inverse of MediaType.ordinal(): 0 is image, 1 audio, 2 video and 3 folder. Any other
		// value, for example 4 or -1, gives ITEM_UNKNOWN.
		switch(mediaType) {
		case 0:
			return MediaType.ITEM_IMAGE;
		case 1:
			return MediaType.ITEM_AUDIO;
		case 2:
			return MediaType.ITEM_VIDEO;
		case 3:
			return MediaType.ITEM_FOLDER;
		default :
			return MediaType.ITEM_UNKNOWN;
				}
	}

	private String filePath;
	private int mediaType;
}
