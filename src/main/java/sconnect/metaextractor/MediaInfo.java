/*
 * Mutable holder for one media file's metadata, filled field by field from native tag callbacks;
 * nearly every value stays text, and only ThumbnailBuffSize and Orientation are numbers.
 */
package sconnect.metaextractor;

public class MediaInfo implements Cloneable {
	
	public String Version;
	public String CheckSum;
	public String FilePath;
	public String FileName;
	public String MileName;
	public String MediaType;
	public String InternetMediaType;
	public String ThumbnailUri;
	public int	   ThumbnailBuffSize;
	public String Title;
	public String FileExtension;
	public String FileSize;
	public String FolderPath;
	public String FolderName;
	public String Recored_Date;
	public String File_Modified_Date_Local;
	public String File_Created_Date_Local;
	public String Album;
	public String Duration;
	public String Format;
	public String Width;
	public String Height;
	public String Performer;
	public String Composer;
	public String Genre;
	public String TrackPosition;
	public short Orientation;
	public String Hash;
	public String Latitude;
	public String Longitude;
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
