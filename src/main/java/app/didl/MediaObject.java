/*
 * Holds the metadata of one content directory entry, from Dublin Core text fields to resource
 * details, mostly through plain getters and setters, with strings starting empty and lists
 * starting null. getPreferredResource and getThumbnailResource choose one Resource from the
 * resources list by comparing each resource's type with this object's type and scanning its
 * protocol info, then cache that choice. Because of the cache, setResources and setType must come
 * before either getter is called. clone gives a new object with the same values and fresh lists
 * over the same elements. Two static helpers format a millisecond duration and read the first
 * resource's protocol info.
 */
package app.didl;

import app.upnp.DeviceXmlParser;

import java.util.ArrayList;
import java.util.Iterator;

public final class MediaObject {

	// ========
	// Members
	// ========

	// Dublin Core
	private String title;
	private String creator;
	private String id;
	/**
	 * Parent reference; null until setParent is called, and shared rather than copied by clone.
	 */
	private Reference parent;
	private String displayName;
	/**
	 * List of Property entries; null until setProperties is called, and getFirstProperty treats
	 * null and empty alike.
	 */
	private ArrayList properties;

	private String album = "";
	private String genre = "";
	private String description = "";
	private String date = "";
	private String language = "";
	private String rating = "";
	private String publisher = "";
	private String rights = "";
	private String artUri = "";
	private String subtitle = "";

	// aspects
	private String director = "";
	private String writer = "";
	private String producer = "";

	// Resource
	private int width = 0;

	private int height = 0;

	private String mimeType = "";
	private String resolution = "";
	/**
	 * List of Attribute entries; null until setAttachments is called, with getFirstAttachment
	 * falling back to an empty Attribute.
	 */
	private ArrayList attachments = null;
	private String sampleRate = "";
	private String channels = "";
	private long size = 0;

	private String bitrate = "";

	private String url = "";

	private String contentUrl = "";
	/**
	 * Left null by the constructor until setType is called; the resource getters compare it with
	 * each Resource type, which defaults to Unknown.
	 */
	private ItemType type;

	private int childCount = 0;

	/**
	 * List of Resource entries; null and empty both mean no resources, so getDuration gives 0,
	 * getPreferredResource gives Resource.EMPTY and getThumbnailResource gives null.
	 */
	private ArrayList resources = null;
	private String channelName = "";
	private String episode = "";

	private String dateModified = "";
	private String lastModified = "";
	private String created = "";
	private String expires = "";
	private String hash = "";

	/**
	 * Cache for getPreferredResource; filled on the first call and not cleared by setResources or
	 * setType, so set those first.
	 */
	private Resource preferredResource = null;
	/**
	 * Cache for getThumbnailResource; it stays null when there are no resources, so that case is
	 * recomputed on every call.
	 */
	private Resource thumbnailResource = null;

	// ============
	// Constructor
	// ============

  public MediaObject() {
      title = "";
      creator = "";
      id = "";
      parent = null;
      displayName = "";
      properties = null;
      album = "";
      genre = "";
      description = "";
      date = "";
      language = "";
      rating = "";
      publisher = "";
      rights = "";
      artUri = "";
      subtitle = "";
      director = "";
      writer = "";
      producer = "";
      width = 0;
      height = 0;
      mimeType = "";
      resolution = "";
      attachments = null;
      sampleRate = "";
      channels = "";
      size = 0;
      bitrate = "";
      url = "";
      contentUrl = "";
      childCount = 0;
      resources = null;
      channelName = "";
      episode = "";
      dateModified = "";
      lastModified = "";
      created = "";
      expires = "";
      hash = "";
      preferredResource = null;
      thumbnailResource = null;
  }

	// ==========
	// Properties
	// ==========

	/**
	 * Sets the title.
	 */

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getCreator() {
		return this.creator;
	}

	/**
	 * Sets the creator.
	 */

	public final void setCreator(String creator) {
		this.creator = creator;
	}

	public final String getId() {
		return this.id;
	}

	/**
	 * Sets the ID.
	 */

	public final void setId(String id) {
		this.id = id;
	}

	public final Reference getParent() {
		return this.parent;
	}

	/**
	 * Sets the parent.
	 */

	public final void setParent(Reference value) {
		this.parent = value;
	}

