package com.sec.allshare.local;

import com.sec.allshare.MediaType;

/**
 * The Class SearchCriteria describes which local contents a search returns.
 */

public class SearchCriteria{

    /**
     * Values are copied from the builder, so later builder calls do not change a built instance.
     */
    private SearchCriteria(Builder builder) {
    	mediaType = builder.mediaType;
    	keyword = builder.keyword;
    }

    private MediaType mediaType;
    private String keyword;

    /** Gets the media type to search.
     * @return MediaType
     */
    public MediaType getMediaType()
	{
		return mediaType;
	}

    /** Gets the keyword to search for.
     * @return String
     */
	public String getKeyword()
	{
		return keyword;
	}

	public static class Builder {

		private MediaType mediaType;
		/**
		 * getKeyword returns non-null unless setKeyword was given null.
		 */
		private String keyword = "";

		/**
		 * mediaType is not checked and may be null.
		 */
		public Builder(MediaType mediaType)
		{
			this.mediaType = mediaType;
		}

		public Builder setKeyword(String keyword)
		{
			this.keyword = keyword;
			return this;
		}

		public SearchCriteria build()
		{
			return new SearchCriteria(this);
		}

	}
}
