/*
 * Coordinates syncing a group's cloud storage providers: it works out each provider's login state,
 * syncs the logged-in ones on background tasks, purges local data for logged-out ones, and
 * fetches, stores and clears access tokens. doSync is the entry point; until it has built states
 * once, it purges data when the stored key differs, clears stored tokens and builds login states
 * from the gateway list, and later calls reuse the saved states. Provider syncs and token requests
 * are keyed by "guid_provider", so no new task is submitted while one for the same pair is still
 * running. Static helpers encode URLs, map media types to category names and sanitize upload
 * folder names.
 */
package pcloud.sync;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.cache.PropertyCache;
import pcloud.dao.MediaDao;
import pcloud.sync2.SharePlayLibraryManager;
import pcloud.sync2.SyncItemKind;

public class CloudStorageSyncManager {
	static final Logger logger = LoggerFactory.getLogger(CloudStorageSyncManager.class);
	
	/**
	 * Category names; toCategoryName can return four of them but never "Files".
	 */
	public static final String[] categoryNames = new String[] {"Photos","Music","Videos","Files","Documents"};
	
	/**
	 * Once true, doSync reads the saved login states instead of asking the gateway again.
	 */
	private boolean synced = false;
	/**
	 * Shared by all instances; counts doSync calls that took the uncached path.
	 */
	private static int syncCount = 0;
	/**
	 * Maps "guid_provider" to the Future of the last submitted SyncStorageTask; a finished entry
	 * is overwritten by the next submission, never removed.
	 */
	private static final HashMap pendingSyncs = new HashMap();
	/**
	 * Cached pool: starts threads on demand and reuses idle ones, so several providers can sync at
	 * once.
	 */
	private static final ExecutorService syncExecutor = Executors.newCachedThreadPool();
	
	CloudStorageSyncManager() {
		
	}
	
	/**
	 * The holder class creates the single instance the first time this is called.
	 */
	public static CloudStorageSyncManager getInstance() {
		return SyncManagerHolder.INSTANCE;
	}
	
	/**
	 * A plain sync is a doSync with a time sequence of 0.
	 */
	public final synchronized void sync(final String guid) {
		doSync(guid, 0);
	}

	public final synchronized void doSync(final String guid, long timeSeq) {
	    HashMap loginStates;
        logger.info("+ CloudStorageSyncManager.doSync()");
		if (synced) {
			loginStates = CloudProvider.getLoginStates(guid);
		} else {
			// The post-increment compares the old count: the first two uncached calls see 0 and 1
			// and carry on, while the third sees 2 and sets synced up front. After two failed
			// gateway lookups, later calls therefore stop retrying even if this one fails too.
			if (syncCount++ > 1)
				synced = true;
			logger.info("call splist count-"+syncCount);
			// Must run before clearTokens: on a key mismatch every provider is purged and its
			// cached peer id blanked, so clearTokens then skips those providers.
			refreshValidKey(guid);
			clearTokens(guid);
			loginStates = buildLoginStates(guid);
			// A null gateway list leaves synced false (unless it was forced above), so the next
			// call retries the gateway.
			if (loginStates == null)
				return;
			// Saved so that later calls on the synced path, and the sync tasks, see the same
			// states.
			CloudProvider.saveLoginStates(guid, loginStates);
			
			synced = true;
		}
		
		syncCategories(guid, loginStates, timeSeq);
	}
	
	private void refreshValidKey(String groupId) {
		String currentValidKey = getCachedValidKey(groupId);
		// Compared with the key cached per group; any change to this value makes each group purge
		// its offline data once, on its next uncached sync.
		final String newValidKey = "201408221531";
		if (!newValidKey.equals(currentValidKey)) {
			for (String category : CloudProvider.PROVIDERS) {
				deleteOfflineStorageData2(groupId, category);
			}
			
			// With a null or empty groupId nothing is stored, so the mismatch and purge repeat on
			// every such call.
			updateCachedValidKey(groupId, newValidKey);
		}
	}
	
	/**
	 * Returns "" for a null or empty groupId; otherwise whatever the property cache holds, which
	 * may be null and then never equals the new key.
	 */
	private static String getCachedValidKey(String groupId) {
	    String validEey = "";
        if (groupId == null || groupId.isEmpty())
        {
            logger.error("getCachedValidKey() - groupId is null or empty");               
        } else {
            logger.info("getCachedValidKey() - groupId is " + groupId);
            validEey = PropertyCache.getInstance().getProperty(groupId, "valid_key");
        }
        return validEey;
	}
	