	public final String getDisplayName() {
		return this.displayName;
	}

	/**
	 * Sets the display name.
	 */

	public final void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Sets the properties.
	 */

	public final void setProperties(ArrayList properties) {
		this.properties = properties;
	}

	/**
	 * Returns the first property.
	 */

	public final Property getFirstProperty() {
		if (this.properties != null && this.properties.size() > 0) {
			return (Property)this.properties.get(0);
		}
		// A fresh Property is returned instead of null, so callers can read value directly, though
		// that value is itself null.
		return new Property();
	}

	// album
  		public final String getAlbum() {
    			return album;
  		}
  		public final void setAlbum(String value) {
    			this.album = value;
  		}

		// genre
		public final void setGenre(String value) {
    			this.genre = value;
  		}

		// description
		public final void setDescription(String value) {
    			this.description = value;
  		}

		// date
		public final String getDate() {
    			return this.date;
  		}
  		public final void setDate(String value) {
    			this.date = value;
  		}

		// language
		public final String getLanguage() {
    			return this.language;
  		}
  		public final void setLanguage(String value) {
    			this.language = value;
  		}

		// rating
		public final void setRating(String value) {
    			this.rating = value;
  		}

		// publisher
		public final void setPublisher(String value) {
    			this.publisher = value;
  		}

		// rights
		public final void setRights(String value) {
    			this.rights = value;
  		}

		// art
		public final void setArtUri(String value) {
    			this.artUri = value;
  		}
  		public final String getArtUri() {
    			return this.artUri;
  		}

	// subtitle
  		public final String getSubtitle() {
    			return subtitle;
  		}
  		public final void setSubtitle(String value) {
    			this.subtitle = value;
  		}

	/**
	 * Sets the director.
	 */

	public final void setDirector(String director) {
		this.director = director;
	}

	/**
	 * Sets the writer.
	 */

	public final void setWriter(String writer) {
		this.writer = writer;
	}

	/**
	 * Sets the producer.
	 */

	public final void setProducer(String producer) {
		this.producer = producer;
	}

  // width
  		public final void setWidth(int value) {
    			this.width = value;
  		}

	// height
  		public final void setHeight(int value) {
    			this.height = value;
  		}

	// mime-type
  		public final void setMimeType(String value) {
    			this.mimeType = value;
  		}

	// resolution
  		public final String getResolution() {
    			return this.resolution;
  		}
  		public final void setResolution(String value) {
    			this.resolution = value;
  		}

  /**
   * Return the first entry of the attachements collection
   */
  public final Attribute getFirstAttachment() {
    if (this.attachments != null && this.attachments.size() > 0) {
        return (Attribute)this.attachments.get(0);
    }
    // Same fallback as getFirstProperty: a fresh Attribute whose value is null.
    return new Attribute();
  }

  /**
   * Sets the attachments
   */

    public final void setAttachments(ArrayList value) {
        this.attachments = value;
    }

  // samplerate
  		public final void setSampleRate(String value) {
    			this.sampleRate = value;
  		}

	// channels
    		public final void setChannels(String value) {
  			this.channels = value;
  		}

	// size
  		public final long getSize() {
  			return this.size;
  		}
  		public final void setSize(long value) {
    			this.size = value;
  		}

	// bitrate
    		public final void setBitrate(String value) {
  			this.bitrate = value;
  		}

	/**
	 * Address to media content
	 */
  		public final String getUrl() {
    			return this.url;
  		}
  		public final void setUrl(String value) {
    			this.url = value;
  		}

	/**
	 * Sets the content address.
	 */

	public final void setContentUrl(String value) {
		this.contentUrl = value;
	}

	// type
  		public final ItemType getType() {
    			return this.type;
  		}
  		public final void setType(ItemType value) {
    			this.type = value;
  		}

	/**
	 * Duration of the first resource, or 0 if there is none
	 */
  		public final long getDuration() {
    			// Reads the first list entry, not the preferred resource; the int duration of
    			// Resource is widened to long.
    			if (this.resources != null && this.resources.size() > 0) {
      				Resource resource = (Resource)this.resources.get(0);
      				return resource.getDuration();
    			}
    			return 0;
  		}

    		public final int getChildCount() {
  			return childCount;
  		}
  		public final void setChildCount(int childCount) {
    			this.childCount = childCount;
  		}
	/**
	 * Resources for the current object
	 */
  	public final ArrayList getResources() {
    		return this.resources;
  	}

