package pcloud.media;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaProvider {
	
	MediaType type = MediaType.Unknown;
	/*
	 * This factory method returns the MediaProvider object for the MediaType passed in.
	 * @param tempType MediaType for which data provider is desired.
	 * @returns object of type MediaProvider; an unsupported type is thrown as an Exception.
	 */
	public static MediaProvider createProvider(MediaType tempType) {
		
		MediaProvider sr = null;
				
		try {
			// A null tempType makes the switch throw NullPointerException. That and the
			// unsupported-type Exception both reach the caller undeclared, through sneakyThrow.
			switch (tempType) {
				case Album:
					sr = new AlbumSource(tempType);
					break;
				case Audio:
				case Image:
				case Video:		
				case Document:
					sr  = new DidlItemSource(tempType);
					break;
				case Artist:
					sr  = new ArtistSource(tempType);
					break;				
				case Genre:
					sr = new AlbumBrowser(tempType);
					break;
				case FolderAll:
				case FolderAudio:
				case FolderDocument:
				case FolderImage:
				case FolderVideo:
					sr = new FolderSource(tempType);
					break;
				// Any type not listed above, such as Unknown, ends here.
				default:
					throw new Exception("Invalid ObjectType:"+tempType); 
			}
			return sr;
		} catch (Throwable t) {
			// sneakyThrow never returns. The throw only tells the compiler that this branch ends.
			throw sneakyThrow(t);
		}
		
	}
	
	public  MediaProvider(MediaType tempType) {
		this.type = tempType;
	}
	
	/*
	 * Returns a list of MediaItem objects matching the request.
	 */
	public abstract ArrayList listItems(String peerId, String path, String tag, String rootId, String sortBy, boolean thumb, String thumbSize, String filter,
							int maxCount, boolean includePath, String body, List mediaItems, boolean checkUpperFolderItem);

	public abstract int addItems(String fullPath, String type,
								   String tag, String rootId, boolean okToOverwrite, String body, List response);

	public abstract int removeItems(String peerId, String path, String tag, String rootId, boolean doThumb,
			String body, List mediaItems);
	/*
	 * This method provides the means for constructing a single object from an objectId.
	 * @param object_id the string uniquely identifying the object.
	 * @param peerId device from which to fetch data.
	 * @param fields string enumerating the elements to include in the MediaItem.
	 * @returns Populated MediaItem object matching the id.
	 */
	
	public abstract MediaItem getItem(String object_id, String peerId, String fields);
	
	/**
	 * T is inferred as RuntimeException at the call site, so a checked exception passes without a
	 * throws clause. The unchecked cast is erased at run time.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
