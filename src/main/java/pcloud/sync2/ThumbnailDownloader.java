/*
 * Downloads thumbnails for one device id into the local cache file that
 * MetaExtractorLauncher.getThumbnailPath names. MetaExtractListener later finds that file when it
 * sets ThumbnailUri. getInstance keeps one downloader per device id, and each one owns a queue and
 * a daemon thread of minimum priority started in the constructor. enqueue adds requests with
 * duplicates skipped, and run takes them one at a time and downloads each, pausing 200 ms after
 * each. schedule skips the queue and downloads on the caller's thread. download builds a request
 * URI, fetches it through ApiClient and writes the body to the cache file only on HTTP 200.
 */
package pcloud.sync2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.net.http.client.ApiClient;

public class ThumbnailDownloader implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(ThumbnailDownloader.class);
	
	private String deviceId = null;
	private BlockingQueue queue;
	
	/**
	 * Maps device id to downloader; the instance's device id is passed to ApiClient.buildUrl as
	 * its second argument, after the request's peer id.
	 */
	private static HashMap instances = new HashMap();
	public static synchronized ThumbnailDownloader getInstance(String deviceId) {
		if (instances.containsKey(deviceId) == false) {
			ThumbnailDownloader instance = new ThumbnailDownloader(deviceId);
			instances.put(deviceId, instance);
		}
		return (ThumbnailDownloader) instances.get(deviceId);
	}
	
	private ThumbnailDownloader(String deviceId) {
		this.queue = new LinkedBlockingQueue();
		this.deviceId = deviceId;
		
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.setName("DeviceThumbnailDownloader[" + deviceId + "]");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	/**
	 * Errors are logged by message only, and the loop goes on to the next request.
	 */
	public void run() {
		while(true) {
			try {
				DownloadRequest request = (DownloadRequest) this.queue.take();
				this.download(request);
				Thread.sleep(200);
			}
			catch(Exception e) {
				logger.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Duplicates are matched on peer, owner, hash and local path ignoring case; fileName and size
	 * are not compared, so a repeat with a different size is dropped.
	 */
	public final void enqueue(String peerId, String ownerId, String hash, String localPath, String fileName, String size) throws InterruptedException {
		Iterator i = this.queue.iterator();
		// Skip if the item exists already in the queue
		while(i.hasNext()) {
			DownloadRequest item = (DownloadRequest) i.next();
			if (peerId.equalsIgnoreCase(item.peerId) && 
				ownerId.equalsIgnoreCase(item.ownerId) && 
				hash.equalsIgnoreCase(item.hash) &&
				localPath.equalsIgnoreCase(item.localPath)) {
				return;
			}
		}
		
		// The constructor takes size before fileName, the reverse of this method's parameter
		// order.
		DownloadRequest request = new DownloadRequest(this, peerId, ownerId, hash, localPath, size, fileName);
		// The queue is unbounded, so put does not wait for space.
		this.queue.put(request);
	}
	
	/**
	 * Drops every waiting request for the peer and owner, ignoring case; a request the worker has
	 * already taken still completes.
	 */
	public final void removeMatching(String peerId, String ownerId) {
		Iterator i = this.queue.iterator();
		while(i.hasNext()) {
			
			DownloadRequest item = (DownloadRequest) i.next();
			if (peerId.equalsIgnoreCase(item.peerId) && 
				ownerId.equalsIgnoreCase(item.ownerId)) {
				
				this.queue.remove(item);
			}
		}
	}
	
	public final void removeExact(String peerId, String ownerId, String hash, String localPath) {			
		Iterator i = this.queue.iterator();
		while(i.hasNext()) {
			
			DownloadRequest item = (DownloadRequest) i.next();
			if (peerId.equalsIgnoreCase(item.peerId) && 
				ownerId.equalsIgnoreCase(item.ownerId) &&
				hash.equalsIgnoreCase(item.hash) &&
				localPath.equalsIgnoreCase(item.localPath)) {
				
				this.queue.remove(item);
			}
		}
	}
	
	public final int getQueueSize() {
		return this.queue.size();
	}
	
	/**
	 * Bypasses the queue and its duplicate check and blocks the caller until the download finishes
	 * or fails.
	 */
	public final void schedule(String peerId, String ownerId, String hash, String localPath, String fileName, String fileSize) {		
		DownloadRequest request = new DownloadRequest(this, peerId, ownerId, hash, localPath, fileSize, fileName);
		download(request);
	}
	
	private void download(DownloadRequest request) {
		// A null or empty local path ends the call before any request is made.
		if (request.localPath == null || request.localPath.isEmpty()) { return; }
		
		boolean isDebug = false;
    	// The condition is constant, so devicePort is always ":8080".
    	if (1 != 0) { isDebug = true; }
    	
    	String devicePort = "";
    	if (isDebug) { devicePort = ":8080"; }
    	
		DefaultHttpClient client = null; 
		InputStream in = null;
		ByteArrayOutputStream bos = null;
		FileOutputStream fos = null;
		
		try {
			
			String accountId = "ON";
 			String deviceId = request.peerId;
			String localPath  = request.localPath;
			String fileSize = request.size;
			String fileName = request.fileName;
			
			boolean isThumbnail = true;
 			long mtime = 0;
 			String rotation = "ON";
 			String orientation = "0";
 			File cacheFile = new File(MetaExtractorLauncher.getThumbnailPath(request.peerId, request.hash));
			     			
 			
     		// Only fileName is URL-encoded; localPath goes in as the path as given, and size is
     		// sent as "resize". For example "photos/a.jpg", "160" and "a b.jpg" give
     		// "/photos/a.jpg?relay=ON&mtime=0&resize=160&fileName=a+b.jpg&isThumbnail=true&rotation=ON&orientation=0".
     		String uri = String.format("/%s?relay=%s&mtime=%s&resize=%s&fileName=%s&isThumbnail=%s&rotation=%s&orientation=%s", 
						   						localPath, accountId, mtime, fileSize, URLEncoder.encode(fileName, "UTF-8"), isThumbnail, rotation, orientation);
			
			String url = ApiClient.buildUrl(deviceId, this.deviceId, devicePort , uri); 
			logger.debug("URL : " + url);
			
			client = new ApiClient();
   	    	// Retries a failed request once, but not one that was already fully sent.
   	    	client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
   	    	
   	    	HttpGet method = new HttpGet(url);
   	    	method.setHeader("Connection", "keep-alive");
   	    	
   	    	//HTTP 이동되지 않도록 설정
   	    	BasicHttpParams httpParams = new BasicHttpParams();
   	    	HttpClientParams.setRedirecting(httpParams, false);
   	    	    	    
   	    	// setParams replaces the client's whole parameter set, so any other setting has to be
   	    	// added to httpParams.
   	    	client.setParams(httpParams);
   	    
   	    	 
   	    	HttpResponse response = client.execute(method);
   	    	
   	    	// Only a 200 response writes the cache; redirects, which are not followed, and all
   	    	// other statuses leave it as it was.
   	    	if(response.getStatusLine().getStatusCode() == 200) {
	    	
   	    		HttpEntity entity = response.getEntity();
   	    		if (entity == null) { return; }
		    	
		    	in = entity.getContent();
		    	// The whole body is buffered in memory first, so a failure while reading leaves
		    	// any existing cache file untouched.
		    	bos = new ByteArrayOutputStream();
		    	byte[] buffer = new byte[32768]; // 32k
		    	int count = 0;
		    	while ((count = in.read(buffer)) != -1) {
		    		bos.write(buffer, 0, count);
		    	}
		    	// Reads any remaining content and releases the entity's stream.
		    	EntityUtils.consume(entity);
		    	
		    	// Overwrites any thumbnail already cached for this peer and hash.
		    	fos = new FileOutputStream(cacheFile);
		    	bos.writeTo(fos);
   	    	}
   	    	
		} catch (Exception e) {
			
		} finally {
			 if (fos != null) {try {fos.close();} catch(Exception ignore) {}}
			 if (in != null) { try { in.close(); }catch(Exception ingore){}}
			 if (bos != null) {try {bos.close();} catch(Exception ignore) {}}
			 // A new client is made for each download, so its connection manager is shut down
			 // here.
			 if (client != null) { client.getConnectionManager().shutdown(); }
		}		
	}
}
