package com.sec.allshare.local;

/**
 * The Class SortCriteria describes how search results are sorted.
 */

public class SortCriteria{

	
    public static enum SortCap {
        /** Sort by title */
        TITLE,

        /** Sort by duration */
        DURATION,

        /** Sort by album */
        ALBUM,

        /** Sort by creator */
        CREATOR,

        /** Sort by genre */
        GENRE,

        /** Sort by date */
        DATE,		
		
        /** Sort by size */
        SIZE,
        
    }
    
    public static enum SortOrder {
        /** Ascending order */
        ASCENDING,

        /** Descending order */
        DECENDING,	
    }
    
    /**
     * Only Builder can create instances. Values are copied at build time, so later builder changes
     * leave a built object unchanged.
     */
    private SortCriteria(Builder builder) {
    	cap = builder.cap;
    	order = builder.order;
    }  
    
    /**
     * Overwritten by the constructor from the builder, so the defaults that take effect are the
     * Builder's.
     */
    private SortCap cap = SortCap.DATE;
    private SortOrder order = SortOrder.DECENDING;
    
    /** Gets the sort criteria.
     * @return SortCap
     */
    public SortCap getSortCap()
	{
		return cap;
	}

    /** Gets the sort order.
     * @return SortOrder
     */
	public SortOrder getSortOrder()
	{
		return order;	
	}
    

   
	public static class Builder {
		
		private SortCap cap = SortCap.DATE;
		private SortOrder order = SortOrder.DECENDING;
		
		public Builder()
		{
			this.cap = SortCap.DATE;
			this.order = SortOrder.DECENDING;
		}
		
		/**
		 * There is no null check: setCap(null) yields a SortCriteria whose getSortCap returns
		 * null.
		 */
		public Builder setCap(SortCap cap)
		{
			this.cap = cap;
			return this; 
		}
		
		/**
		 * Also accepts null, which build passes through to getSortOrder.
		 */
		public Builder setOrder(SortOrder order)
		{
			this.order = order;
			return this;
		}
		
		/**
		 * A builder can be reused; each call returns a new object holding its current values.
		 */
		public SortCriteria build()
		{
			return new SortCriteria(this);
		}
		
	}
}
