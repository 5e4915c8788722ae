/*
 * Turns one media database row into a DIDL-Lite item description for DLNA/UPnP clients. The row
 * constructor copies columns into fields and normalises the type, MIME type, duration, rotation
 * and peer list. Several getters fill in lazily: when a field is empty they compute a value and
 * cache it, as for path, MIME type, protocol info, caption type, caption URLs and content URL.
 * toDidlXml then reads those fields and getters to build a DOM document with one item and one res
 * element and serialises it to a string. It returns an empty string if any step throws.
 */
package pcloud.media;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pcloud.cache.KoreanInitials;
import pcloud.dao.TypedMap;
import pcloud.device.DlnaManager;

/**
 * Media item backed by a database row ({@link TypedMap}) that can describe itself as
 * DIDL-Lite metadata.
 */
public class DidlItem extends MediaItem {

	private static Logger LOG = LoggerFactory.getLogger(DidlItem.class);

	/**
	 * Display title from the Title column; it is returned by getTitle4 and toString and written as
	 * dc:title.
	 */
	private String title5 = "";
	private String fileName = "";
	/**
	 * Null until the constructor sets it from FilePath or getPath derives it from folderPath and
	 * the full file name.
	 */
	private String path = null;
	private String fileExtension = "";
	private String folderName = "";
	private String folderPath = "";
	private String mimeType = ""; // MIME-Type

    private long size2 = 0; // size in byte
	private String dlnaInfo = ""; // DLNA Profile Information
	/**
	 * A null or empty value makes getProtocolInfo build the string and cache it here.
	 */
	private String protocolInfo = null; // Protocol information
    private String parentId = ""; // Parent Item ID
	private long createdDate = 0; // Item created date
	private String creator = "";
	private String author = ""; // "Author"
	private String actor = ""; // "Actor"
	private String longitude = ""; // "Longitude"
	private String latitude = ""; // "Latitude"
	private long bookmark = 0;
	private int width = 0;
	private int height = 0;
	/**
	 * Caption extensions that getCaptionType probes in this order; the first sibling file that
	 * exists wins, so SMI beats SRT when both are present.
	 */
	private final String[] CAPTION_FORMATS = { "SMI", "SRT", "SUB", "TXT", "TTXT" };
	private String captionType = "";
	private String captionUrl = "";
	private String captionIdxUrl = "";
	private String filePath = "";
	private long modifiedDate = 0;
	private String performerId = "";
	private String performer = "";
	private String albumId = "";
	private String album = "";
	private String extraTag = "";
	private String genre = "";
	private String trackPosition = "";
	private String recordedDate = "";
	private String recordedTime = "";
	private long durationSeconds = 0;
	private String contentUrl = "";
	private String description2 = "";
	private String sortTitle = "";
	private String composer = "";
	private String widthText = "";
	private String heightText = "";
	/**
	 * Starts true; markResolved is the only code that clears it, and nothing in this class sets it
	 * back.
	 */
	private boolean unresolved = true;
	private long folderCreatedDate = 0;
	private long folderModifiedDate = 0;
    /**
     * Peer ids split from the comma-separated PeerIds column, held in reverse column order.
     */
    private List peerIds = new ArrayList();

    /**
     * Set only when the row carries __rownum; it stays 0 otherwise, or when that value can't be
     * read.
     */
    private int rownum = 0;

    public final List getPeerIds() {
        return this.peerIds;
    }

    public final int getRownum() {
        return this.rownum;
    }

    public final String getPath() {
        // Derives and caches a path only when none is stored and folderPath is non-empty; e.g.
        // folderPath /m, fileName a and extension mp3 give /m/a.mp3 on Unix. Otherwise the stored
        // value is returned, and it may be null.
        if ((path == null || path.isEmpty()) && folderPath != null && !this.folderPath.isEmpty()) {
            path = folderPath + java.io.File.separator + getFullFileName();
        }
        return path;
    }

    public final long getSize2() {
		return this.size2;
	}