	private static void updateCachedValidKey(String groupId, String validEey) {
	    if (groupId == null || groupId.isEmpty())
        {
            logger.error("updateValidKeyCache() - groupId is null or empty");             
        } else {
            logger.info("updateValidKeyCache() - groupId is " + groupId);
            PropertyCache.getInstance().setProperty(groupId, "valid_key", validEey);            
        }
	}
	
	/**
	 * loginStates must not be null. "login" starts a background sync, "expired" is left untouched,
	 * and any other value, including no entry, purges that provider's local data. For example, an
	 * empty map purges every provider.
	 */
	public final void syncCategories(String guid, HashMap loginStates, long timeSeq) {
		for (String category : CloudProvider.PROVIDERS) {
			String loginStatus = (String)loginStates.get(category);
			if ("login".equals(loginStatus)) {
                syncStorage2(guid, category, timeSeq);
            } else if (!"expired".equals(loginStatus)) {
                deleteOfflineStorageData2(guid, category);
            }
		}
	}
	
	/**
	 * Collects the cached peer ids of providers marked "login" or "expired". Any exception,
	 * including a null state map, is logged and the list built so far is returned.
	 */
	public static ArrayList getLoggedInStorages(String guid) {
		final ArrayList result = new ArrayList();
		HashMap loginStates = CloudProvider.getLoginStates(guid);
		try {
			for (String category : CloudProvider.PROVIDERS) {
				String loginStatus = (String)loginStates.get(category);
				CloudProvider provider = CloudProvider.createProvider(category);
				
			    if (provider != null && ("login".equals(loginStatus) || "expired".equals(loginStatus))) {
			    	result.add(provider.getCachedPeerId2(guid));
			    }
			}
	    } catch(Exception e) {
	    	logger.error(e.getMessage(),e);
	    }
	    
	    return result;
	}
	
	/**
	 * Returns null when the gateway gives no list, which makes doSync stop without saving
	 * anything; an empty list yields an empty map.
	 */
	private static HashMap buildLoginStates(String guid) {
		ArrayList cloudStorageInfoList = WebStorageGateway.getWebStorageList(guid);
		HashMap loginStates = new HashMap();
		
		if (cloudStorageInfoList == null) {
			logger.error("cloudStorageInfoList empty!!");
			return null;
		}
		
		for (StorageProviderInfo storageProviderInfo : (ArrayList<StorageProviderInfo>) cloudStorageInfoList) {
			// Keys are lowercased; if two entries lowercase to the same name, the later one wins.
			// getSpName must not return null.
			String lowerSpName = storageProviderInfo.getSpName().toLowerCase();
			logger.debug("service provider:"+lowerSpName+", "+storageProviderInfo.getLoginStatus()+", "+storageProviderInfo.getTokenStatus());
			
			// Login "true" with token "login" becomes "login"; token "invalid_sp_token" becomes
			// "expired" whatever the login flag; everything else becomes "logout".
			if ("true".equals(storageProviderInfo.getLoginStatus()) && "login".equals(storageProviderInfo.getTokenStatus()))
				loginStates.put(lowerSpName, "login");
			else if ("invalid_sp_token".equals(storageProviderInfo.getTokenStatus()))
				loginStates.put(lowerSpName, "expired");
			else
				loginStates.put(lowerSpName, "logout");
		}
		
		return loginStates;
	}
	
