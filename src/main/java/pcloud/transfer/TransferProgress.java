/*
 * Counts the bytes of a transfer and mirrors the counters into a session JSON object kept by one
 * of two stores. The 13-argument createTransfer registers a new ExternalSessions session,
 * createTransfer(transferId, tag) attaches to an existing id in that same store, and
 * createTransferCompact registers a DownloadSessionManager session. Each constructor sets exactly
 * one of store and altStore, and addToList, getStatus and persist dispatch on whichever is
 * non-null. recordBytes, flushTotals and resetProgress adjust the counters, write them into the
 * JSON returned by getStatus(tag), and then call persist.
 */
package pcloud.transfer;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pcloud.session.DownloadSessionManager;
import pcloud.session.ExternalSessions;

/**
 * Tracks the progress of a transfer and keeps its session status up to date.
 */
public class TransferProgress {

	private static Logger logger = LoggerFactory.getLogger(TransferProgress.class);
	
	/**
	 * recordBytes persists once currentBytesSent reaches this value; at 0, every recorded chunk
	 * triggers a save.
	 */
	private long threshold = 0L;
	/**
	 * currentBytesSent counts bytes since the last reset, while totalBytesSent is the running
	 * total that recordBytes caps at totalBytes.
	 */
	private long currentBytesSent = 0L;
	private long totalBytes = 0L;
	private long totalBytesSent = 0L;
	private String transferId = null;
	private String tag = "";

	
	private ExternalSessions store = null;
	private DownloadSessionManager altStore = null;

	// private contructor. Need to use createTransfer
	private TransferProgress(String transferId,String tag) {
		store = new ExternalSessions();
		this.transferId = transferId;	
		this.tag = tag;
	}

	// private contructor. Need to use createTransfer
	private TransferProgress(String src_provider, String src_pathid, String dst_provider, 
			String dst_pathid, String src_sess_id, String dest_sess_id, int dcs_refresh_sec, 
			String agent, String sessionId, String dsid,int progress_max_sec, 
			long initialBytesSent, int buf_size) {
		store = new ExternalSessions();
		// A fresh session id is generated and the session is registered here, so the object is
		// ready for updates as soon as it is built.
		this.transferId = ExternalSessions.createSessionId();	
		this.tag = sessionId;
		ExternalSessions.createD2sSession(this.transferId,src_provider, src_pathid, dst_provider,
				dst_pathid, src_sess_id, dest_sess_id, dcs_refresh_sec, agent, dsid,
				sessionId, progress_max_sec, initialBytesSent, buf_size) ;
		
	}
	private TransferProgress(String src_provider, String src_pathid, String dst_provider, 
			String dst_pathid, String src_sess_id, String dest_sess_id, int dcs_refresh_sec, 
			String sessionId) {
		// Only altStore is set here, which routes every later update through
		// DownloadSessionManager.
		altStore = DownloadSessionManager.getInstance();
		this.transferId = DownloadSessionManager.createDownloadSessionId();	
		this.tag = sessionId;
		DownloadSessionManager.createDownloadSession(this.transferId,src_provider, src_pathid, dst_provider,
				dst_pathid, src_sess_id, dest_sess_id, dcs_refresh_sec, "NO_VALUE", this.tag) ;
		
	}
	
	// creates a new directToStorage session. Returned object is use to update status
	public static TransferProgress createTransfer(String src_provider, String src_pathid, String dst_provider, 
			String dst_pathid, String src_sess_id, String dest_sess_id, int dcs_refresh_sec, 
			String agent, String sessionId, String dsid,int progress_max_sec, 
			long initialBytesSent, int buf_size) {

		TransferProgress status = new TransferProgress
				(src_provider, src_pathid, dst_provider, dst_pathid, src_sess_id,
				dest_sess_id, dcs_refresh_sec, agent, sessionId, dsid,
				progress_max_sec, initialBytesSent, buf_size) ;
		return status;
	}
	// the download session always gets a refresh interval of 4
	public static TransferProgress createTransferCompact(String src_provider, String src_pathid, String dst_provider, 
			String dst_pathid, String src_sess_id, String dest_sess_id, int dcs_refresh_sec, String sessionId) {

		TransferProgress status = new TransferProgress
				(src_provider, src_pathid, dst_provider, dst_pathid, src_sess_id,
				dest_sess_id, 4, sessionId) ;
		return status;
	}
	/**
	 * Creates no session; it wraps an existing transferId and uses the ExternalSessions store.
	 */
	public static TransferProgress createTransfer(String transferId,String tag) {

		TransferProgress status = new TransferProgress(transferId,tag);
		return status;
	}

