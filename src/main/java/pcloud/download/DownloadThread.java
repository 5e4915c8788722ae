/*
 * Runs one HTTP GET on its own thread and streams the response body into a file, reporting to an
 * optional SessionListener. Headers and client are read early in run, so set them before start().
 * On success the listener sees STARTED, then RUNNING with progress per chunk, then COMPLETED; a
 * bad status, a missing body or any exception sends FAILED instead. Every exit path closes the
 * streams, shuts the client down and re-enables power save. cancel may be called from another
 * thread to abort the request and delete the partial file.
 */
package pcloud.download;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pcloud.signin.SignInManager;

public class DownloadThread extends Thread {

	private static Logger log = LoggerFactory.getLogger(DownloadThread.class);
	
	/**
	 * 
	 * HTTP objects 
	 */
	private HttpClient client = null;
	private HttpEntity entity = null;
	/**
	 * Kept in a field so cancel, running on another thread, can abort the request in progress.
	 */
	private HttpGet request = null;
	private HttpResponse response = null;

	
	
	/**
	 * I/O streams
	 */
	private InputStream input = null;
	private OutputStream output = null;
	
	
	private SessionListener listener = null;
	
	private File file = null;
	
	private String url = null;
	
	/**
	 * Keys and values must be Strings; anything else throws ClassCastException inside run, which
	 * ends in a FAILED event.
	 */
	private HashMap headers = null;
	
	private DownloadThread() {
		
	}
	
	public DownloadThread(String url, File file) {
		this.file = file;
		this.url = url;
	}
	
	/**
	 * The client must be a DefaultHttpClient because run casts it, and run shuts down its
	 * connection manager when finished, so it cannot be reused afterwards.
	 */
	public DownloadThread(String url, File file, HttpClient client) {
		this(url, file);
		this.client = client;
	}
	/**
	 * Set the listener notified of state changes and progress
	 * @param listener
	 */
	public final void setListener(SessionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Set custom HTTP headers
	 * @param headers
	 */
	public final void setHeaders(HashMap headers) {
		this.headers = headers;
	}
	
	/**
	 * Cancel the current download operation
	 */
	public final void cancel() {
		log.info("Stop the download thread");
		
		// Aborting makes a blocked execute or read in run throw, so run reports FAILED and does
		// its own cleanup.
		if(request != null)
			request.abort();
		
		try {
			if(file.exists()) {
				// A failed delete is only logged; cancel never throws.
				if(file.delete() == false)
					log.error("Fail to delete downloading file - " + file.getName());
			}
		}
		catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		
		this.interrupt();
	}
	
	public void run() {
		// Only a complete copy sets this; finally sends COMPLETED only when it is true, so each
		// failure path sends FAILED itself.
		boolean success = false;
		
		try {
			// Paired with enablePowerSave in finally, which also runs after the early returns
			// below.
			SignInManager.disablePowerSave();
			
			if(listener != null)
				listener.onStateChanged(new DownloadEvent(DownloadState.STARTED, ""));
			
			if(client == null)
				client = new DefaultHttpClient();
			
			BasicHttpParams params = new BasicHttpParams();
			// A read that waits more than 30 000 ms for data throws and is reported as FAILED.
			params.setIntParameter("http.socket.timeout", 30*1000);
						
			//Retry a failed request once
			((DefaultHttpClient)client).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
			
			request = new HttpGet(url);
			request.setParams(params);
			
			//Set headers
			if(headers != null) {
				Set set = headers.entrySet();
				for (Iterator iterator = set.iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					request.setHeader((String)entry.getKey(), (String)entry.getValue());
				}
			}
			
			//Get HTTP response
			response = client.execute(request);
			
			int errCode = response.getStatusLine().getStatusCode();
			
			// Both 200 and 206 are saved; any other code, e.g. 404, sends FAILED with message
			// "404" and returns, while finally still cleans up.
			switch(errCode) {
			case HttpStatus.SC_PARTIAL_CONTENT:
			case HttpStatus.SC_OK:
			break;
			default:
			success = false;
			
			if(listener != null)
				listener.onStateChanged(new DownloadEvent(DownloadState.FAILED, Integer.toString(errCode)));
			return;
			}
			
			entity = response.getEntity();
			
			if(entity == null) {
				log.error("Fail to connection.");
				success = false;
				
				if(listener != null)
					listener.onStateChanged(new DownloadEvent(DownloadState.FAILED, "Response Entity is Null"));
				return;
			}
			
			if(listener != null)
				listener.onStateChanged(new DownloadEvent(DownloadState.RUNNING, ""));
			
			// Negative when the server sends no length; passed to listeners unchanged.
			long contentLengthOfFile = entity.getContentLength();

			log.info("contentLength=" + contentLengthOfFile);

			//Open I/O streams
			input = entity.getContent();
			output = new DataOutputStream(new FileOutputStream(file));
			
			int N;
			int size = 0;
			byte[] data = new byte[32768];
			
			while((N = input.read(data, 0, data.length)) != -1) {
				output.write(data, 0, N);
				output.flush();
				
				// Receives the size of this chunk, not a running total, so listeners must add up N
				// themselves; e.g. a 33768-byte body gives 32768 then 1000.
				if(listener != null)
					listener.onProgress(N, contentLengthOfFile);
			}
			
			success = true;
		}
		catch(Exception e) {
			success = false;
			log.error(e.getMessage(),e);
			
			if(listener != null)
				listener.onStateChanged(new DownloadEvent(DownloadState.FAILED, e.getMessage()));
		}
		finally {
			//Release I/O streams
			if(input != null) { try { input.close(); } catch(IOException e) {}};
			if(output != null) { try { output.close(); } catch(IOException e) {}};
			
			if(client != null){
				client.getConnectionManager().shutdown();
				client = null;
			}
			
			SignInManager.enablePowerSave();
			
			// COMPLETED is sent only after streams are closed, so the file is complete when
			// listeners see it.
			if(listener != null) {
				if(success == true)
					listener.onStateChanged(new DownloadEvent(DownloadState.COMPLETED, ""));
			}
				
		}
	}
}
