/*
 * Holds one transcode job's ID, paths, status, error text and priority. Equality uses only the
 * file ID, ordering uses priority, and toString joins the six fields with '|' in the order the
 * work list file stores them.
 */
package pcloud.transcodequeue;

public final class JobModel implements Comparable{
	public String fileId = null;// file ID
	public String sourcePath = null;// full path of source file
	public String targetPath = null;// full path of target file
	
	public int status = -1;// -1:ready, 0:running, 1:complete, 100:error
	public String errorMessage = null;// error string
	public int priority = -1;// priority (lower value sorts first, -1 if not set)
	
	/**
	 * Comparing only fileId lets a probe that carries just an ID find the stored job through
	 * List.indexOf or remove. Any exception, such as a null fileId on this side, gives false.
	 */
	public final boolean equals(Object obj) 
	{
		if (obj == null) return false;
		try {
			if(!(obj instanceof JobModel)) throw new Exception("Not MProcModel object");
			JobModel rSource = (JobModel)obj;
			
			if( !this.fileId.equals(rSource.fileId))
				return false;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public final String toString() {
		try
		{
			StringBuffer result = new StringBuffer();
			result.append(this.fileId+"|");
			result.append(this.sourcePath+"|");
			result.append(this.targetPath+"|");
			result.append(this.status+"|");
			result.append(this.errorMessage+"|");
			result.append(this.priority+"");
			return result.toString();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	
	/**
	 * Lower priority sorts first: 2 against 5 gives -1, and 5 against 2 gives 1. A null argument
	 * gives -1.
	 */
	private int compareByPriority(JobModel o) {
		if(o == null) return LESS;
		
		try
		{
			JobModel rSource = (JobModel)o;

			if(this.priority < rSource.priority)
				return LESS;

			if(this.priority != rSource.priority)
				return GREATER;

		}catch (Exception e) {
			e.printStackTrace();
			return LESS;
		}

		return SAME;
	}



	private final static int LESS 	 = -1;
	private final static int SAME 	= 0;
	private final static int GREATER = 1;
	public final int compareTo(Object o) {
		return this.compareByPriority((JobModel)o);
	}
}
