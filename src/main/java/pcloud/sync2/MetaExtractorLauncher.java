/*
 * Keeps one extraction queue per owner id, each drained by its own daemon worker thread of minimum
 * priority that the constructor starts. launch adds an ExtractionRequest unless the same peer and
 * file are already waiting; run takes requests one at a time and passes them to extract, which
 * hands the file to MetaExtractor with a MetaExtractListener that stores the results. extract and
 * getInstance are both static synchronized, so they share the class lock: extractions from every
 * launcher run one at a time, and getInstance waits while an extraction is running. The class also
 * supplies helpers for MetaExtractListener and ThumbnailDownloader: the logger, the folder date
 * cache, the thumbnail path and the extractor program path.
 */
package pcloud.sync2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import link.util.system.MacAddress;
import link.util.system.NetworkUtil;
import link.util.system.SystemPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sconnect.metaextractor.MetaExtractor;
import sconnect.system.OS;

public final class MetaExtractorLauncher implements Runnable {
	/**
	 * Written into every media row as its "Version" field.
	 */
	public static final String VERSION = MacAddress.getVersion();
	
	static final Logger logger = LoggerFactory.getLogger("meta");
		
	private String ownerId = null;
	private BlockingQueue queue;
	
	/**
	 * Maps owner id to launcher; getInstance creates at most one launcher, and so one worker
	 * thread, per id.
	 */
	private static HashMap instances = new HashMap();
	public static synchronized MetaExtractorLauncher getInstance(String ownerId) {
		if (instances.containsKey(ownerId) == false) {
			MetaExtractorLauncher instance = new MetaExtractorLauncher(ownerId);
			instances.put(ownerId, instance);
		}
		return (MetaExtractorLauncher) instances.get(ownerId);
	}
	
	/**
	 * The worker starts at once and is a daemon thread, so it does not keep the JVM alive.
	 */
	private MetaExtractorLauncher(String ownerId) {
		this.queue = new LinkedBlockingQueue();
		this.ownerId = ownerId;
		
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.setName("MetaExtractorLauncher[" + ownerId + "]");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	static void logInfo(String message) {
		if (true) { logger.info(message); }
	}
	/**
	 * Maps a full folder path to a list holding its modified date first and its created date
	 * second; MetaExtractListener reads and fills it.
	 */
	static HashMap folderDates = new HashMap();
	/**
	 * Creates dataDir/thumbnail and the peer subfolder if they are missing, then returns
	 * peerDir/<hash>.jpg. When the peer folder path plus the hash exceeds 240 characters, for
	 * example 200 + 50 = 250, the hash is replaced by its MD5. A peerId or hash that resolves
	 * outside its parent folder, such as "../x", throws IllegalArgumentException.
	 */
	public static String getThumbnailPath(String peerId, String hash) {
		String thumbnailDir = SystemPaths.dataDir + File.separator + "thumbnail";
		if (new java.io.File(thumbnailDir).exists() == false) {
			new java.io.File(thumbnailDir).mkdir();
		}
		
		String thumbnailPeerDir = thumbnailDir + File.separator + peerId;
		requireInside(new File(thumbnailDir), new File(thumbnailPeerDir));
		if (new java.io.File(thumbnailPeerDir).exists() == false) {
			new java.io.File(thumbnailPeerDir).mkdir();
		}
		
		String filehash = hash;
		if (thumbnailPeerDir.length() + filehash.length() > 240  ) {
			filehash = sconnect.io.File.MD5(filehash);
		}
		
		String thumbnailPath = thumbnailPeerDir + File.separator + filehash + ".jpg";
		requireInside(new File(thumbnailPeerDir), new File(thumbnailPath));
		return thumbnailPath;
	}
	
	/**
	 * A separator is appended to the canonical base, so "/data/thumbnail2" does not pass for base
	 * "/data/thumbnail", and a target equal to the base fails as well.
	 */
	private static void requireInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			if (!target.getCanonicalPath().startsWith(basePath)) {
				throw new IllegalArgumentException("Invalid thumbnail path: " + target);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid thumbnail path: " + target, e);
		}
	}
	/**
	 * The counter is incremented before extract, so failed requests count too; after every 10th
	 * request the thread pauses for 300 ms. Exceptions are logged, and the loop continues.
	 */
	public final void run() {
		long executed = 0;
		
		while(true) {
			try {
				ExtractionRequest request = (ExtractionRequest) this.queue.take();				
				executed++;
										
				extract(request);
				
				if (executed % 10 == 0) { 
					logInfo("+ MetaExtractorLauncher.Sleeping...[remains:" + this.queue.size() + "]");
					Thread.sleep(300);
				}
			}
			catch(Exception e) {
				String msg = e.getMessage();
				logger.error(msg, e);
			}
		}
	}
	