    public final void setSize(String value) {
        // A null or unparsable value leaves the previous size in place rather than resetting it to
        // 0.
        try {
            this.size2 = Long.parseLong(value);
        } catch (Exception e) {
        }
    }

    public final String getMimeType() {
        // The literal text "null" also counts as missing. A type found from filePath is cached in
        // the field, but the type-based fallback is only returned, not stored, so it is worked out
        // again on every call.
        if (this.mimeType == null || this.mimeType.isEmpty() || this.mimeType.equalsIgnoreCase("null")) {
            this.mimeType = link.util.system.MimeTypes.fromPath(this.filePath);
            if (this.mimeType == null) {
                if (getType() == MediaType.Audio) {
                    return "audio/mpeg";
                } else if (getType() == MediaType.Video) {
                    return "video/mpeg";
                } else {
                    return "image/jpeg";
                }
            }
        }
        return this.mimeType;
    }

    public final void setMimeType(String mimeType) {
        // Rewrites two nonstandard spellings to their common forms; a null argument is ignored and
        // the current value is kept.
        String mt = mimeType;
        if (mt != null) {
            if (mt.equalsIgnoreCase("video/MPV")) {
                mt = "video/mp4";
            } else if (mt.equalsIgnoreCase("video/vnd.avi")) {
                mt = "video/avi";
            }

            this.mimeType = mt;
        }
    }
    public final String getUpnpClass() {
        // Builds the class from the lower-cased type text; e.g. a type printing as Video gives
        // object.item.videoItem.
        return String.format("object.item.%sItem", new Object[]{getType().toString().toLowerCase()});
    }
    public final String getDlnaInfo() {
        String operationMode = "01";
        String conversionIndicator = "0";
        String flags = "01500000000000000000000000000000";
        // Reads the mimeType field directly rather than getMimeType, so a type that only
        // getMimeType would infer maps to the generic "*" profile here.
        String pn = dlnaProfileFor(this.mimeType);
        // With no known profile the DLNA.ORG_PN part is left out; otherwise audio/mpeg, for
        // example, gives DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS= followed by
        // the flags text. The result is also stored in dlnaInfo.
        if (pn.equalsIgnoreCase("*")) {
            this.dlnaInfo = String.format("DLNA.ORG_OP=%s;DLNA.ORG_CI=%s;DLNA.ORG_FLAGS=%s", new Object[]{
                    operationMode.toUpperCase(), conversionIndicator, flags.toUpperCase()});
        } else {
            this.dlnaInfo = String.format("DLNA.ORG_PN=%s;DLNA.ORG_OP=%s;DLNA.ORG_CI=%s;DLNA.ORG_FLAGS=%s",
                    new Object[]{pn.toUpperCase(), operationMode.toUpperCase(), conversionIndicator,
                            flags.toUpperCase()});
        }
        return this.dlnaInfo;
    }

    /**
     * Static twin of getDlnaInfo that builds the same string for any MIME type without touching an
     * item.
     */
    public static String dlnaInfoFor(String mimeType) {
        String operationMode = "01";
        String conversionIndicator = "0";
        String flags = "01500000000000000000000000000000";
        String dlnaInfo;
        String pn = dlnaProfileFor(mimeType);
        if (pn.equalsIgnoreCase("*")) {
            dlnaInfo = String.format("DLNA.ORG_OP=%s;DLNA.ORG_CI=%s;DLNA.ORG_FLAGS=%s", new Object[]{
                    operationMode.toUpperCase(), conversionIndicator, flags.toUpperCase()});
        } else {
            dlnaInfo = String.format("DLNA.ORG_PN=%s;DLNA.ORG_OP=%s;DLNA.ORG_CI=%s;DLNA.ORG_FLAGS=%s",
                    new Object[]{pn.toUpperCase(), operationMode.toUpperCase(), conversionIndicator,
                            flags.toUpperCase()});
        }
        return dlnaInfo;
    }

