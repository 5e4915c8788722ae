package pcloud.sync;

/**
 * Request Info
 */
public final class RequestInfo
{
	/** Thread name */
	String threadName;

	FileListing listing;

	/** Auth Token */
	AuthToken token;

  /** Directory id */
  String dirId;

	/** Directory path */
	String dirPath;

	/** Page token */
	String pageToken;

	/** Use full paths flag */
	boolean useFullPaths;
	
	
	/**
	 * The task argument is not stored. FileCheckTask fills the fields after construction.
	 */
	public RequestInfo(FileCheckTask task)
	{
	}
}