	/**
	 * The duplicate check only sees waiting requests: a file the worker has already taken can be
	 * queued again.
	 */
	public final void launch(String peerId, File file, String hash) {  
		logInfo("+ MetaExtractorLauncher.launch(" + this.queue.size() + ")[PeerId:" + peerId + "][File:" + file + "]");
		
		if (isQueued(peerId, file)) { return; }
		
		ExtractionRequest request = new ExtractionRequest(this, this.ownerId, peerId, file, hash);
		this.queue.add(request);
	}
	
	public final boolean isQueued(String peerId, File file) {
		Iterator i = this.queue.iterator();
		while(i.hasNext()) {
			ExtractionRequest request = (ExtractionRequest) i.next();
			if (request.peerId.equals(peerId) &&
				request.file.equals(file)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches by path prefix, so passing a folder drops every queued file under it; the queue's
	 * weakly consistent iterator allows removal during the loop.
	 */
	public final void removeByPath(String peerId, File file) {
		Iterator i = this.queue.iterator();
		while(i.hasNext()) {
			ExtractionRequest request = (ExtractionRequest) i.next();
			if (request.peerId.equals(peerId) &&
				request.file.getAbsolutePath().startsWith(file.getAbsolutePath())) {
				this.queue.remove(request);
			}
		}
	}
	
	public final boolean hasPending() {
		if (this.queue.size() > 0) { return true; }
		return false;
	}
	
	public final int getQueueSize() {
		return this.queue.size();
	}
	
	/**
	 * Each request gets a new MetaExtractor, released once scanFilePath returns; the local
	 * deviceId holds request.hash and becomes the listener's hash.
	 */
	private synchronized static void extract(ExtractionRequest request) {
		String ownerId = request.ownerId;
		String peerId = request.peerId;
		String deviceId = request.hash;
		logInfo("@@@@@@@@ execute MetaExtractor @@@@@@@@@@@");
				
		MetaExtractor extractor = new MetaExtractor(request.hash, peerId, SystemPaths.dataDir);
		String path = request.file.getAbsolutePath();
		logInfo("meta extract[" + path + "]");
		
		extractor.scanFilePath(path, new MetaExtractListener(peerId, deviceId, request, ownerId, extractor));
		
		extractor.release();
	}

	
	/**
	 * Boolean.parseBoolean treats only "true", ignoring case, as true; in that mode the program is
	 * taken from the "extractor.dir" property, otherwise from the app directory, with a ".exe"
	 * under "utils" on Windows.
	 */
	protected static String getExtractorPath() {
		boolean isTest = Boolean.parseBoolean(System.getProperty("isTest"));
		if(isTest) {
			String extractorBasePath = System.getProperty("extractor.dir");
			return extractorBasePath + File.separator + "VideoSnapper.exe";
		}
		else {
			if (OS.getType( )== OS.OSType.Windows) {
				return NetworkUtil.getAppDir() + File.separator + "utils" + File.separator + "VideoSnapper.exe";
			}
			else {
				return NetworkUtil.getAppDir() + File.separator + "VideoSnapper";
				
			}
		}
	}
}