    /**
     * Case-insensitive lookup of a DLNA profile name. Null and unlisted types, such as
     * video/x-mkv, give "*", which callers treat as no profile.
     */
    private static String dlnaProfileFor(String mimeType) {
        String profile = "*";
        if (mimeType == null)
            return profile;
        if (mimeType.equalsIgnoreCase("video/mpeg") || mimeType.equalsIgnoreCase("video/mpeg2")) {
            profile = "MPEG_PS_NTSC";
        } else if (mimeType.equalsIgnoreCase("video/mp4")) {
            profile = "AVC_MP4_BL_CIF15_AAC_520";
        } else if (mimeType.equalsIgnoreCase("video/3gpp")) {
            profile = "MPEG4_H263_MP4_P0_L10_AAC";
        } else if (mimeType.equalsIgnoreCase("video/wmv")) {
            profile = "WMVMED_BASE";
        } else if (mimeType.equalsIgnoreCase("video/x-msvideo")) {
            profile = "WMVMED_BASE";
        } else if (mimeType.equalsIgnoreCase("video/x-ms-asf")) {
            profile = "WMVMED_BASE";
        } else if (mimeType.equalsIgnoreCase("video/x-ms-wmv")) {
            profile = "WMVMED_BASE";
        } else if (mimeType.equalsIgnoreCase("audio/x-ms-asf")) {
            profile = "WMABASE";
        } else if (mimeType.equalsIgnoreCase("audio/mp3") || mimeType.equalsIgnoreCase("audio/mpeg")) {
            profile = "MP3";
        } else if (mimeType.equalsIgnoreCase("audio/vnd.dlna.adts")) {
            profile = "HEAAC_L3_ADTS";
        } else if (mimeType.equalsIgnoreCase("audio/L16")) {
            profile = "LPCM";
        } else if (mimeType.equalsIgnoreCase("image/png")) {
            profile = "PNG_LRG";
        } else if (mimeType.equalsIgnoreCase("image/jpeg")) {
            profile = "JPEG_LRG";
        }
        return profile;
    }

    public final void setProtocolInfo(String strProtocolInfo) {
        this.protocolInfo = strProtocolInfo;
    }
    public final String getProtocolInfo() {
        // Built only when unset or empty, then cached; e.g. audio/mpeg gives
        // http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;... . A MIME type set after the first call does
        // not reach the cached value.
        if (this.protocolInfo == null || this.protocolInfo.isEmpty())
            this.protocolInfo = String.format("http-get:*:%s:%s", new Object[]{getMimeType(), getDlnaInfo()});
        return this.protocolInfo;
    }
    public final long getCreatedDate() {
        return this.createdDate;
    }
    public final void setCreatedDate(long dateMs) {
        this.createdDate = dateMs;
    }

    public final String getAuthor() {
        return this.author;
    }
    public final String getLongitude() {
        return this.longitude;
    }
    public final String getLatitude() {
        return this.latitude;
    }
    public final long getBookmark() {
        return this.bookmark;
    }
    public final void setBookmark(long bookmark) {
        this.bookmark = bookmark;
    }
    public final int getWidth() {
        return this.width;
    }
    public final int getHeight() {
        return this.height;
    }

    public final String getCaptionType() {
        // Probes the disk only while no caption type is known and filePath is non-empty.
        // Candidates are looked up in folderPath as fileName plus each extension, so folderPath /v
        // with fileName movie checks /v/movie.SMI first. If none exists the type stays empty and
        // the probe runs again on the next call.
        if (this.captionType.isEmpty() && this.filePath != null && !this.filePath.isEmpty()) {
            String[] arrayOfString = this.CAPTION_FORMATS;
            int i = arrayOfString.length;
            int b = 0;
            while (b < i) {
                String format = arrayOfString[b];
                File file = new File(this.folderPath, this.fileName + "." + format);
                if (file.exists()) {
                    this.captionType = format;
                    break;
                }
                b++;
            }
        }
        return this.captionType;
    }

    public final void setCaptionType(String strCaptionType) {
        this.captionType = strCaptionType;
    }

