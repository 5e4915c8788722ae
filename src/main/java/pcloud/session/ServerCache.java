/*
 * Process-wide registry of TcpServer sessions, keyed by the account id, media type and job id
 * joined by DeviceXmlParser.joinThree. getOrCreate builds a server on first request, which binds a
 * listening port in its constructor. The release methods remove entries and stop their servers,
 * while remove only drops the entry, which TcpServer.stopRunning uses to unregister itself.
 */
package pcloud.session;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import app.upnp.DeviceXmlParser;

public final class ServerCache {
	private static ServerCache instance = null;
	private Hashtable entries = null;

	private ServerCache() {
		entries = new Hashtable();
	}

	public static synchronized ServerCache getInstance() {
		if (instance == null)
			instance = new ServerCache();
		return instance;
	}

	public final TcpServer getEntry(String accountId, String mediaType, String jobId) {
		String key = DeviceXmlParser.joinThree(accountId, mediaType, jobId);
		return (TcpServer) entries.get(key);
	}

	/**
	 * A null or empty account id returns null and creates nothing; media type and job id are not
	 * checked.
	 */
	public final TcpServer getOrCreate(String accountId, String mediaType, String jobId) {
		if (accountId == null)
			return null;
		if (accountId.length() == 0)
			return null;
		String key = DeviceXmlParser.joinThree(accountId, mediaType, jobId);
		if (entries.containsKey(key)) {
			TcpServer server = (TcpServer) entries.get(key);
			return server;
		}
		TcpServer server = new TcpServer(accountId, mediaType, jobId);
		entries.put(key, server);
		return server;
	}

	public final void remove(String accountId, String mediaType, String jobId) {
		if (accountId == null)
			return;
		if (mediaType == null)
			return;
		String key = DeviceXmlParser.joinThree(accountId, mediaType, jobId);
		entries.remove(key);
	}

	public final synchronized void releaseMatching(String accountId, String mediaType) {
		Vector matches = new Vector();
		// Iterates a copy of the values because stopRunning(false) calls remove on this same
		// table; matching keys are collected and removed after the loop.
		Iterator iterator = new Vector(entries.values()).iterator();
		while (iterator.hasNext()) {
			TcpServer server = (TcpServer) iterator.next();
			if (server.getAccountId().equalsIgnoreCase(accountId)
					&& server.getMediaType().equalsIgnoreCase(mediaType)) {
				server.stopRunning(false);
				matches.add(DeviceXmlParser.joinThree(accountId, mediaType, server.getJobId()));
			}
		}
		Iterator keys = matches.iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			entries.remove(key);
		}
	}

	/**
	 * Removes before stopping, so an unknown key is a no-op and the stopped server is already out
	 * of the table.
	 */
	public final void release(String accountId, String mediaType, String jobId) {
		String key = DeviceXmlParser.joinThree(accountId, mediaType, jobId);
		TcpServer server = (TcpServer) entries.remove(key);
		if (server == null)
			return;
		server.stopRunning(false);
	}
}
