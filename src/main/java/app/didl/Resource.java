/*
 * Describes one media resource of a content directory item, from URI and duration to protocol
 * info, MIME type and sample rate, each behind a getter and setter, with strings starting empty
 * and the type as Unknown. getMimeType derives a MIME type from the protocol info when none is set
 * and stores it. The empty attribute methods accept a value and keep nothing. EMPTY is a shared
 * instance that MediaObject returns when it has no resources.
 */
package app.didl;

// Resource entity : reference associated with the ContentDirectory Services media item.
public final class Resource {

	//members
	private String uri = "";
	public final String getUri() {
    		return this.uri;
  	}
  	public final void setUri(String value) {
    		this.uri = value;
  	}

	private int duration = 0;
  	public final int getDuration() {
    		return this.duration;
  	}
  	public final void setDuration(int value) {
    		this.duration = value;
  	}

	private String protocolInfo = "";

	// attribute values that are accepted but not kept
	public final void ignoreAttribute(String value) {
	}

  	public final String getProtocolInfo() {
    		return this.protocolInfo;
  	}
  	public final void setProtocolInfo(String value) {
    		this.protocolInfo = value;
  	}

	private String resolution = "";

	// attribute values that are accepted but not kept
	public final void skipAttribute(String value) {
	}

	public final void discardAttribute(String value) {
	}

	public final void dropAttribute(String value) {
	}

	public final void dismissAttribute(String value) {
	}

  	public final String getResolution() {
    		return this.resolution;
  	}
  	public final void setResolution(String value) {
    		this.resolution = value;
  	}

	/**
	 * MediaObject picks resources whose type equals its own, so a resource left at Unknown only
	 * matches an object of type Unknown.
	 */
	private ItemType type = ItemType.Unknown;
  	public final ItemType getType() {
    		return this.type;
  	}
  	public final void setType(ItemType value) {
    		this.type = value;
  	}

	private String mimeType = "";
  	public final String getMimeType() {
		String mimeType = this.mimeType;
		if ( mimeType == null || mimeType.isEmpty() )
		{
			if ( this.protocolInfo != null && !this.protocolInfo.isEmpty() ) {
      				// Example: http-get:*:audio/mpeg;x=1:* splits into four fields, and the third
      				// field up to its semicolon, audio/mpeg, is stored, so a later setProtocolInfo
      				// no longer changes the result; under four fields gives an empty result.
      				String [] splittedprotocolInfo = this.protocolInfo.split(":");
      				if ( splittedprotocolInfo.length > 3 )
      				{
      					//
      					// Override supplied mime type with the one from the protocol info
      					//
      					if ( splittedprotocolInfo [2].contains(";") ) {
      						this.mimeType = splittedprotocolInfo [2].substring(0, splittedprotocolInfo [2].indexOf(';'));
      					}
      					else {
      						this.mimeType = splittedprotocolInfo [2];
      					}
      					return this.mimeType;
      				}
    			}
    			return "";
		}
		return mimeType;
  	}
  	public final void setMimeType(String value) {
    		this.mimeType = value;
  	}

	private String sampleRate = "";

	// attribute values that are accepted but not kept
	public final void omitAttribute(String value) {
	}

	public final void passAttribute(String value) {
	}

  	public final String getSampleRate() {
    		return this.sampleRate;
  	}
  	public final void setSampleRate(String value) {
    		this.sampleRate = value;
  	}

  	public static final Resource EMPTY = new Resource();
}
