/*
 * Deletes files from a fixed set of session and temp directories, keeping only recent auto-archive
 * session files. cleanSessions walks each directory that exists, and cleanFiles removes every
 * plain file in it unless three things hold: the name ends in a dash, 13 digits and ssn; the
 * file's JSON has isAutoArchive set to "true"; and the timestamp in the name is at most two weeks
 * old. Subdirectories are neither removed nor entered. A failure while checking a file also leads
 * to the file being deleted.
 */
package pcloud.session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import link.util.system.SystemPaths;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionCleaner2 {
	private static Logger logger = LoggerFactory.getLogger(SessionCleaner2.class);
	
	private final String uploadDir 		= UploadListStore.getUploadDirectory();
	private final String downloadDir 	= DownloadListStore.saveAll();
	private final String saveDir 		= SaveSessionStore.getDefaultDirectory();
	private final String archiveDir 	= UploadSessionStore.saveAll();
	private final String logDir 		= DownloadSessionFile.saveAll();
	private final String importDir 		= ExternalSessionStore.getDefaultDirectory();
	private final String cacheManagerDir = FileSessionStore.getDefaultDirectory();

	// Temp folder
	private final String tempDir 		= SystemPaths.baseDir+File.separator+"temp"+File.separator;
	
	private final String cacheDir = DmsSessionStore.getDefaultDirectory();
	
	/**
	 * Directories are visited in this order, and a path that does not exist or is not a directory
	 * is skipped.
	 */
	private final String[] sessionDirs = { uploadDir, downloadDir, saveDir,
			archiveDir, logDir, importDir, cacheManagerDir, cacheDir, tempDir };
	
	public final void cleanSessions() {
		logger.info("Clean sessions (start)");
		for (String dir : sessionDirs) {
			File fsDir = new File(dir);
			if (fsDir.exists() && fsDir.isDirectory()) {
				cleanFiles(fsDir.listFiles());
			}
		}
		logger.info("Clean old sessions (end)");
	}
	
	private static void cleanFiles(File[] fsFiles) {
		for (File f : fsFiles) {
			try {
				if (f.isFile()) {
					boolean needRemove = true;
					try {
						// if autoarchive file more then 2 weeks remove
						// any other file remove
						Pattern p = Pattern.compile(".*?[-]{1}[0-9]{13}.ssn$"); 
						Matcher m = p.matcher(f.getName()); 
						// The name check runs first, so only files whose names match the pattern
						// are opened and parsed as JSON.
						if(m.find() && isAutoArchive(f)) {							
								long currentTime = System.currentTimeMillis(); 
								long createTime = getSessionCreationTime(f);
								// 14 days in milliseconds is 1000*60*60*24*14 = 1,209,600,000.
								// This still fits in an int before it is widened to long.
								long twoweeks = 1000*60*60*24*14;
								 // A file exactly two weeks old is kept, and only strictly older
								 // ones are removed.
								 if (currentTime > createTime + twoweeks) {
									 needRemove = true;
								 }else {
									 needRemove = false;
								 }
						    }
						if(needRemove) {
							f.delete();
						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						// If checking the file throws, the file is deleted anyway and any error
						// from the delete is ignored.
						try{f.delete();}catch (Exception e1){}
					}
				}
			} catch (Exception e) {
				try{f.delete();}catch (Exception e1){}
			}
		}
	}
	
	/**
	 * Reads the whole file as text and returns true only when it parses as a JSON object whose
	 * isAutoArchive value reads as "true". A file that cannot be read or parsed gives false, so
	 * cleanFiles deletes it.
	 */
	private static boolean isAutoArchive(File f) {
		BufferedReader br = null;
		StringWriter sw = null;
		JSONObject jobj = null;
		boolean autoArchive = false;
		String key = "isAutoArchive";
		try {
			br = new BufferedReader(new FileReader(f));
			sw = new StringWriter();
			char cbuf[] = new char[4096];
			for(int readcnt = 0; -1 != (readcnt = br.read(cbuf));){
				sw.write(cbuf, 0, readcnt);
			}
			jobj = new JSONObject(sw.toString());
			if(!jobj.isNull(key)) {
				if("true".equals(jobj.getString(key))) {
					autoArchive = true;
				}
			}
		} catch(JSONException je){
			logger.info(" File Name : "+f.getName());
			logger.info(je.getMessage(), je);
		}catch (FileNotFoundException fe) {
			logger.info(fe.getMessage(), fe);
		} catch (IOException io) {
			logger.info(io.getMessage(), io);
		}finally {
			try {
				if(br != null) {
					br.close();
				}
			} catch (IOException io) {
				logger.info(io.getMessage(), io);
	        }
		}
		return autoArchive;
	}
	/**
	 * Takes the 13 characters after the last dash, so "x-1234567890123.ssn" yields 1234567890123.
	 * That value is compared as epoch milliseconds against the current time.
	 */
	private static long getSessionCreationTime(File f) {
		long sessionCreationTime = 0l;
		String str = f.getName();
		// xxx-13 digit number
		String timeToken = str.substring(str.lastIndexOf("-")+1, str.lastIndexOf("-")+14);
		sessionCreationTime = Long.parseLong(timeToken);
		return sessionCreationTime;
	}

}