    public final String getCaptionUrl() {
        // Built from location and the lower-case caption type; e.g. location abc with type SRT
        // gives contents/video/caption/abc.srt, which is cached once set.
        if (this.captionUrl.isEmpty() && !getCaptionType().isEmpty())
            try {
                this.captionUrl = String.format("contents/video/caption/%s.%s", new Object[]{this.location, getCaptionType().toLowerCase()});
            } catch (Exception e) {
                this.captionUrl = "";
            }
        return this.captionUrl;
    }

    public final void setCaptionUrl(String strCaptionUrl) {
        this.captionUrl = strCaptionUrl;
    }
    public final String getCaptionIdxUrl() {
        // Only SUB captions get an index URL, e.g. contents/video/caption/abc.idx for location
        // abc.
        if (this.captionIdxUrl.isEmpty() && getCaptionType().equalsIgnoreCase("sub"))
            try {
                this.captionIdxUrl = String.format("contents/video/caption/%s.idx", new Object[]{this.location});
            } catch (Exception e) {
                this.captionIdxUrl = "";
            }
        return this.captionIdxUrl;
    }
    public final String getTitle4() {
        return this.title5;
    }

    public final void setTitle2(String t) {
        this.title5 = t;
    }

    public final String getFilePath() {
        // Falls back to getPath and caches the result, which stores null when no path can be
        // derived.
        if (this.filePath == null || this.filePath.isEmpty())
            this.filePath = getPath();
        return this.filePath;
    }
    public final void setFilePath(String strFilePath) {
        this.filePath = strFilePath;
    }
    public final String getFileName() {
        return this.fileName;
    }
    public final void setFileName(String strFileName) {
        this.fileName = strFileName;
    }
    public final String getFullFileName() {
        // Always inserts the dot, so an empty extension gives a name ending in ".".
        StringBuffer sb = new StringBuffer();
        sb.append(this.fileName);
        sb.append(".");
        sb.append(this.fileExtension);
        return sb.toString();
    }

    public final String getFileExtension() {
        return this.fileExtension;
    }
    public final void setFileExtension(String strFileExtension) {
        this.fileExtension = strFileExtension;
    }
    public final String getFolderName() {
        return this.folderName;
    }

    public final void setFolderName(String strFolderName) {
        this.folderName = strFolderName;
    }
    public final String getFolderPath() {
        return this.folderPath;
    }
    public final long getModifiedDate() {
        return this.modifiedDate;
    }
    public final String getPerformer() {
        return this.performer;
    }
    public final void setPerformer(String strPerformer) {
        this.performer = strPerformer;
    }
    public final String getAlbumId() {
        return this.albumId;
    }
    public final String getAlbum() {
        return this.album;
    }
    public final void setAlbum(String strAlbum) {
        // An empty album becomes the placeholder <unknown>; a null argument throws
        // NullPointerException from equals.
        this.album = strAlbum.equals("") ? "<unknown>" : strAlbum;
    }

    public final String getGenre() {
        return this.genre;
    }
    public final void setGenre(String strGenre) {
        // Same rule as setAlbum: empty becomes <unknown>, and null throws.
        this.genre = strGenre.equals("") ? "<unknown>" : strGenre;
    }
    public final String getTrackPosition() {
        return this.trackPosition;
    }
    public final void setTrackPosition(String strTrackPosition) {
        this.trackPosition = strTrackPosition;
    }
    public final String getRecordedDate() {
        return this.recordedDate;
    }
    public final void setRecordedDate(String strRecordedDate) {
        this.recordedDate = strRecordedDate;
    }

    /**
     * Formats the recorded date as ISO 8601. Example: 2010:02:23 10:59:05 -> 2010-02-23T10:59:05
     */
    private String formatRecordedDate() {
        // Takes fixed character positions, so any separators work, but a null value or one shorter
        // than 19 characters makes substring throw, and the result is then an empty string.
        String result;
        try {
            String yyyy = this.recordedDate.substring(0, 4);
            String mm = this.recordedDate.substring(5, 7);
            String dd = this.recordedDate.substring(8, 10);
            String hrs = this.recordedDate.substring(11, 13);
            String min = this.recordedDate.substring(14, 16);
            String sec = this.recordedDate.substring(17, 19);

            result = String.format("%s-%s-%sT%s:%s:%s", yyyy, mm, dd, hrs, min, sec);
        } catch (Exception e) {
            result = "";
        }

        return result;
    }

