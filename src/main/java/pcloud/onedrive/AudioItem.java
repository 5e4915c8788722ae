/*
 * Holds audio metadata for a listed OneDrive file as text: album, performer and duration.
 * buildFileData reads the performer and the duration, and parses the duration as a decimal.
 */
package pcloud.onedrive;

import pcloud.sync.FileItem2;

public final class AudioItem extends FileItem2 {
    private String album;
    private String performer;
    private String duration;

    @Override
    public final String getAlbum() {
        return album;
    }

    @Override
    public final void setAlbum(String album) {
        this.album = album;
    }

    public final String getPerformer() {
        return performer;
    }


    public final void setPerformer(String performer) {
        this.performer = performer;
    }

    public final String getDuration() {
        return duration;
    }


    public final void setDuration(String duration) {
        this.duration = duration;
    }
}
