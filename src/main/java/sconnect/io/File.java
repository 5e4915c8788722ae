/*
 * Declares static file operations implemented in the JniIO native library, which is loaded when
 * the class initializes; Java adds no checks or conversions, so each call goes straight to native
 * code.
 */
package sconnect.io;

import java.util.ArrayList;

public class File {
	
	static {
    	System.loadLibrary("JniIO");
	}
	
	public native static boolean moveToTrash ( String filename );
	public native static boolean isHidden ( String filename );
	public native static void executeFile     ( String filepath, String parameters );
	public native static ArrayList<String> listDirectories ( String folder );
	public native static long getFileSize     ( String filepath );
	public native static long getCreationDate ( String filepath );
	public native static String getHash  	  ( String filepath );
	public native static String MD5			  ( String filepath );
	public native static boolean isDirectory  ( String filepath );
}