	// returns transferId
	public final synchronized String getTransferId() {
		return this.transferId;
	}
	// updates a list of files. Returns true if the list was applied, false otherwise
	public final synchronized boolean addToList(List list,String requestId) {
		// The list goes to whichever store this object was built with.
		if (store != null) {
			return ExternalSessions.updateFiles(this.transferId, list, requestId);
		} else if (altStore != null) {
			return DownloadSessionManager.addFileList(this.transferId,list,requestId);			
		} else {
			return false;
		}
	}
	
	// returns status of progress.
		public final synchronized JSONObject  getStatus(String status) {
			if (store != null) {
				return  ExternalSessions.getSession( this.transferId ,status);
			} else if (altStore != null) {
				return  DownloadSessionManager.getSessionById( this.transferId ,status);
			} else {
				return null;
			}
			
		}
	
	// sets initial value of bytesSent
	public final void setTotalBytesSent(long sent)
	{
		// Changes only the field; neither currentBytesSent nor the session JSON is touched until a
		// later update writes it.
		this.totalBytesSent = sent;
	}
	
	// sets totalBytesSent to the total minus what was added since the last reset
	public final synchronized void flushTotals()
	{
		// Example: with totalBytesSent 1000 and currentBytesSent 300, the total becomes 700 and
		// the current count becomes 0, discarding the bytes counted since the last reset.
		this.totalBytesSent = this.totalBytesSent - this.currentBytesSent;
		this.currentBytesSent = 0L;
		// The session entry is looked up by tag; when nothing is found, persist still runs.
		JSONObject status = this.getStatus(this.tag);
		if (status != null) {
			
			status.put("totalBytesSent",this.totalBytesSent);
		}
		
		this.persist();
	}
	
	// adds transferred bytes; totalBytesSent never exceeds totalBytes
	public final synchronized void recordBytes(long currentBytes) {		
		try {
			this.currentBytesSent = this.currentBytesSent + currentBytes;
			// Example: with totalBytes 1000, totalBytesSent 900 and a chunk of 200, 1100 exceeds
			// 1000, so the total is capped at 1000 while currentBytesSent still grows by the full
			// 200. If totalBytes was never set, it stays 0 and so does the total.
			if (this.totalBytes >= this.totalBytesSent +currentBytes) {
				this.totalBytesSent = this.totalBytesSent + currentBytes;
			} else {
				this.totalBytesSent = this.totalBytes;
			}
			
			JSONObject status = this.getStatus(this.tag);
			if (status != null) {
				// The current count is written to the JSON only while it does not exceed
				// totalBytes, so the JSON can hold an older value.
				if (this.totalBytes >= this.currentBytesSent) {
					status.put("currentBytesSent",this.currentBytesSent);
				}		
				status.put("totalBytesSent",this.totalBytesSent);
				status.put("totalBytes",this.totalBytes);
				// A save happens only when a session entry was found and the threshold has been
				// reached.
				if (this.currentBytesSent >= this.threshold) {
					this.persist();
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
		}
	}

	// resets the current bytes to zero. 
	public final synchronized void resetProgress() {
		try {
			// Same subtraction as flushTotals, but the threshold is also cleared to 0, so the next
			// recordBytes call persists immediately; the zeroed current count is written to the
			// JSON as well.
			this.totalBytesSent = this.totalBytesSent - this.currentBytesSent;
			this.currentBytesSent = 0L;
			this.threshold = 0;
			JSONObject status = this.getStatus(this.tag);
			if (status != null) {		
				status.put("currentBytesSent",this.currentBytesSent);
				status.put("totalBytesSent",this.totalBytesSent);
			}

		this.persist();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			
		}

	}

	/**
	 * Zeroes only currentBytesSent; totalBytesSent and the session JSON keep their values.
	 */
	public final void resetCurrentBytes(long value) {
		this.currentBytesSent = 0L;
	}
	
	public final void setThreshold(long value) {
		this.threshold = value;
	}
	
	public final void setTotalBytes(long value) {
		this.totalBytes = value;
	}


	
	// Saves the session through the active store; without a store an IOException is thrown undeclared
	public final synchronized void persist() {
		// With ExternalSessions the session is queued for saving; with DownloadSessionManager the
		// entry for this id and tag is cleared. Any Throwable is rethrown unchanged through
		// sneakyThrow, so checked exceptions escape without a throws clause.
		try {
			if (store != null) {
				ExternalSessions.enqueueSave(this.transferId,this.tag);
			} else if (altStore != null) {
				DownloadSessionManager.clearSessionEntry(transferId, tag);
			} else {				
				throw new IOException( "Uninitialized");
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
