/*
 * Mirrors the progress of a possibly resumed multipart upload into the session JSON that
 * SessionManager keeps under a session key and status key. recordUpload runs when a file item
 * starts: it records the file name and temp files and, for a resumed item, restores the byte
 * offset and file index saved earlier. update is the upload library's progress callback; it adds
 * those restored values to the library's own counts, so totals span the resumed upload, and queues
 * a session write only when progress moves to a new coarse step. When no session exists, both
 * methods leave it alone.
 */
package pcloud.upload;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.ProgressListener;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.session.SessionManager;

public class UploadProgressListener implements ProgressListener {
	private static Logger log = LoggerFactory.getLogger(UploadProgressListener.class);
	private String sessionKey = "";
	private String statusKey = "";
	/**
	 * Last progress step written; the starting value of -1 makes the first update always write.
	 */
	private long lastReported = -1;

	private String fileName = "";
	private long totalLength = 0;
	/**
	 * Cumulative byte count including totalBytesSent, as computed in update.
	 */
	private long bytesRead = 0;
	/**
	 * Byte count at the start of the current item; currentBytesSent is measured from it.
	 */
	private long resumeOffset = 0;
	/**
	 * File index restored from the session on resume and added to the library's item number.
	 */
	private int indexBase = 0;
	private int fileIndex = 0;
	/**
	 * Bytes stored before a resume, that is the saved offset plus the partial temp file size; zero
	 * for a fresh upload.
	 */
	private long totalBytesSent = 0;

	public UploadProgressListener(String sessionKey, String statusKey) {
		this.sessionKey = sessionKey;
		this.statusKey = statusKey;
	}
	
	/**
	 * Prepares the session for a new file item; the item must be a ResumableFileItem, otherwise
	 * the cast fails and the exception is only logged.
	 */
	public final void recordUpload(FileItem itemInfo, FileItemStream firstItemStream, String statusKey) {
		try {
			ResumableFileItem item = (ResumableFileItem)itemInfo;
			long headerTotalLength = 0;
			
			// A missing or unparsable part Content-length leaves headerTotalLength at 0.
			try {
				FileItemHeaders headers = firstItemStream.getHeaders();
				String value;
				if((value = headers.getHeader("Content-length"))!= null && !value.isEmpty()) {
					headerTotalLength = Long.parseLong(value);
					
					long temp = totalLength;
					log.debug(new StringBuilder("Content-Length:").append(temp).toString());
				}
			}catch(Exception e) {
				log.error(e.getMessage(), e);
			}
			
			fileName = item.getName();
			// Defaults to the bytes counted so far, and is overridden by the saved interOffset on
			// resume.
			resumeOffset = bytesRead;
			
			JSONObject json = SessionManager.getSession(sessionKey, false, statusKey);
			
			if(json != null) {
				if(!fileName.isEmpty()) json.put("currentFile", fileName);
				json.put("interTempFile", item.getInterFile().getName());
				
				if(item.isResumed()) { 
					long interFileSize = item.getInterFile().length();
					long jsnOffset;
					if(json.has("interOffset")) {
						jsnOffset = json.getLong("interOffset");
						resumeOffset = jsnOffset;
					}
					
					// Example: a saved offset of 1000 and a 400-byte partial temp file give
					// totalBytesSent 1400, so update reports 1400 plus whatever the library reads
					// next.
					totalBytesSent = resumeOffset + interFileSize;
					fileIndex = json.getInt("indexOfFile");
					indexBase = fileIndex;
					
					json.put("currentBytes", headerTotalLength + interFileSize);  //현재 업로드될 파일의 전체 길이
					json.put("currentBytesSent", interFileSize);
					json.put("totalBytesSent", totalBytesSent);

				}else {
					json.put("currentBytes", headerTotalLength); 
					json.put("currentBytesSent", 0);
				}
				
				json.put("indexOfFile", fileIndex);  //이전 업로드가 완료된 파일 인덱스
				json.put("tempFile", sessionKey + ".tmp");  
				json.put("interOffset", resumeOffset);  //바로 직전 업로드가 완료된 전체 용량
				
				SessionManager.queueSaveSessionWrite(sessionKey, statusKey);
				log.debug(new StringBuilder("SESSION:").append(SessionManager.getSession(sessionKey, false, statusKey).toString()).toString());
			}
			
		}catch(Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void update(long pBytesRead, long pTotalBytes, int pIndexOfFile) {
		// Shifts the library's counts by the restored totals so session values span the resumed
		// upload.
		bytesRead = pBytesRead + totalBytesSent;
		totalLength = pTotalBytes;
		fileIndex = pIndexOfFile + indexBase;
		
		// the session is only written when the coarse progress step changes
		long current = (bytesRead/100) << 10;
		// Example: bytesRead 12345 and 12399 both give step 123, so the second is skipped; 12400
		// gives step 124 and writes. That allows at most one write per 100 bytes.
		if(lastReported == current) {
			return;
		}
		
		lastReported = current; 
		
		try {
			// -1 means the total length is unknown, and only then is the debug line skipped.
			if (pTotalBytes != -1) {
				log.debug(new StringBuilder("So far, ")
						.append(bytesRead).append(" of ").append(pTotalBytes).append(" bytes have been read.").toString());
			}			

			JSONObject jsonSession = SessionManager.getSession(sessionKey, false, this.statusKey);
			if(jsonSession != null) {
				jsonSession.put("status", "SENDING");
				jsonSession.put("stopReason", "NULL");
				jsonSession.put("stopReasonCode", "NULL");
				
				// Counts bytes of the current item only, measured from its starting offset.
				long currentBytes = bytesRead - resumeOffset;
				jsonSession.put("currentBytesSent", currentBytes);
				jsonSession.put("totalBytesSent", bytesRead);
				
				// totalBytes must already exist in the session, or getLong throws and this write
				// is skipped; it is filled only while it is still 0.
				long jsonTotal = jsonSession.getLong("totalBytes");
				if(jsonTotal == 0) jsonSession.put("totalBytes", totalLength);
				
				SessionManager.queueSaveSessionWrite(sessionKey, statusKey);
			}
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

}