	// DB에 저장된 token의 위치를 찾아서 clear
	public final void clearTokens(String guid) {
		// The try wraps the whole loop, so an exception for one provider stops the providers after
		// it.
		try {
			for (String spName : CloudProvider.PROVIDERS) {
				CloudProvider provider = CloudProvider.createProvider(spName);
				if (provider == null)
					continue;
				
				String peerId = provider.getCachedPeerId2(guid);
				// Tokens are stored per peer, so a provider with no cached peer has nothing to
				// clear.
				if (peerId == null  || peerId.isEmpty())
					continue;
						
				clearTokenInfo(guid, spName, peerId);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	/**
	 * A category-wide sync has no folder name.
	 */
	private final synchronized void syncStorage2(final String guid, final String spName, final long timeSeq) {
		syncStorage3(guid, spName, null, timeSeq);
	}
	
	public final synchronized void syncStorage3(final String guid, final String spName, final String folderName, final long timeSeq) {
		String spNameLowerCase = null;
		// Returns early on a null or empty provider name.
		if (spName == null || spName.isEmpty())
			return;
		else
			spNameLowerCase = spName.toLowerCase();
		logger.info("+ CloudStorageSyncManager.syncStorage() - "+spNameLowerCase);
		
		// For example, guid "g1" and provider "Abc" give the key "g1_abc".
		final String idx = guid+'_'+spNameLowerCase;
		Future task = (Future)pendingSyncs.get(idx);		
		// A task that is still running for this pair means this request is dropped, not queued.
		if (task != null && !task.isDone() && !task.isCancelled()) {
			logger.info("syncStorage() - sync task is running!! skip this time");
			return;
		} else {
			logger.info("syncStorage() - new sync task submitted");
		}
		
		task = syncExecutor.submit(new SyncStorageTask(this, guid, spNameLowerCase, folderName, timeSeq));
		pendingSyncs.put(idx, task);
	}
	
	/**
	 * A null guid or provider name returns early.
	 */
	public static void deleteOfflineStorageData2(String guid, String spName) {
		if (guid == null || spName == null) {
			logger.info("deleteOfflineStorageData() - param is null");
			return;
		}
		logger.info("Guid: " + guid + ", deleteOfflineStorageData : " + spName);
		
		CloudProvider provider = null;
		try { 
			provider = CloudProvider.createProvider(spName);
	    } catch(Exception e) {
	    	logger.error(e.getMessage(),e);
	    	return;
	    }
		if (provider == null)
		    return;
		
		// The peer is read before it is blanked so the update notice below can name it; blanking
		// it also makes clearTokens and SyncStorageTask treat the provider as having no peer.
		String peer = provider.getCachedPeerId2(guid);
        provider.cachePeerId(guid, "");
		
		try {
			MediaDao mediaDao = MediaDao.getInstance(guid);
			// Rows are deleted by the provider name passed in; the library is marked updated only
			// when at least one row went.
			if (mediaDao.deleteByPeer(spName) > 0) {
				SharePlayLibraryManager.getInstance(guid).markUpdated(SyncItemKind.DB, peer);
			}
	    } catch(Exception e) {
	    	logger.error(e.getMessage());
	    }
	}
	
	/**
	 * spName must not be null. A stored token for this guid and peer is returned if it has an
	 * access token; otherwise a new one is fetched and saved through resetTokenInfo. Returns null
	 * for an unknown provider.
	 */
	public final AuthToken getTokenInfo(String guid, String spName, String peer) {
		logger.info("+ CloudStorageSyncManager.getTokenInfo()");

		AuthToken authToken = null;
		spName = spName.toLowerCase();

		CloudProvider provider = null;
		try { 
			provider = CloudProvider.createProvider(spName);
		} catch(Exception e) {
	    	logger.error(e.getMessage(),e);
	    	return null;
	    }
		if (provider == null)
		    return null;
		
		authToken = CloudProvider.loadTokenInfo(guid, peer);
		if (authToken == null || !authToken.hasAccessToken())
			authToken = resetTokenInfo(guid, spName, peer);
		
		return authToken;
	}
	
	public final AuthToken resetTokenInfo(String guid, String spName, String peer) {
		logger.info("+ CloudStorageSyncManager.resetTokenInfo()");
		// Blocks for up to 30 seconds waiting on the shared token request.
		AuthToken authToken = requestTokenInfoFromGW2(guid, spName.toLowerCase());
		if (authToken != null) {
			try { 
				CloudProvider provider = CloudProvider.createProvider(spName);
				// The provider lookup only checks that the name is known; nothing is saved when
				// the gateway returns no token.
				if (provider != null)
					CloudProvider.saveTokenInfo(guid, peer, authToken);
		    } catch(Exception e) {
		    	logger.error(e.getMessage(),e);
		    }
		}
		
		return authToken;
	}
	
	public final synchronized void clearTokenInfo(String guid, String spName, String peer) {
		logger.info("+ CloudStorageSyncManager.clearTokenInfo()");
		
		spName = spName.toLowerCase();
		
		try { 
			CloudProvider provider = CloudProvider.createProvider(spName);
			if (provider == null)
			    return;
			
			// Saving a null token for the peer is how the stored token is cleared.
			CloudProvider.saveTokenInfo(guid, peer, (AuthToken)null);
	    } catch(Exception e) {
	    	logger.error(e.getMessage(),e);
	    }
	}
		
	public static AuthToken requestTokenInfoFromGW2(String groupId, String spName) {
		// A null or empty group or provider returns null without contacting the gateway.
		if (groupId == null || groupId.isEmpty()) {
			logger.info("requestTokenInfoFromGW() - groupId is null");
			return null;
		}
		
		if (spName == null || spName.isEmpty()) {
			logger.info("requestTokenInfoFromGW() - spNameLowerCase is null");
			return null;
		}
		
		AuthToken authToken = null;
		
		// Concurrent callers for the same group and provider share one running request.
		Future task = TokenRequestManager.requestToken(groupId, spName);
		try {
			// On timeout, interruption or a failed task, null is returned; after a timeout the
			// request keeps running, and later calls for the same pair wait on that same Future
			// until it finishes.
			authToken = (AuthToken)task.get(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		
		return authToken;
	}
	
	/**
	 * Returns "" when the input is not a valid URL or URI.
	 */
	public static String encodeUrl(String in) {
		String ret = "";
		try {
		    URL url = new URL(in);
		    // The multi-argument URI constructor quotes characters that are illegal in each
		    // component, such as spaces, and toASCIIString then percent-encodes non-ASCII
		    // characters.
		    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			
			ret = escapeUrlSpecialChars(uri.toASCIIString());
		} catch(MalformedURLException e){
			logger.error(e.getMessage());
		} catch(URISyntaxException e){
			logger.error(e.getMessage());
		}
		return ret;
	}
	
	public static String escapeUrlSpecialChars(String in) {
		if (in == null)
			return null;
		String scheme = "";
		String schemeAlone = "";
		String params = "";
		String paramsAlone = in;
		
		if (paramsAlone.contains("://")) {
			int idx = paramsAlone.indexOf("://");
			// A "://" found at index 10 or later is not taken as a scheme and stays in the part
			// that gets escaped.
			if (idx < 10) {
				scheme = paramsAlone.substring(0, idx+3);
				paramsAlone = paramsAlone.substring(idx+3);
			}
		}

		// Only the text before the first '?' is escaped; the query and anything after it pass
		// through unchanged.
		if (paramsAlone.contains("?")) {
			int idx = paramsAlone.indexOf('?');
			schemeAlone = paramsAlone.substring(0, idx);
			params = paramsAlone.substring(idx);
		} else {
			schemeAlone = paramsAlone;
		}
		
		schemeAlone = schemeAlone.replace("!", "%21");
		schemeAlone = schemeAlone.replace("#", "%23");
		schemeAlone = schemeAlone.replace("$", "%24");
		schemeAlone = schemeAlone.replace("&", "%26");
		schemeAlone = schemeAlone.replace("'", "%27");
		schemeAlone = schemeAlone.replace("(", "%28");
		schemeAlone = schemeAlone.replace(")", "%29");
		schemeAlone = schemeAlone.replace("*", "%2A");
		schemeAlone = schemeAlone.replace("+", "%2B");
		schemeAlone = schemeAlone.replace(",", "%2C");
		schemeAlone = schemeAlone.replace(":", "%3A");
		schemeAlone = schemeAlone.replace(";", "%3B");
		schemeAlone = schemeAlone.replace("=", "%3D");
		schemeAlone = schemeAlone.replace("@", "%40");
		schemeAlone = schemeAlone.replace("[", "%5B");
		schemeAlone = schemeAlone.replace("]", "%5D");

		// For paths containing this host, escaped semicolons are turned into underscores instead.
		if (schemeAlone.contains("apis.live.net"))
			schemeAlone = schemeAlone.replace("%3B","_");
		
		return scheme+schemeAlone+params;
	}
	
	/**
	 * Exact, case-sensitive match; null and unknown media types give "".
	 */
	public static String toCategoryName(String mediaType) {
		if(mediaType == null)
			return "";
		
		String category="";
		if (mediaType.equals("Image"))
			category = "Photos";
		else if (mediaType.equals("Audio"))
			category = "Music";
		else if (mediaType.equals("Video"))
			category = "Videos";
		else if (mediaType.equals("Document"))
			category = "Documents";
		
		return category;
	}
	
	public static String sanitizeFolderName(String serviceprovider, String artist) {
		if (artist == null || artist.isEmpty())
			return "";
		
		String folderName = artist;
        // Truncation happens before replacement, and each replacement swaps one character for one,
        // so the result has at most 49 characters; a 60-character name keeps its first 49.
        if (artist.length() > 49)
        	folderName = artist.substring(0, 49);
        
        String forbidden = "!*\\;:\"<>/?\uff1b|";
        // This provider name, matched case-insensitively, also forbids '.' and the fullwidth
        // solidus.
        if ("skydrive".equalsIgnoreCase(serviceprovider)) {
			forbidden = forbidden+".\uff0f";
		}
        
        for (char c : forbidden.toCharArray()) {
        	folderName = folderName.replace(c +"", "_");
        }
        
        logger.info("getArtistFolderNameToUpload() artist - "+artist);
        logger.info("getArtistFolderNameToUpload() folderName - "+folderName);

        return folderName;
	}
}
