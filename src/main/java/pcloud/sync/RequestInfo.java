package pcloud.sync;

/**
 * Request Info
 */
public final class RequestInfo
{
	/** Thread name */
	String threadName;

	FileListing provider;

	/** Auth Token */
	AuthToken token;

  /** Directory id */
  String dirId;

	/** Directory path */
	String dirPath;

	/** File name */
	String fileName;

	/** Force check flag */
	boolean forceCheck;
	
	
	public RequestInfo(FileCheckTask task)
	{
	}
}
