/*
 * Holds video metadata for a listed OneDrive file as text: thumbnail URI, height, width and
 * duration. Unlike ImageItem, the thumbnail URI is stored without escaping, and buildFileData
 * truncates the duration to a whole number.
 */
package pcloud.onedrive;

import pcloud.sync.FileItem2;

public final class VideoItem extends FileItem2 {
    private String thumbnailUri;
    private String height;
    private String width;
    private String duration;

    public final String getThumbnailUri() {
        return thumbnailUri;
    }

    public final void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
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

    public final String getDuration() {
        return duration;
    }

    public final void setDuration(String duration) {
        this.duration = duration;
    }
}