  /**
   * Sets the resources
   */
  public final void setResources(ArrayList value) {
    this.resources = value;
  }

  // channel
    public final String getChannelName() {
      return this.channelName;
  	}
    public final void setChannelName(String value) {
      this.channelName = value;
  	}

	// episode
      	public final String getEpisode() {
    		return  episode;
  	}
      	public final void setEpisode(String value) {
    		this.episode = value;
  	}

	public final String getDateModified() {
		return dateModified;
	}

	public final void setDateModified(String dateModified) {
		this.dateModified = dateModified;
	}

	// LastModified
    		public final void setLastModified(String value) {
      			this.lastModified = value;
  		}

		// Created
    		public final void setCreated(String value) {
      			this.created = value;
  		}

		// Expires
    		public final void setExpires(String value) {
      			this.expires = value;
  		}

		// Hash
    		public final void setHash(String value) {
    			this.hash = value;
  		}

  	/**
  	 * Return the resource that fits the best the attached ItemType:
  	 * the first one of that type whose protocol info has no DLNA.ORG_CI flag
  	 * or has it set to 0.
  	 */
  	public final Resource getPreferredResource()
  	{
  		// Computed once and cached; later changes to resources or type are not reflected.
  		if (this.preferredResource == null) {
	 		Resource preferred = null;
	  		if (this.resources != null && this.resources.size() > 0) {
		  		for (Iterator iter = this.resources.iterator(); iter.hasNext();)
		  		{
		  			Resource res = (Resource)iter.next();
		  			// Only resources whose type is the same enum constant as this object's type
		  			// qualify in this first pass.
		  			if (res.getType() == this.type)
		  			{
						String protocolInfo = res.getProtocolInfo();

						// A matching resource with null protocol info is passed over here and can
						// only be picked by the fallback loops below.
						if (protocolInfo != null) {
							if (protocolInfo.contains("DLNA.ORG_CI=") == true)
							{
								// skip resources whose conversion indicator is not 0
								String supportedPropInfos = protocolInfo.substring(
									protocolInfo.indexOf("DLNA.ORG_CI=") + 12);
								// Example: with protocol info
								// http-get:*:video/mp4:DLNA.ORG_CI=1;DLNA.ORG_FLAGS=x, the text
								// after the 12-character DLNA.ORG_CI= is 1;DLNA.ORG_FLAGS=x and
								// its first semicolon field is 1.
								String [] propInfos = supportedPropInfos.split(";");

								// That field goes through DeviceXmlParser.parseIntOrZero with 0 as
								// the second argument; a non-zero result skips the resource, so
								// CI=1 in the example moves on to the next one.
								int type = DeviceXmlParser.parseIntOrZero(propInfos[0], 0);
								if (type != 0) {
									continue;
								}
							}
							// Reached either when DLNA.ORG_CI is absent or when it parses to 0;
							// the first such resource wins.
							preferred = res;
							break;
						}
		  			}
		  		}
		  		// fall back to the first resource of the matching type
		  		if (preferred == null) {
			  		// Second pass: the first resource of the matching type, whatever its
			  		// DLNA.ORG_CI value or null protocol info.
			  		for (Iterator iter = this.resources.iterator(); iter.hasNext();)
			  		{
			  			Resource res = (Resource)iter.next();
			  			if (res.getType() == this.type) {
			  				preferred = res;
			  				break;
			  			}
			  		}
		  		}
		  		// fall back to the first resource
		  		if (preferred == null) {
		  			// Last resort: the first resource of any type, e.g. when this object's type is
		  			// null or no resource shares it.
		  			preferred = (Resource)this.resources.get(0);
		  		}
	  		}
	 		else {
		 		// No resources: the shared Resource.EMPTY is cached and returned instead of null.
		 		preferred = Resource.EMPTY;
	 		}
	 		this.preferredResource = preferred;
  		}
 		return this.preferredResource;
	}