	public final String getRecordedTime() {
		// A null time is reported as an empty string.
		return this.recordedTime != null ? this.recordedTime : "";
    }
    public final void setRecordedTime(String strRecordedTime) {
        this.recordedTime = strRecordedTime;
    }
    public final long getDurationSeconds() {
        return this.durationSeconds;
    }
    public final void setDuration(String strSeconds) {
        // Fractional seconds are truncated, e.g. "12.9" becomes 12. Text that doesn't parse, such
        // as "1:30", gives 0, as do null and empty.
        if (strSeconds == null || strSeconds.equals("")) {
            this.durationSeconds = 0;
        } else {
            try {
                if (strSeconds.contains(".")) {
                    double s = Double.parseDouble(strSeconds);
                    strSeconds = String.valueOf((int) s);
                }
                this.durationSeconds = Long.parseLong(strSeconds);
            } catch (Exception e) {
                this.durationSeconds = 0;
            }
        }
    }

	public final String getContentUrl() {
		// Derived from type and location when no Uri was stored; e.g. an Audio item with location
		// abc gives contents/music/abc. Types other than the four listed go under contents/file/.
		if (this.contentUrl == null || this.contentUrl.isEmpty()) {
			if (getType() == MediaType.Image) {
				this.contentUrl = "contents/photo/" + this.location;
			} else if (getType() == MediaType.Video) {
				this.contentUrl = "contents/video/" + this.location;
			} else if (getType() == MediaType.Audio) {
				this.contentUrl = "contents/music/" + this.location;
			} else if (getType() == MediaType.Document) {
				this.contentUrl = "contents/doc/" + this.location;
			} else {
				this.contentUrl = "contents/file/" + this.location;
			}
		}
		return this.contentUrl;
	}

	public final void setContentUrl(String s) {
		this.contentUrl = s;
	}

	public final boolean isReady() {
		// The full row constructor always sets a subtitle, either ThumbnailUri or a
		// contents/thumbnail/ path, so only minimal or default-built items can report not ready.
		return (this.subtitle != null && !this.subtitle.isEmpty());
	}

    public final String getDescription2() {
        return this.description2;
    }

    public final void setDescription2(String s) {
        this.description2 = s;
    }

    public final String getSortTitle() {
        // Upper-cased on every read, so comparisons ignore Latin letter case.
        return this.sortTitle.toUpperCase();
    }

    public final String getComposer() {
        return this.composer;
    }

    public final void setComposer(String composer) {
        this.composer = composer;
    }

    public final String getResolution() {
        // Uses the raw Width and Height text rather than the parsed ints; e.g. 1920 and 1080 give
        // 1920x1080. Empty text gives 0x0 with an info log, and null text gives 0x0 with no log.
        String result = "0x0";
        if (this.widthText != null && this.heightText != null) {
            if (!this.widthText.isEmpty() && !this.heightText.isEmpty()) {
                result = this.widthText + "x" + this.heightText;
            } else {
                LOG.info("resolution is not valid ");
            }
        }

        return result;
    }

	public final void markResolved(boolean skipped) {
        this.unresolved = false;
    }
	public final boolean isUnresolved() {
		return this.unresolved;
	}

    public final long getFolderCreatedDate() {
        return this.folderCreatedDate;
    }

    public final long getFolderModifiedDate() {
        return this.folderModifiedDate;
    }
	public final String getPerformerId() {
		return this.performerId;
	}
	public final String getExtraTag() {
		return this.extraTag;
	}

	/**
	 * Creates an item with every field declared here at its default.
	 */
	public DidlItem() {
	}

	public DidlItem(String peerId, TypedMap map) {
		this(peerId, map, false);
	}

