/*
 * Holds the raw values of one upload, as passed to its package-private constructor, and exposes
 * them through UploadInfo. Integer codes for the media type and the upload state are turned into
 * enum values when read, and any code outside 0 to 3 maps to the matching UNKNOWN constant.
 */
package com.sec.allshare;

import com.sec.allshare.local.LocalProvider;
import com.sec.allshare.local.UploadInfo;

public class UploadInfoImpl extends UploadInfo {
	private String filePath;
	private int mediaType;
	private long uploadSize;
	private long totalSize;
	private String cpName;
	private String objectId;
	private String cpType;
	private int uploadState;

	/**
	 * Values are stored as given, with no checks; null strings are returned unchanged by the
	 * getters.
	 */
	UploadInfoImpl(String filePath, int mediaType, long uploadSize, long totalSize, String cpName,
				   String objectId, String cpType, int uploadState) {
        this.filePath = filePath;
        this.mediaType = mediaType;
        this.uploadSize = uploadSize;
        this.totalSize = totalSize;
        this.cpName = cpName;
        this.cpType = cpType;
        this.objectId = objectId;
        this.uploadState = uploadState;

    }
    @Override
    public String getFilepath() {	
        return filePath;
    }

	@Override
    public MediaType getMediaType() {

        // The code maps as 0 image, 1 audio, 2 video and 3 folder; for example, 2 gives ITEM_VIDEO
        // and 7 falls through to ITEM_UNKNOWN.
        switch (mediaType) {
            case 0: {
                return MediaType.ITEM_IMAGE;
            }
            case 1: {
                return MediaType.ITEM_AUDIO;
            }
            case 2: {
                return MediaType.ITEM_VIDEO;
            }
            case 3: {
                return MediaType.ITEM_FOLDER;
            }

        }

        return MediaType.ITEM_UNKNOWN;
    }
 	@Override
	public long getUploadSize() {
		return  uploadSize;
	}

	@Override
	public long getTotalSize() {
		
		return totalSize;
	}

	@Override
	public String getCpName() {
		return cpName;
	}

	@Override
	public String getObjectID() {
		return objectId;	
	}

	@Override
	public String getCpType() {
		return cpType;
	}

	@Override
	public LocalProvider.UploadState getUploadState() {
		 // The code maps as 0 STARTED, 1 ON_PROGRESS, 2 INTERUPTED and 3 COMPLETED; any other
		 // value, such as -1, returns UNKNOWN.
		 switch (uploadState) {
         case 0: {
             return LocalProvider.UploadState.STARTED;
         }
         case 1: {
             return LocalProvider.UploadState.ON_PROGRESS;
         }
         case 2: {
             return LocalProvider.UploadState.INTERUPTED;
         }
         case 3: {
             return LocalProvider.UploadState.COMPLETED;
         }

     }

     return LocalProvider.UploadState.UNKNOWN;	
	}

}
