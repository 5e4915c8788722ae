/*
 * Receives the callbacks of a MetaExtractor scan for one queued file and turns the extracted
 * MediaInfo into a TypedMap row that it writes through MediaDao for this peer and hash. While
 * building the row it fills derived fields: extension, title, "<unknown>" defaults, MD5-based ids
 * and folder dates. Folder dates are cached in the static MetaExtractorLauncher.folderDates map.
 * For videos it also runs an external program to write a thumbnail to the path
 * MetaExtractorLauncher.getThumbnailPath gives. Every failure is logged rather than thrown, and
 * finalizeMediaInfo on the extractor runs in all cases.
 */
package pcloud.sync2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import link.util.date.DateFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pcloud.dao.MediaDao;
import pcloud.dao.Stopwatch;
import pcloud.dao.TypedMap;

import sconnect.io.Directory;
import sconnect.io.File;
import sconnect.metaextractor.MediaInfo;
import sconnect.metaextractor.MetaExtractor;

	/**
	 * One instance is built per request in MetaExtractorLauncher.extract, so its fields describe a
	 * single file.
	 */
	final class MetaExtractListener implements MetaExtractor.OnMetaExtractedListener {
			private String peerId;
			private String hash;
			private ExtractionRequest request;
			/**
			 * Holds the owner id passed to the constructor; it selects the MediaDao instance the
			 * row is written to.
			 */
			private String sessionKey;
			private MetaExtractor extractor;
	
			MetaExtractListener(String peerId, String hash, ExtractionRequest request, String ownerId, MetaExtractor extractor) {
				this.peerId = peerId;
				this.hash = hash;
				this.request = request;
				this.sessionKey = ownerId;
				this.extractor = extractor;
			}
			/**
			 * Only logs the container and returns true for every input.
			 */
			public boolean onPreExtracted(String container, String mime) {
				MetaExtractorLauncher.logInfo(" + onPreExtracted[" + container  + "]");
				return true;
			}
			public boolean onMetaExtracted(MediaInfo metaInfo) {
				Stopwatch watch = new Stopwatch();
				try {  
					// Throwing here sends a null result to the catch below, which logs it, while
					// the finally block still finalizes the extractor.
					if (metaInfo == null) { 
						MetaExtractorLauncher.logger.error(" + onMetaExtracted: metaInfo is null");
						throw new Exception("+ metaInfo is null"); 
					}
					
					MetaExtractorLauncher.logInfo(" + onMetaExtracted[" + metaInfo.FilePath + "]");
					
					if (metaInfo.FilePath != null) {
						// Takes the text after the last dot of the path, for example "/a/clip.mp4"
						// gives "mp4"; with no dot, or a dot only at position 0, FileExtension
						// keeps the extractor's value.
						int index = metaInfo.FilePath.lastIndexOf('.');
						if (index > 0 && index < metaInfo.FilePath.length()) {
							metaInfo.FileExtension = metaInfo.FilePath.substring(index + 1);
						}
					}
					
					TypedMap resultMap = new TypedMap();
					resultMap.putString("PeerId", this.peerId);
					resultMap.putString("Hash", this.hash);
					if (metaInfo.FilePath != null) { resultMap.putString("FilePath", metaInfo.FilePath); }
					
					resultMap.putValue("FileName", metaInfo.FileName);
					resultMap.putValue("Version", MetaExtractorLauncher.VERSION);
					
					resultMap.putValue("MediaType", metaInfo.MediaType);
					resultMap.putValue("InternetMediaType", metaInfo.InternetMediaType);
					resultMap.putValue("FileExtension", metaInfo.FileExtension);
					
					resultMap.putValue("FolderPath", metaInfo.FolderName);
					
					long fileCreatedDateLocal = DateFormatter.parseDate(metaInfo.File_Created_Date_Local);  
					resultMap.putValue("FileCreatedDateLocal", fileCreatedDateLocal);
					
					resultMap.putValue("RecordedDate", metaInfo.Recored_Date);
					resultMap.putValue("Album", metaInfo.Album);
					
					
					
					resultMap.putValue("Format", metaInfo.Format);
					resultMap.putValue("Width", metaInfo.Width);
					resultMap.putValue("Height", metaInfo.Height);
					resultMap.putValue("Performer", metaInfo.Performer);
					resultMap.putValue("Composer", metaInfo.Composer);
					resultMap.putValue("Genre", metaInfo.Genre);
					resultMap.putValue("TrackPosition", metaInfo.TrackPosition);
					resultMap.putValue("CheckSum", metaInfo.CheckSum);
					resultMap.putValue("Bookmark", "");
					resultMap.putValue("Orientation", metaInfo.Orientation);
					resultMap.putValue("Latitude", metaInfo.Latitude);
					resultMap.putValue("Longitude", metaInfo.Longitude);
					resultMap.putValue("LocationName", "");
					// Size and modification time come from the local request file rather than from
					// metaInfo.
					resultMap.putValue("FileSize", this.request.file.length());
					// Converts milliseconds to seconds, for example 1500000000123 becomes
					// 1500000000.
					long local = this.request.file.lastModified()/1000;
					resultMap.putValue("FileModifiedDateLocal", local);
					// For images, a RecordedDate that DateFormatter.parseDate turns into a value
					// below 1 is stored as null instead.
					if ("Image".equals(resultMap.getString("MediaType"))) {
						if (DateFormatter.parseDate(resultMap.getString("RecordedDate")) < 1) {
							resultMap.putValue("RecordedDate", null);
						}
					}
					
					// BigDecimal accepts decimal text and longValue truncates it, so "12.9"
					// becomes 12; a null or non-numeric Duration makes the constructor throw, and
					// the duration stays 0.
					long duration = 0L;
					try {
						duration = new BigDecimal(metaInfo.Duration).longValue();
	 				}
					catch (Exception ignore) { }
					
					resultMap.putValue("Duration", new Long(duration));
					
					// Images, videos and documents get FileName plus extension as the title, for
					// example "clip" and "mp4" give "clip.mp4"; audio uses the tagged title, and
					// any other type gets no title here.
					if ("Image".equals(metaInfo.MediaType)) {
						resultMap.putValue("Title", metaInfo.FileName + "." + metaInfo.FileExtension);
					}
					else if ("Audio".equals(metaInfo.MediaType)) {
						resultMap.putValue("Title", metaInfo.Title);
					}
					else if ("Video".equals(metaInfo.MediaType)) {
						resultMap.putValue("Title", metaInfo.FileName + "." + metaInfo.FileExtension);
					}
					else if ("Document".equals(metaInfo.MediaType)) {
						resultMap.putValue("Title", metaInfo.FileName + "." + metaInfo.FileExtension);
					}
					
					// These defaults must come before the MD5 lines below, so an empty album,
					// performer or genre is hashed as "<unknown>".
					if (resultMap.getString("Title") == null || resultMap.getString("Title").isEmpty()) { resultMap.putString("Title", "<unknown>"); }
					if (resultMap.getString("Album") == null || resultMap.getString("Album").isEmpty()) { resultMap.putString("Album", "<unknown>"); }
					if (resultMap.getString("Performer") == null || resultMap.getString("Performer").isEmpty()) { resultMap.putString("Performer", "<unknown>"); }
					if (resultMap.getString("Genre") == null || resultMap.getString("Genre").isEmpty()) { resultMap.putString("Genre", "<unknown>"); }
					
					// Ids are hashes of the stored text, so rows with the same album, performer,
					// genre or folder path share one id, and all unnamed albums share the id of
					// "<unknown>".
					resultMap.putString("AlbumId", File.MD5(resultMap.getString("Album")));
					resultMap.putString("PerformerId", File.MD5(resultMap.getString("Performer")));
					resultMap.putString("GenreId", File.MD5(resultMap.getString("Genre")));
					resultMap.putString("FolderId", File.MD5(resultMap.getString("FolderPath")));
					
					String folderName = metaInfo.FolderName;
					// Keeps only the last path component, for example "/home/u/Photos" gives
					// "Photos".
					folderName = folderName.substring(folderName.lastIndexOf(java.io.File.separator)+1);
					resultMap.putValue("FolderName", folderName);
					
					// The cached list holds the modified date first and the created date second,
					// matching the get(0) and get(1) reads below.
					ArrayList folderDateList = new ArrayList();
					// The cache is keyed by the full folder path and shared by all listeners, so
					// only the first file seen from a folder pays for the directory listing.
					if(MetaExtractorLauncher.folderDates.containsKey(metaInfo.FolderName)) {
						resultMap.putValue("FolderModifiedDateLocal", ((ArrayList) MetaExtractorLauncher.folderDates.get(metaInfo.FolderName)).get(0));
						resultMap.putValue("FolderCreatedDateLocal", ((ArrayList) MetaExtractorLauncher.folderDates.get(metaInfo.FolderName)).get(1));
					} else {	
						// On a cache miss, lists the parent folder and searches its JSON "files"
						// array for the entry whose name equals folderName.
						String parentFolder = metaInfo.FolderName.substring(0,metaInfo.FolderName.lastIndexOf(java.io.File.separator));
						String str = Directory.readDirectory(parentFolder, "", Integer.MAX_VALUE, "", "RECENT", true, true);
						
						try {
							JSONObject jobj = new JSONObject(str);
							JSONArray array = (JSONArray) jobj.get("files");
							for(int i=1;i<array.length();i++) {
								if (folderName.equals(array.getJSONObject(i).get("name").toString())){
									resultMap.putValue("FolderModifiedDateLocal", array.getJSONObject(i).get("modified").toString());
									resultMap.putValue("FolderCreatedDateLocal", array.getJSONObject(i).get("created").toString());
									folderDateList.add(array.getJSONObject(i).get("modified").toString());
									folderDateList.add(array.getJSONObject(i).get("created").toString());
									// Only a successful match is cached; if nothing matches or the
									// JSON fails to parse, the folder dates stay unset and the
									// next file from that folder lists the parent again.
									MetaExtractorLauncher.folderDates.put(metaInfo.FolderName, folderDateList);
									break;
								}
							}
						} catch (JSONException e) { }
					}
								
					
					
					// Computed for every media type, because the thumbnail check further down also
					// uses it.
					String thumbnailPath = MetaExtractorLauncher.getThumbnailPath(this.peerId, this.hash);
					if ("Video".equalsIgnoreCase(metaInfo.MediaType)) {
						try { 
							String videoPath = resultMap.getString("FilePath");
							// exec receives each array element as its own argument without a
							// shell; '%' in both paths is written as "%25", so "50%off.mp4" is
							// passed as "50%25off.mp4".
							String[] command = new String[] { MetaExtractorLauncher.getExtractorPath(), "-t", 
														     videoPath.replaceAll("%","%25"),  
														     thumbnailPath.replaceAll("%","%25") };
							MetaExtractorLauncher.logInfo("+ command:" + Arrays.toString(command));
							Process proc = Runtime.getRuntime().exec(command);
							BufferedReader stdInput = null;
							// The error stream is read to its end before waitFor, and each line is
							// logged at debug level.
							stdInput = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
							String s = null;
							
							while ((s = stdInput.readLine()) != null) { MetaExtractorLauncher.logger.debug(s); }
							
							proc.waitFor();
							int exitCode = proc.exitValue();
							// A non-zero exit is thrown into the local catch, so a failed video
							// thumbnail is only logged and the media row is still saved.
							if (exitCode != 0) {
								throw new RuntimeException("exit code is not 0 [" + exitCode + "]");
							}
					    }
						catch(Exception ex) {
							MetaExtractorLauncher.logger.error("+ Fail to extract video thumbnail[" + resultMap.getString("FilePath") + "]:" + ex.getMessage());
						}
					}
					
					// The extractor's own ThumbnailUri wins; otherwise a file already at
					// thumbnailPath, from the video snapper or a download, yields
					// "contents/thumbnail/" plus the hash, and with neither the value stays null
					// or empty.
					String thumbnailUri = metaInfo.ThumbnailUri;					
					if (thumbnailUri == null || thumbnailUri.isEmpty()) {
						java.io.File thumbnailFile = new java.io.File(thumbnailPath);
						if (thumbnailFile.exists()) { thumbnailUri = "contents/thumbnail/" + this.hash; }
					}
					
					resultMap.putValue("ThumbnailUri", thumbnailUri);
					
					// registry to DB
					MediaDao dab = MediaDao.getInstance(this.sessionKey);
					// An exception from the DAO lands in the catch below like any other failure in
					// this method.
					dab.upsertMedia(this.peerId, this.hash, resultMap);
				} catch (Exception ex) {
					// Only the message is logged, without the stack trace.
					MetaExtractorLauncher.logger.error(ex.getMessage()); 
				}
				finally {
					// Runs whether the row was saved or not, then logs the elapsed time and the
					// request file path.
					this.extractor.finalizeMediaInfo();
					
					StringBuffer sb = new StringBuffer();
					sb.append("+ MetaExtractor Completed.");
					sb.append("[ElapsedTime:" + watch.elapsedTime() + "]");
					sb.append("[File:" + this.request.file.getAbsolutePath() + "]");
					MetaExtractorLauncher.logInfo(sb.toString());
				}
								
				// Returns true whatever the outcome above.
				return true;
			}	
		}
