/*
 * Adds up the size of attached file parts and, as parts report chunks, writes per-file and overall
 * progress into the upload session held by SessionManager. A session write is queued after each
 * update.
 */
package pcloud.upload2;

import org.apache.commons.fileupload.ProgressListener;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.session.SessionManager;

/**
 * Tracks upload progress and records it in the upload session.
 */
public class UploadProgressListener implements ProgressListener {
	private static Logger log = LoggerFactory.getLogger(UploadProgressListener.class);

	private int bodyCount;
	private long totalBytes;
	private long totalBytesSent;
	private String sessionKey = "", clientId="";

	{
		totalBytes = 0;
		totalBytesSent = 0;
		bodyCount = 0;
	}
			
	/**
	 * Replaces both counters outright, including any total that addPart already built up, so call
	 * order decides which value is kept.
	 */
	public final void setByteCounts(final long sent, final long total) {
		totalBytesSent = sent;
		totalBytes = total;
	}
	public final void setSession(final String sc, final String client_id) {
		sessionKey = sc;
		clientId = client_id;
	}

	/**
	 * This commons-fileupload callback does nothing; progress arrives only through reportProgress.
	 */
	@Override
	public void update(final long pBytesRead, final long pContentLength, final int pItems) {
	}

	public final void reportProgress(final long bytesWritten, final long currentBytesSent, final long currentBytes, final int index, final String fName) {
		totalBytesSent += bytesWritten;
		try {
		    JSONObject session = SessionManager.getSession(sessionKey, true, clientId);
		    if (session != null) {
			session.put("indexOfFile", index);
			if (!fName.isEmpty()) session.put("currentFile", fName); 
			session.put("currentBytes", currentBytes);
			session.put("currentBytesSent", currentBytesSent);
			session.put("totalBytesSent", totalBytesSent);
			// totalBytes is stored only while the session still holds 0. If the key is missing,
			// getLong throws, and the catch skips the queued write for that call.
			if (session.getLong("totalBytes")==0) session.put("totalBytes", totalBytes);
			SessionManager.queueUploadSessionWrite(sessionKey, clientId);
			log.debug("currentBytesSent:" + currentBytesSent);
		    }
		} catch (Exception ex) {
		    log.error(ex.getMessage(), ex);
		}
	}
	public final void addPart(final FilePart fPart) {
	    totalBytes += fPart.getContentLength();
	    bodyCount += 1;
	    log.debug("totalBytes="+totalBytes+", bodyCount="+bodyCount);
	}
}
