/*
 * Drives a native library that extracts media metadata and makes resized JPEG images, with native
 * code calling back into the inner MediaScannerClient. For metadata, scanFilePath stores the
 * listener and starts ExtractMeta. Native code then calls scanFile to ask the listener whether to
 * go on, handleStringTag once per tag to fill a reused MediaInfo, and OnMetaExtracted to deliver
 * it. For resizing, native code obtains a direct buffer through prepareImagelBuffer, and
 * createResizeImage copies it to the caller's stream and frees it.
 */
package sconnect.metaextractor;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public class MetaExtractor {

	static {
		// Only Exception is caught, so an UnsatisfiedLinkError from a missing library, being an
		// Error, still propagates out of class initialization.
		try {
			System.loadLibrary("MetaExtractorDLL");
			native_init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Never assigned in Java code and read only to decide whether native_finalize runs, so it
	 * stays zero unless the native side stores a value in it.
	 */
	private long mNativeContext;

	native void ExtractMeta(String PhotoPath, MediaScannerClient client);

	private final native void native_setup();

	private final native void native_finalize();

	private native static final void native_init();

	/**
	 * Sent to native code by ordinal: rot_none is 0, rot_90 1, rot_180 2, rot_270 3, so reordering
	 * the constants changes the codes sent.
	 */
	public static enum resize_rotation {
		rot_none, rot_90, rot_180, rot_270 
	}

	native boolean ResizedImage(MediaScannerClient client, String PhotoPath, long dstx,
			long dsty, int Rotation);
	


	/**
	 * onPreExtracted returns whether native extraction should go on for the file; onMetaExtracted
	 * receives the shared MediaInfo once extraction finishes.
	 */
	public interface OnMetaExtractedListener {
		boolean onPreExtracted(String filePath, String FileSize);

		boolean onMetaExtracted(MediaInfo metaData);
	}

	private String mFileHash;
	private String mPeerID;
	private String mDefaultThumnailPath;
	private OnMetaExtractedListener mOnMetaExtractedListener;
	private MediaScannerClient mClient;

	public MetaExtractor() {
		native_setup();
		mFileHash 			= "NOT_VALID";
		mPeerID 			= "NOT_VALID";
		mDefaultThumnailPath= "NOT_VALID";
	}
	
	public MetaExtractor(String fileHash, String peerID, String defaultThumnail) {
		native_setup();
		mFileHash 			= fileHash;
		mPeerID 			= peerID;
		mDefaultThumnailPath= defaultThumnail;
	}

	/**
	 * Tears down native state only while mNativeContext is nonzero; finalize applies the same test
	 * if release was never called.
	 */
	public void release() {
		if (mNativeContext != 0) {
			native_finalize();
		}
	}

	@Override
	protected void finalize() {
		if (mNativeContext != 0) {
			native_finalize();
		}
	}

	public void createResizeImage(String originalImage, OutputStream resizedImage,
			long dstx, long dsty, double rotateangle) {
		resize_rotation rotation = null;

		// Negating and reducing modulo 360 maps any angle into [0, 360): 90 becomes -90, then 270,
		// giving rot_270; -45 becomes 45, giving rot_90; 450 becomes -90, then 270.
		rotateangle = -(rotateangle);
		rotateangle = rotateangle % 360;

		if (rotateangle < 0)
			rotateangle += 360;

		// Normalized values between steps go to the next quarter turn up: 10 gives rot_90, 100
		// gives rot_180, and anything above 180 gives rot_270.
		if (rotateangle == 0)
			rotation = resize_rotation.rot_none;
		else if (rotateangle > 0 && rotateangle <= 90)
			rotation = resize_rotation.rot_90;
		else if (rotateangle > 90 && rotateangle <= 180)
			rotation = resize_rotation.rot_180;
		else
			rotation = resize_rotation.rot_270;

		// The write below reads mResizedJpegBuffer, which only prepareImagelBuffer on this new
		// client sets, so native ResizedImage has to call it before returning.
		mClient = new MediaScannerClient(mFileHash, mPeerID, mDefaultThumnailPath);

		ResizedImage(mClient, originalImage, dstx, dsty, rotation.ordinal());
		System.out.println("ResizedImage");
		try {
			// The channel writes the buffer's remaining bytes to resizedImage, and closing the
			// channel also closes resizedImage, so the caller gets a closed stream back.
			WritableByteChannel channel = Channels.newChannel(resizedImage);
			channel.write(mClient.mResizedJpegBuffer);
			channel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Frees the direct memory now instead of waiting for garbage collection, then drops the
		// reference so no later code reaches the freed buffer.
		destroyBuffer(mClient.mResizedJpegBuffer);
		mClient.mResizedJpegBuffer = null;

	}

	/**
	 * Releases a direct buffer's native memory at once through its internal cleaner, found by
	 * reflection; heap buffers are left to the garbage collector, and null is ignored.
	 */
	public static void destroyBuffer(Buffer buffer) {
		if (buffer == null)
			return;

		if (!buffer.isDirect()) {
			// The buffer is not a direct ByteBuffer. Its memory will be managed
			// by the garbage collector.
			// Calling this method is unnecessary, though harmless, on
			// non-direct ByteBuffers
		} else {
			// If the buffer was allocated by a different allocation method
			// (such as C++-new'd) this might not work:
			try {
				// For a direct buffer of any other class, the buffer held in its att field is
				// cleaned instead; any failure on the way ends in the empty catch and leaves the
				// buffer as it was.
				if (!(buffer.getClass().getName().equals("java.nio.DirectByteBuffer"))) {
					Field attField = buffer.getClass().getDeclaredField("att");
					attField.setAccessible(true);
					buffer = (Buffer) attField.get(buffer);
					System.out.println("java.nio.DirectByteBuffer");
				}
				Method cleanerMethod = buffer.getClass().getMethod("cleaner");
				cleanerMethod.setAccessible(true);
				Object cleaner = cleanerMethod.invoke(buffer);
				Method cleanMethod = cleaner.getClass().getMethod("clean");
				cleanMethod.setAccessible(true);
				cleanMethod.invoke(cleaner);
				System.out.println("destroyBuffer");
			} catch (Exception e) {

				// Reaching here can only mean that either the used JVM vendor/version loads a different hierachy
				// of classes or it throws different exceptions which we did not expect.
			}
		}
	}

	/**
	 * Stores the listener in the outer field that the client callbacks read, so a later call
	 * replaces the listener for every callback that follows.
	 */
	public void scanFilePath(String FilePath,
			OnMetaExtractedListener onMetaExtractedListener) {
		mOnMetaExtractedListener = onMetaExtractedListener;

		mClient = new MediaScannerClient(mFileHash, mPeerID, mDefaultThumnailPath);

		ExtractMeta(FilePath, mClient);
	}
	// ExtractMeta 두번째 파라메터로 들어가는 Class
	// 1. native에서만 호출
	private class MediaScannerClient {

		/**
		 * These fields shadow the outer fields of the same names, so inside the client they mean
		 * the client's copies, while mOnMetaExtractedListener still refers to the outer instance.
		 */
		private final String mFileHash;
		private final String mPeerID;
		private final String mDefaultThumnailPath;
		private MediaInfo mMediaInfo;

		public ByteBuffer mResizedJpegBuffer = null;

		public MediaScannerClient(String fileHash, String peerID, String defaultThumbnail) {
			mFileHash 				= fileHash;
			mPeerID 				= peerID;
			mDefaultThumnailPath 	= defaultThumbnail;
			mMediaInfo 				= new MediaInfo();
		}

		/**
		 * Called from native code with the byte count of the resized image; the buffer is direct
		 * so native code can write into its memory, and a negative size makes allocateDirect throw
		 * IllegalArgumentException.
		 */
		public Object prepareImagelBuffer(int ImageSize) {
			System.out.println("prepareImagelBuffer = " + ImageSize);
			
			mResizedJpegBuffer = ByteBuffer.allocateDirect(ImageSize);
			
			return mResizedJpegBuffer;
		}

		
		/**
		 * Clearing first keeps values from a previous file out of this one. Without a listener the
		 * result stays false; FileSize reaches the listener as decimal text, 2048 becoming "2048".
		 */
		public boolean scanFile(String filePath, long FileSize) {
			
			boolean needs_to_extract = false;


			clearMetaData();

			if (mOnMetaExtractedListener != null)
				needs_to_extract = mOnMetaExtractedListener.onPreExtracted(filePath, FileSize + "");

			return needs_to_extract;
		}

		public void handleStringTag(String name, String value) {
			// A name matches either by the whole name ignoring case or, case-sensitively, by that
			// name followed by a semicolon, so "title" and "Title;eng" both set Title. The first
			// match wins, unknown names are ignored, and every value except Version is trimmed.
			if (name.equalsIgnoreCase("Version") || name.startsWith("Version;")) {
				mMediaInfo.Version = value;
			} else if (name.equalsIgnoreCase("CheckSum") || name.startsWith("CheckSum;")) {
				mMediaInfo.CheckSum= value.trim();
			} else if (name.equalsIgnoreCase("FilePath") || name.startsWith("FilePath;")) {
				mMediaInfo.FilePath = value.trim();
			} else if (name.equalsIgnoreCase("FileName") || name.startsWith("FileName;")) {
				mMediaInfo.FileName = value.trim();
			} else if (name.equalsIgnoreCase("MileName") || name.startsWith("MileName;")) {
				mMediaInfo.MileName = value.trim();
			} 
			else if (name.equalsIgnoreCase("MediaType") || name.startsWith("MediaType;")) {
				mMediaInfo.MediaType = value.trim();
			} else if (name.equalsIgnoreCase("InternetMediaType")
					|| name.startsWith("InternetMediaType;")) {
				
				mMediaInfo.InternetMediaType = value.trim();
			} else if (name.equalsIgnoreCase("ThumbnailUri")|| name.startsWith("ThumbnailUri;")) {
					
				mMediaInfo.ThumbnailUri = value.trim();
			} else if (name.equalsIgnoreCase("ThumbnailBuffSize")|| name.startsWith("ThumbnailBuffSize;")) {
				
				// A non-numeric value, empty text included, makes parseInt throw
				// NumberFormatException out of this callback; parseShort for Orientation below
				// also rejects values outside -32768 to 32767.
				mMediaInfo.ThumbnailBuffSize = Integer.parseInt(value.trim());
			}  else if (name.equalsIgnoreCase("Title") || name.startsWith("Title;")) {
				
				mMediaInfo.Title = value.trim();
			} else if (name.equalsIgnoreCase("FileExtension")
					|| name.startsWith("FileExtension;")) {
				
				mMediaInfo.FileExtension = value.trim();
			} else if (name.equalsIgnoreCase("FileSize") || name.startsWith("FileSize;")) {

				mMediaInfo.FileSize = value.trim();

			} else if (name.equalsIgnoreCase("FolderPath") || name.startsWith("FolderPath;")) {

				mMediaInfo.FolderPath = value.trim();
			} else if (name.equalsIgnoreCase("FolderName") || name.startsWith("FolderName;")) {

				mMediaInfo.FolderName = value.trim();
			} else if (name.equalsIgnoreCase("Recored_Date") || name.startsWith("Recored_Date;")) {

				mMediaInfo.Recored_Date = value.trim();
			} else if (name.equalsIgnoreCase("File_Modified_Date_Local")
					|| name.startsWith("File_Modified_Date_Local;")) {
				
				 mMediaInfo.File_Modified_Date_Local = value.trim();
				 				
			} else if (name.equalsIgnoreCase("File_Created_Date_Local")
					|| name.startsWith("File_Created_Date_Local;")) {
				
				mMediaInfo.File_Created_Date_Local = value.trim();
			}
			
			else if (name.equalsIgnoreCase("Album") || name.startsWith("Album;")) {
				mMediaInfo.Album = value.trim();

			} else if (name.equalsIgnoreCase("Duration") || name.startsWith("Duration;")) {
				mMediaInfo.Duration = value.trim();

			} else if (name.equalsIgnoreCase("Format") || name.startsWith("Format;")) {
				mMediaInfo.Format = value.trim();

			} else if (name.equalsIgnoreCase("Width") || name.startsWith("Width;")) {
				mMediaInfo.Width = value.trim();

			} else if (name.equalsIgnoreCase("Height") || name.startsWith("Height;")) {
				mMediaInfo.Height = value.trim();

			} else if (name.equalsIgnoreCase("Performer") || name.startsWith("Performer;")) {
				mMediaInfo.Performer = value.trim();

			} else if (name.equalsIgnoreCase("Composer") || name.startsWith("Composer;")) {
				mMediaInfo.Composer = value.trim();

			} else if (name.equalsIgnoreCase("Genre") || name.startsWith("Genre;")) {
				mMediaInfo.Genre = value.trim();

			} else if (name.equalsIgnoreCase("TrackPosition")
					|| name.startsWith("TrackPosition;")) {
				mMediaInfo.TrackPosition = value.trim();
			} else if (name.equalsIgnoreCase("Orientation")
					|| name.startsWith("Orientation;")) {
				mMediaInfo.Orientation = Short.parseShort(value.trim());

			} else if (name.equalsIgnoreCase("Hash") || name.startsWith("Hash;")) {
				mMediaInfo.Hash = value.trim();
			} else if (name.equalsIgnoreCase("Latitude") || name.startsWith("Latitude;")) {
				mMediaInfo.Latitude = value.trim();
			}
			else if (name.equalsIgnoreCase("Longitude") || name.startsWith("Longitude;")) {
				mMediaInfo.Longitude = value.trim();
			}
			
			
		}

		private void clearMetaData() {
			
			mMediaInfo.Version = null;
			mMediaInfo.CheckSum= null;
			mMediaInfo.FilePath = null;
			mMediaInfo.FileName = null;
			mMediaInfo.MileName = null;
			mMediaInfo.MediaType= null;
			mMediaInfo.InternetMediaType= null;
			mMediaInfo.ThumbnailUri= null;
			mMediaInfo.ThumbnailBuffSize= 0;
			mMediaInfo.Title = null;
			mMediaInfo.FileExtension = null;
			mMediaInfo.FileSize = null;
			mMediaInfo.FolderPath = null;
			mMediaInfo.FolderName = null;
			mMediaInfo.Recored_Date = null;
			mMediaInfo.File_Modified_Date_Local = null;
			mMediaInfo.File_Created_Date_Local = null;
			mMediaInfo.Album = null;
			mMediaInfo.Duration = null;
			mMediaInfo.Format = null;
			mMediaInfo.Width = null;
			mMediaInfo.Height = null;
			mMediaInfo.Performer = null;
			mMediaInfo.Composer = null;
			mMediaInfo.Genre = null;
			mMediaInfo.TrackPosition = null;
			mMediaInfo.Orientation = 0;
			mMediaInfo.Hash = null;
			mMediaInfo.Latitude = null;
			mMediaInfo.Longitude = null;
		}

		/**
		 * The listener gets the same MediaInfo object that the next scanFile clears, so it has to
		 * copy any values it keeps.
		 */
		public void OnMetaExtracted() {
			if (mOnMetaExtractedListener != null) {
				mOnMetaExtractedListener.onMetaExtracted(mMediaInfo);
			}
		}
		
		public void finalizeMediaInfo() {
			// Afterwards this client's scanFile and handleStringTag throw NullPointerException,
			// because both read mMediaInfo.
			mMediaInfo = null;
		}
		
	}
	
	/**
	 * Needs a prior scanFilePath or createResizeImage, since mClient is null until one of them
	 * runs.
	 */
	public void finalizeMediaInfo() {
		mClient.finalizeMediaInfo();
	}


}
