package com.sec.allshare;

import com.sec.allshare.local.LocalContent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalContentImpl extends LocalContent {

	/**
	 * Filepath of content.
	 */
	private String filePath;

	/**
	 * MediaType of content.
	 */
	private int    mediaType;

	/**
	 * title of content.
	 */
	private String title;

	/**
	 * Artist information of content.
	 */
	private String artist;

	/**
	 * Album information of content.
	 */
	private String album;

	/**
	 * date information of content.
	 */
	private String date;

	/**
	 * Size information of content.
	 */
	private String size;

	/**
	 * duration information of content.
	 */
	private String duration;

	/**
	 * Preference of content.
	 */
	private int    preference;

	/**
	 * playCount of content.
	 */
	private int    playCount;

	/**
	 * lastPlayDate of content.
	 */
	private String lastPlayDate;

	/**
	 * lastPlayPosition of content.
	 */
	private int    lastPlayPosition;

	/**
	 * ThumbPath of Content.
	 */
	private String thumbPath;

	/**
	 * Orientation of content.
	 */
	private int    orientation;

	/**
	 * Creates content from file path, media type, title, artist, album, date,
	 * size, duration, preference, playCount, lastPlayDate, lastPlayPosition,
	 * thumbPath and orientation.
	 */
	protected LocalContentImpl(String filePath, int mediaType, String title,
			String artist, String album, String date, String size,
			String duration, int preference, int playCount,
			String lastPlayDate, int lastPlayPosition, String thumbPath,
			int orientation) {
		super();
		this.filePath = filePath;
		this.mediaType = mediaType;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.date = date;
		this.size = size;
		this.duration = duration;
		this.preference = preference;
		this.playCount = playCount;
		this.lastPlayDate = lastPlayDate;
		this.lastPlayPosition = lastPlayPosition;
		this.thumbPath = thumbPath;
		this.orientation = orientation;
	}

	/**
	 * @return Filepath of Content.
	 */
	@Override
	public String getFilepath() {
		return filePath;
	}

	/**
	 * @return Media Type of Content.
	 */
	@Override
	public MediaType getMediaType() {
		// Raw codes 0 to 3 map to image, audio, video and folder. Any other value, including
		// negatives, gives ITEM_UNKNOWN.
		switch (mediaType) {
		case 0:
			return MediaType.ITEM_IMAGE;
		case 1:
			return MediaType.ITEM_AUDIO;
		case 2:
			return MediaType.ITEM_VIDEO;
		case 3:
			return MediaType.ITEM_FOLDER;
		default:
			return MediaType.ITEM_UNKNOWN;
		}
	}

	/**
	 * @return title of Content.
	 */
	@Override
	public String getTitle() {
		return this.title;
	}

	/**
	 * @return Artist information of Content.
	 */
	@Override
	public String getArtist() {
		return this.artist;
	}

	/**
	 * @return Album information of Content.
	 */
	@Override
	public String getAlbum() {
		return this.album;
	}

	/**
	 * @return date of Content.
	 */
	@Override
	public Date getDate() {
		Date dateActual = null;
		// A new formatter is made per call because SimpleDateFormat keeps mutable state and must
		// not be shared across threads. The pattern has no zone, so the text is read in the
		// default time zone.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try {
			if (date != null) {
				// parse reads from the start and ignores trailing text such as a zone suffix. Its
				// default lenient mode rolls out-of-range fields over instead of failing.
				dateActual = formatter.parse(date);
			}
		} catch (ParseException e) {
			// An unparseable date is only logged, and the method then returns null, as it does for
			// a null field.
			e.printStackTrace();
		}

		return dateActual;
	}

	/**
	 * @return size of Content.
	 */
	@Override
	public long getSize() {
		if (size != null) {
			// A null size counts as 0, but empty or non-numeric text throws NumberFormatException.
			// For example, "1024" gives 1024.
			return Long.valueOf(size);
		} else {
			return 0;
		}
	}

	/**
	 * @return duration of Content.
	 */
	@Override
	public String getDuration() {
		return duration;
	}

	/**
	 * @return Preference of Content.
	 */
	@Override
	public int getPreference() {
		return preference;
	}

	/**
	 * @return Play Count of Content.
	 */
	@Override
	public int getPlayCount() {
		return playCount;
	}

	/**
	 * @return Last Play Date of Content.
	 */
	@Override
	public Date getLastPlayDate() {
		Date dateActual = null;
		// Same pattern and handling as getDate, so null or unparseable text yields null.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try {
			if (lastPlayDate != null) {
				dateActual = formatter.parse(lastPlayDate);
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateActual;
	}

	/**
	 * @return Last Play Position of Content.
	 */
	@Override
	public int getLastPlayPosition() {
		return lastPlayPosition;
	}

	/**
	 * @return path of Thumbnail.
	 */
	@Override
	public String getThumbPath() {
		return thumbPath;
	}

	/**
	 * @return Orientation of Content.
	 */
	@Override
	public int getOrientation() {
		return orientation;
	}

}