	/**
	 * In minimal mode only location and title are set, both from the Hash column, and no other
	 * column is read.
	 */
	public DidlItem(String peerId, TypedMap map, boolean minimal) {
		super(peerId, map, (byte) 0);

		// Hash serves as the item id (location) and as the inherited title; the display title goes
		// to title5 below.
		this.location = map.getString("Hash");
		this.setTitle(map.getString("Hash"));
		if (minimal) {
			// Skip these if we only need the title and ID
			return;
		}
		// Unrecognised MediaType text leaves the type as the superclass constructor set it.
		String t1 = map.getString("MediaType");
		if (t1.equalsIgnoreCase("Image")) {
			this.setType(MediaType.Image);
		} else if (t1.equalsIgnoreCase("Audio")) {
			this.setType(MediaType.Audio);
		} else if (t1.equalsIgnoreCase("Video")) {
			this.setType(MediaType.Video);
		} else if (t1.equalsIgnoreCase("Document")) {
			this.setType(MediaType.Document);
		}


		this.title5 = map.getString("Title");
		// The sort key is derived from Title through KoreanInitials.getInitials and upper-cased
		// later by getSortTitle.
		this.sortTitle = KoreanInitials.getInitials(map.getString("Title"));
		// filePath and path both start as the trimmed FilePath, so getPath and getFilePath only
		// derive values when that column is empty.
		this.filePath = map.getString("FilePath").trim();
		this.path = map.getString("FilePath").trim();
		this.fileName = map.getString("FileName");
		this.fileExtension = map.getString("FileExtension");
		this.setSize(map.getString("FileSize"));

		map.getString("FolderId");
		this.folderName = map.getString("FolderName");
		this.folderPath = map.getString("FolderPath");
		this.performerId = map.getString("PerformerId");
		this.performer = map.getString("Performer");
		this.albumId = map.getString("AlbumId");
		this.setAlbum(map.getString("Album"));
		this.setGenre(map.getString("GenreId"));
		// This second call always replaces the value set from GenreId.
		this.setGenre(map.getString("Genre"));
		this.trackPosition = map.getString("TrackPosition");
		String imageuri = map.getString("ThumbnailUri");
		// The subtitle holds the thumbnail URI; without ThumbnailUri it points at
		// contents/thumbnail/ plus the location, and toDidlXml checks it before filling
		// albumArtURI.
		if (imageuri != null && !imageuri.isEmpty()) {
			this.setSubtitle(imageuri);
		} else {
			this.setSubtitle("contents/thumbnail/" + this.location);
		}

        String tempDate = map.getString("RecordedDate");
        // Text that DateFormatter.isDate accepts becomes recordedDate for dc:date. Anything else
        // goes to recordedTime, which leaves dc:date empty.
        if (link.util.date.DateFormatter.isDate(tempDate)) {
            this.recordedDate = tempDate;
            this.recordedTime = "";
        } else {
            this.recordedDate = "";
            this.recordedTime = tempDate;
        }

		// Unlike Width, Height and Bookmark below, these reads and the folder dates have no
		// fallback.
		this.modifiedDate = map.getDecimal("FileModifiedDateLocal").longValue();
		this.createdDate = map.getDecimal("FileCreatedDateLocal").longValue();

		this.setDuration(map.getString("Duration"));

        // Missing or non-numeric values fall back to 0 instead of failing the whole item.
        try {
            this.width = map.getDecimal("Width").intValue();
        } catch (Exception e) {
            this.width = 0;
        }

        try {
            this.height = map.getDecimal("Height").intValue();
        } catch (Exception e) {
            this.height = 0;
        }

        try {
            this.bookmark = map.getDecimal("Bookmark").longValue();
        } catch (Exception e) {
            this.bookmark = 0;
        }


        // orientation code to rotation in degrees
        try {
            // The rotation is stored through setChildCount; codes other than 3, 6 and 8, or a
            // value that can't be read, give 0.
            switch (map.getDecimal("Orientation").intValue()) {
            case 3:
                this.setChildCount(180);
                break;
            case 6:
                this.setChildCount(90);
                break;
            case 8:
                this.setChildCount(270);
                break;
            default:
                this.setChildCount(0);
                break;
            }
        } catch (Exception e) {
            this.setChildCount(0);
        }

		String format = map.getString("Format");
		String mime = map.getString("InternetMediaType");
        // A Matroska item without an internet media type is served as mkv video.
        if (!format.isEmpty() && mime.isEmpty()) {
            if (format.equalsIgnoreCase("Matroska")) {
                mime = "video/x-mkv";
            }
        }

		// setMimeType rewrites video/MPV and video/vnd.avi here. An empty string is stored as is,
		// and getMimeType later treats it as missing.
		this.setMimeType(mime);

		this.composer = map.getString("Composer");
		// Width and Height are also kept as text for getResolution.
		this.widthText = map.getString("Width");
		this.heightText = map.getString("Height");

        try {
            this.latitude = map.getString("Latitude");
            this.longitude = map.getString("Longitude");
        } catch (Exception e) {
        }

        this.folderCreatedDate = map.getDecimal("FolderCreatedDateLocal").longValue();
		this.folderModifiedDate = map.getDecimal("FolderModifiedDateLocal").longValue();
		// A stored Uri takes precedence over the type-based content URL; an empty one lets
		// getContentUrl build it.
		this.contentUrl = map.getString("Uri");

		// Stored caption values win; empty ones are derived lazily by the caption getters.
		this.captionType = map.getString("CaptionType");
		this.captionUrl = map.getString("CaptionUrl");
		this.captionIdxUrl = map.getString("CaptionSubIdxUrl");

        try {
            if (map.containsKey("__rownum")) {
                this.rownum = map.getDecimal("__rownum").intValue();
            }
        } catch (Exception e) {
        }
		// peer ids are stored comma-separated
		if (map.getString("PeerIds") != null && !map.getString("PeerIds").isEmpty()) {
            for (String peerId1 : map.getString("PeerIds").split(",")) {
                this.peerIds.add(peerId1);
            }
		}

		// Reverses the column order, e.g. "a,b,c" gives [c, b, a].
		Collections.reverse(this.peerIds);
	}