  	public final Resource getThumbnailResource()
  	{
  		// Same caching as getPreferredResource, except that a null result is not remembered.
  		if (this.thumbnailResource == null) {
	  		Resource tn = null;
			if (this.resources != null && this.resources.size() > 0) {
				for (Iterator iter = this.resources.iterator(); iter.hasNext();)
				{
					Resource res = (Resource)iter.next();
					if (res.getType() == this.type) {
						String protocolInfo = res.getProtocolInfo();

						if (protocolInfo != null) {
							// The first resource of the matching type whose protocol info contains
							// DLNA.ORG_PN=JPEG_TN is taken, e.g.
							// http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN; null protocol info is
							// passed over.
							if (protocolInfo.contains("DLNA.ORG_PN=JPEG_TN") == true) {
								tn = res;
								break;
							}
						}
					}
				}
				// some elements fall through here. Find the first resource
				if (tn == null) {
					// Without such a match the first resource of any type is used, even if it is
					// not an image.
					tn = (Resource)this.resources.get(0);
				}
			}
	  		this.thumbnailResource = tn;
  		}
	  	return this.thumbnailResource;
  	}

	private long bookmark = 0;

	// resume position in seconds, as the server gives it (sec:dcmInfo "BM=")
	public final long getBookmark() {
		return this.bookmark;
	}

	public final void setBookmark(long value) {
		this.bookmark = value;
	}

	@Override
	public final String toString() {
		return this.displayName;
	}

	/**
	 * Formats a duration in milliseconds as a string, e.g. "hh:mm:ss"
	 */

	public static String formatDuration(int milliseconds) {

		// Example: 3725000 ms gives 3725 seconds, 1 hour, (3725 - 3600) / 60 = 2 minutes and 3725
		// % 60 = 5 seconds, so 01:02:05; integer division already truncates, and hours above 99
		// print as three or more digits.
		int totalSeconds = milliseconds / 1000;
		int hours = (int)Math.floor(totalSeconds / 3600);
		int minutes = (int)Math.floor((totalSeconds - hours * 3600) / 60);
		int seconds = totalSeconds % 60;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	public static String getFirstResourceProtocolInfo(MediaObject mediaObject) {

		// Stays empty when the object has no resources; otherwise the first resource's protocol
		// info is returned as stored, not the preferred one's.
		String protocolInfo = "";

		ArrayList <Resource> allResources = mediaObject.getResources();
		if (allResources != null && allResources.size() > 0) {
			Resource resource = allResources.get(0);
			protocolInfo = resource.getProtocolInfo();
		}
		return protocolInfo;
	}

	@Override
	public final Object clone() {
		// Starts from default values, then copies fields; the cached thumbnail is not copied and
		// is recomputed from the copied resources on first use.
		MediaObject o = new MediaObject();
		o.parent = this.parent;
		o.title = this.title;
		o.creator = this.creator;
		o.id = this.id;
		o.displayName = this.displayName;
		// Lists are copied shallowly: the copy has its own list, so adding or removing entries
		// does not affect the original, but the Property, Attribute and Resource elements are
		// shared.
		o.properties = this.properties == null ? null : new ArrayList(this.properties);
		o.album = this.album;
		o.genre = this.genre;
		o.description = this.description;
		o.date = this.date;
		o.language = this.language;
		o.rating = this.rating;
		o.publisher = this.publisher;
		o.rights = this.rights;
		o.artUri = this.artUri;
		o.subtitle = this.subtitle;
		o.director = this.director;
		o.writer = this.writer;
		o.producer = this.producer;
		o.width = this.width;
		o.height = this.height;
		o.mimeType = this.mimeType;
		o.resolution = this.resolution;
		o.attachments = this.attachments == null ? null : new ArrayList(this.attachments);
		o.sampleRate = this.sampleRate;
		o.channels = this.channels;
		o.size = this.size;
		o.bitrate = this.bitrate;
		o.url = this.url;
		o.contentUrl = this.contentUrl;
		o.type = this.type;
		o.childCount = this.childCount;
		o.resources = this.resources == null ? null : new ArrayList(this.resources);
		// The cached preferred resource is carried over, so the copy returns the same pick even
		// before it looks at its resources.
		o.preferredResource = this.preferredResource;
		o.lastModified = this.lastModified;
		o.created = this.created;
		o.expires = this.expires;
		o.hash = this.hash;
		o.channelName = this.channelName;
		o.dateModified = this.dateModified;
		o.episode = this.episode;
		o.bookmark = this.bookmark;
		return o;
	}
}
