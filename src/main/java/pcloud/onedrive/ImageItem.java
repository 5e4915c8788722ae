/*
 * Holds image metadata for a listed OneDrive file as text: recorded date, height, width and
 * thumbnail URI. The setter passes the thumbnail URI through escapeUrlSpecialChars, so the getter
 * returns the escaped form that buildFileData stores.
 */
package pcloud.onedrive;

import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync.FileItem2;

public final class ImageItem extends FileItem2 {


    private String recordedDate;
    private String height;
    private String width;
    private String thumbnailUri;

    public final String getRecordedDate() {
        return recordedDate;
    }


    public final void setRecordedDate(String recordedDate) {
        this.recordedDate = recordedDate;
    }

    public final String getHeight() {
        return height;
    }


    public final void setHeight(String height) {
        this.height = height;
    }

    public final String getWidth() {
        return width;
    }


    public final void setWidth(String width) {
        this.width = width;
    }

    public final String getThumbnailUri() {
        return thumbnailUri;
    }

    public final void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = CloudStorageSyncManager.escapeUrlSpecialChars(thumbnailUri);
    }
}
