/*
 * Wraps the JniIO native library for folder listing and console-session queries. The public
 * methods adjust their arguments before passing them to private native methods. On macOS the
 * folder path is put into Unicode NFD form. readDirectory also turns a sort-mode name into the
 * integer code the native side takes.
 */
package sconnect.io;

import java.text.Normalizer;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sconnect.system.OS;

public class Directory {
	
	static {
    	// Runs once at class initialization; every native method below needs this library to load.
    	System.loadLibrary("JniIO");
	}
	
	private native static ArrayList<String> searchFiles ( String folder );
	public static ArrayList<String> browseFiles( String folder ) {
		if (OS.getType() == OS.OSType.MAC_OS_X) {
			// NFD splits precomposed characters, such as Hangul syllables, into decomposed
			// sequences; other platforms pass the path unchanged.
			folder = Normalizer.normalize(folder, Normalizer.Form.NFD);
		}
		return searchFiles(folder);
	}
	
	private static Logger logger = LoggerFactory.getLogger(Directory.class);

	public static enum SORT_MODE {
		ATOZ, 		// 파일명순 정렬 (가나다라..)
		ZTOA, 		// 역순으로 파일명 정렬.. (하파타싸라...)
		RECENT, 	// 최신순 (수정일로 최신순부터)
		OLD, 		// 오래된순 (수정일로 오래된순부터)
		ASC_SIZE, 	// 사이즈 클수록
		DESC_SIZE, 	// 사이즈 작을수록
		FILE_TYPE,	// 타입별(파일확장자명)
		FILE_TYPE_DESC,
	}
	
	private native static String readDirectory( String folder, String start, int nLimit, String search_word, int sort_mode, boolean bDrive, boolean bFolderOnly );
	public static String readDirectory( String folder, String start, int nLimit, String search_word, String sort_mode, boolean bDrive, boolean bFolderOnly ) {
		
		// Any null argument returns the empty JSON object text without calling native code.
		if (folder == null || start == null || search_word == null || sort_mode == null) {
			return "{}";
		}
		
		
		if (OS.getType() == OS.OSType.MAC_OS_X) {
			folder = Normalizer.normalize(folder, Normalizer.Form.NFD);
		}
		
		int nSortMode = 0;
		// Upper-casing lets "recent" select RECENT, giving code 2; a name matching no constant
		// makes valueOf throw IllegalArgumentException.
		switch ( SORT_MODE.valueOf( sort_mode.toUpperCase() ) ) {
			case ATOZ 		: nSortMode = 0; break;
			case ZTOA 		: nSortMode = 1; break;
			case RECENT 	: nSortMode = 2; break;
			case OLD 		: nSortMode = 3; break;
			case ASC_SIZE 	: nSortMode = 4; break;
			case DESC_SIZE 	: nSortMode = 5; break;	
			case FILE_TYPE 	: nSortMode = 6; break;	
			case FILE_TYPE_DESC 	: nSortMode = 7; break;	
			default: nSortMode = 0; break;
		}
		
		return readDirectory(folder, start, nLimit, search_word, nSortMode, bDrive, bFolderOnly );
	}
	
	private native static long getActiveConsoleSessionId ();
	public static long getCurActiveSessionId() {
		return getActiveConsoleSessionId();
	}
	
	private native static boolean isActiveConsole();
	public static boolean isActiveSession() {
		return isActiveConsole();
	}
}
