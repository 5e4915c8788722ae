package com.sec.allshare.local;

import com.sec.allshare.MediaType;

import java.util.Date;

/**
 * The Class LocalContent is used for getting local content information.
 * 
 */
public abstract class LocalContent {
    
    /**
     * Instantiates a new local content.
     */
    protected LocalContent() {
    }
    
    /** Gets the filepath.
     * @return String
     */
    public abstract String getFilepath();
    
    /** Gets the content mediaType.
     * @return MediaType
     */
    public abstract MediaType getMediaType();
    
    /** Gets the content title.
     * @return String
     */
    public abstract String getTitle();
    
    /** Gets the content artist.
     * @return String
     */
    public abstract String getArtist();

    
    /** Gets the content album.
     * @return String
     */
    public abstract String getAlbum();
    
    /** Gets the content date.
     * @return Date
     */
    public abstract Date getDate();
    
    /** Gets the size.
     * @return long
     */
    public abstract long getSize();
    
    /** Gets the duration.
     * @return String
     */
    public abstract String getDuration();

    /** Gets the content preference.
     * @return int
     */
    public abstract int getPreference();

    /** Gets the play count.
     * @return int
     */
    public abstract int getPlayCount();

    /** Gets the last play date.
     * @return Date.
     */
    public abstract Date getLastPlayDate();

    /** Get the last play position.
     * @return int
     */
    public abstract int getLastPlayPosition();

    /** Get the thumbNail location on device.
     * @return String
     */
    public abstract String getThumbPath();

    /** Get the photo orientation when it was taken.
     * @return int
     */
    public abstract int getOrientation();

}