	@Override
	public String getPeerId() {
		return this.peerId;
	}

	@Override
	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}

	@Override
	public final String getLocation() {
		return location;
	}
	@Override
    public final void setLocation(String location) {
        this.location = location;
    }

	@Override
	public String toString() {
		return title5;
	}

    /**
     * Builds a one-item DIDL-Lite document. accessUrl becomes the res text, while album-art and
     * caption URLs come from DlnaManager for the given device. Any exception here yields an empty
     * string with no log; only serialisation failures are logged.
     */
    public final String toDidlXml(String accessUrl, SourceType device) {

        try {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            final String NS_DIDL_LITE = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";

            Element rootElement = doc.createElementNS(NS_DIDL_LITE, "DIDL-Lite");
            // Declares the dc, upnp and sec prefixes that the child element names below use.
            rootElement.setAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
            rootElement.setAttribute("xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
            rootElement.setAttribute("xmlns:sec", "http://www.sec.co.kr/dlna");
            doc.appendChild(rootElement);

            // The item id is the location (Hash) and restricted is fixed at 1. Every child except
            // the caption element is written even when its value is empty.
            Element itemElement = doc.createElement("item");
            itemElement.setAttribute("id", orEmpty(this.location));
            itemElement.setAttribute("restricted", "1");
            itemElement.setAttribute("parentID", orEmpty(this.parentId));

            rootElement.appendChild(itemElement);

            Element dcTitleElement = doc.createElement("dc:title");
            dcTitleElement.setTextContent(orEmpty(this.title5));
            itemElement.appendChild(dcTitleElement);

            Element dcCreatorElement = doc.createElement("dc:creator");
            dcCreatorElement.setTextContent(orEmpty(this.creator));
            itemElement.appendChild(dcCreatorElement);

            Element upnpClassElement = doc.createElement("upnp:class");
            upnpClassElement.setTextContent(orEmpty(this.getUpnpClass()));
            itemElement.appendChild(upnpClassElement);

            Element upnpGenreElement = doc.createElement("upnp:genre");
            upnpGenreElement.setTextContent(orEmpty(this.genre));
            itemElement.appendChild(upnpGenreElement);

            Element upnpArtistElement = doc.createElement("upnp:artist");
            upnpArtistElement.setTextContent(orEmpty(this.performer));
            itemElement.appendChild(upnpArtistElement);

            Element upnpAuthorElement = doc.createElement("upnp:author");
            upnpAuthorElement.setTextContent(orEmpty(this.author));
            itemElement.appendChild(upnpAuthorElement);

            Element upnpAlbumElement = doc.createElement("upnp:album");
            upnpAlbumElement.setTextContent(orEmpty(this.album));
            itemElement.appendChild(upnpAlbumElement);

            Element upnpTrackElement = doc.createElement("upnp:originalTrackNumber");
            upnpTrackElement.setTextContent(orEmpty(this.trackPosition));
            itemElement.appendChild(upnpTrackElement);

            Element dcDateElement = doc.createElement("dc:date");
            dcDateElement.setTextContent(orEmpty(this.formatRecordedDate()));
            itemElement.appendChild(dcDateElement);

            Element upnpActorElement = doc.createElement("upnp:actor");
            upnpActorElement.setTextContent(orEmpty(this.actor));
            itemElement.appendChild(upnpActorElement);

            Element upnpAlbumArtElement = doc.createElement("upnp:albumArtURI");
            // The albumArtURI element is always appended but filled only when a subtitle exists;
            // its URL is built by DlnaManager, not copied from the subtitle.
            String subtitle = this.getSubtitle();
            if (subtitle != null && !subtitle.isEmpty())
                upnpAlbumArtElement.setTextContent(DlnaManager.buildAccessUrl(device, this));
            itemElement.appendChild(upnpAlbumArtElement);

            Element secCaptionInfo = doc.createElement("sec:CaptionInfo");
            Element secCaptionInfoEx = doc.createElement("sec:CaptionInfoEx");

            String captionUrl = getCaptionUrl();
            String captionType = getCaptionType();
            // At most one caption element is added: SMI uses sec:CaptionInfo, and any other type
            // uses sec:CaptionInfoEx with a type attribute. getCaptionUrl may probe the disk
            // through getCaptionType.
            if (captionUrl != null && !captionUrl.isEmpty()) {
                String url = DlnaManager.buildCaptionUrl(device, this);
                if (captionType.equalsIgnoreCase("smi")) {
                    secCaptionInfo.setTextContent(url);
                    itemElement.appendChild(secCaptionInfo);
                } else {
                    secCaptionInfoEx.setTextContent(url);
                    secCaptionInfoEx.setAttribute("type", captionType);
                    itemElement.appendChild(secCaptionInfoEx);
                }
            }

            Element resElement = doc.createElement("res");
            resElement.setAttribute("size", orEmpty(Long.toString(this.size2)));
            // Seconds are turned into milliseconds for MediaObject.formatDuration, e.g. 95 seconds
            // is passed as 95000.
            resElement.setAttribute("duration", app.didl.MediaObject.formatDuration(Integer.parseInt(orEmpty(Long.toString(this.durationSeconds))) * 1000));
            resElement.setAttribute("protocolInfo", orEmpty(getProtocolInfo()));
            resElement.setTextContent(accessUrl);
            itemElement.appendChild(resElement);

            return serialize(doc);

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps null to an empty string and returns any other value unchanged.
     */
    private static String orEmpty(final String value) {
        return value == null || value.isEmpty() ? "" : value;
    }

	private static String serialize(Document doc) {
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// Output has no XML declaration and no indentation, so it forms one compact metadata
			// string.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));

			return writer.getBuffer().toString();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return "";
		}
	}

}
