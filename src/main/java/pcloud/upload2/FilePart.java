/*
 * Streams a local file as one binary multipart body, optionally starting from a resume offset, and
 * reports each written chunk to an UploadProgressListener. Before writing, writeTo looks the
 * upload session up through SessionManager and sends nothing if the session is gone. If the file
 * does not exist, writeTo instead marks the session stopped. Call configureResume before
 * attachListener, because the listener adds up getContentLength at the moment a part is attached.
 */
package pcloud.upload2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.session.SessionManager;

@SuppressWarnings("deprecation")
public class FilePart extends AbstractContentBody {
	private static Logger log = LoggerFactory.getLogger(FilePart.class);

	private final File file;
	private final String fileName;
	private final String charsetName;
	/**
	 * Snapshot of the file length at construction, later compared with the live length.
	 */
	private long totalLength = 0;
	private long bytesWritten = 0;
	private String sessionKey = "", clientId = "";
	/**
	 * Stays -1 until setPartIndex is called and is passed unchanged in every progress report.
	 */
	private int partIndex = -1;
	private boolean resume = false;
	private long skipOffset = 0;
	private UploadProgressListener listener;


	/**
	 * The filename argument is not used; the name always comes from the File itself.
	 */
	private FilePart(File fileIn, final String filename, final String mimeType, final String charset) {
		super(mimeType);
		if (fileIn == null) {
			throw new IllegalArgumentException("File may not be null");
		}
		this.file = fileIn;
		this.fileName = fileIn.getName();
		this.charsetName = charset;
		this.totalLength = this.file.length();
	}
	public final void configureResume(final String sc, final boolean _resume, final long resumeOffset, final String client_id) {
	    sessionKey = sc;
	    clientId = client_id;
	    resume = _resume;
	    skipOffset = resumeOffset;
	}
	private long getResumeOffset() {
		if (resume) return skipOffset;
		return 0L;
	}
	private FilePart(final File file, final String mimeType, String charset) {
		// Passes null as the charset, so parts built through the public constructor report a null
		// charset.
		this(file, null, mimeType, null);
	}

	public FilePart(final File file, final String mimeType) {
		this(file, mimeType, null);
	}
	
	@Override
	public void writeTo(final OutputStream out) throws IOException {
	    try {
		    // are we still in the game?
		    final JSONObject session = SessionManager.getSession(sessionKey, true, clientId);
		    if (session == null) return;

		if (out == null) throw new IllegalArgumentException("Output stream may not be null");

		    if (this.file.exists()) {
			final InputStream in = new FileInputStream(this.file);
			try {
			    if (resume) {
				// skip may pass over fewer bytes than asked; the count is only logged and reading
				// continues from there.
				long skipped = in.skip(skipOffset);
				log.debug("in.skip(skipOff) - "+skipped);
			    }

			    final byte[] tmp = new byte[32768];
			    int l;
			    while((l = in.read(tmp)) != -1) {
				// Fires only when this chunk would pass the captured length and the file's length
				// has changed. For example, totalLength 100000 with 98304 bytes written and a full
				// 32768-byte read writes just 1696 bytes and stops.
				if (bytesWritten+l>totalLength && totalLength!=this.file.length()) {
				    log.error("File size is diff. from Origin. (Org/Now:"+totalLength+"/"+this.file.length()+")");
				    int remain = (int)(totalLength-bytesWritten);
				    out.write(tmp, 0, remain);
				    bytesWritten += remain;
				    notifyProgress(remain, bytesWritten);
				    break; // stop at the original length
				}
				out.write(tmp, 0, l);
				bytesWritten += l;
				notifyProgress(l, bytesWritten);
				out.flush();
			    }
			    out.flush();
			} finally {
			    in.close();
			}
		    } else {
			log.error("Error!! Multi-part file does not exist: "+fileName);
			// Records the stop reason and status, then queues a session write so the stored
			// session shows the upload as stopped.
			JSONObject serverSession = SessionManager.getSession(sessionKey, true, clientId);
			if (serverSession != null) {
				serverSession.put("stopReason", "FILEOPERATION");
				serverSession.put("stopReasonCode", "-91051E");
				serverSession.put("status", "STOPPED");
				SessionManager.queueUploadSessionWrite(sessionKey, clientId);
			}

		    }
	    } catch (JSONException ex) {
		log.error(ex.getMessage(), ex);
	    }
	}
	/**
	 * Return the transfer encoding of this content body
	 * 
	 * @return String "binary"
	 */
	public String getTransferEncoding() {
		return "binary";
	}

	/**
	 * Returns the character set of this file body
	 * 
	 * @return The character set of this file body. This may be <code>null</code>
	 */
	public String getCharset() {
		return this.charsetName;
	}

	/**
	 * Gets the length of this part, excluding any skipped resume offset
	 * 
	 * @return The content length
	 */
	public long getContentLength() {
	    // Example: totalLength 500 with resume offset 500 gives 0, so the current file length
	    // minus 500 is used instead.
	    long contained = totalLength - getResumeOffset();
	    if (contained <= 0) {
		return this.file.length() - getResumeOffset();
	    }
	    return this.totalLength - getResumeOffset();
	}

	@Override
	public String getFilename() {
	    return this.fileName;
	}
	public final void setPartIndex(final int i) {
	    partIndex = i;
	  
	}
	private void notifyProgress(final long written, final long totalWritten) {
	  if (listener != null) listener.reportProgress(written, totalWritten, getContentLength(), partIndex, getFilename());
	}
	public final void attachListener(final UploadProgressListener lstn) {
	  listener = lstn;
	  // lstn must be non-null; addPart adds this part's current content length to the listener's
	  // totals.
	  listener.addPart(this);
	}
}
