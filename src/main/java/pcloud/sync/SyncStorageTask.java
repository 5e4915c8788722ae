/*
 * Runs one provider's sync off the caller's thread. It resolves the provider and gets a token:
 * through the manager's stored or refreshed token when a peer id is cached, straight from the
 * gateway otherwise. With a usable access token it marks the provider "login" if needed and hands
 * off to the provider's delayed sync.
 */
package pcloud.sync;

import java.util.HashMap;

final class SyncStorageTask implements Runnable {
	private final String groupId;
	private final String providerName;
	private final String folderName;
	private final long syncTime;
	
	private CloudStorageSyncManager manager = null;
	
	SyncStorageTask(CloudStorageSyncManager manager, final String groupId, final String providerName,
               final String folderName, final long timeSequence)
	{
		this.manager = manager;
		this.groupId = groupId;
		this.providerName = providerName;
		this.folderName = folderName;
		syncTime = timeSequence;
	}

	@Override
	public final void run() {
		if (providerName == null || providerName.isEmpty())
			return;
		
		final String spNameLowerCase = providerName.toLowerCase();
		
		AuthToken authToken = null;
		CloudProvider provider = null;
		try { 
			provider = CloudProvider.createProvider(spNameLowerCase);
	    } catch(Exception e) {
	    	CloudStorageSyncManager.logger.error(e.getMessage(),e);
	    	return;
	    }
		if (provider == null)
		    return;
					
		String peerId = provider.getCachedPeerId2(groupId);
		
		if (peerId!=null && !peerId.isEmpty()){
			authToken = manager.getTokenInfo(groupId, spNameLowerCase, peerId);
		} else {
			authToken = CloudStorageSyncManager.requestTokenInfoFromGW2(groupId, spNameLowerCase); 
		}
		
		// Without an access token nothing syncs and the login state is left as it is, which
		// TokenRequestTask may already have set to "expired".
		if(authToken != null && authToken.hasAccessToken()) {
		    HashMap loginStates = CloudProvider.getLoginStates(groupId);
            if (!"login".equals((String)loginStates.get(spNameLowerCase))) {
                loginStates.put(spNameLowerCase, "login");                                
                CloudProvider.saveLoginStates(groupId, loginStates);
            }
			provider.syncWithDelay(groupId, authToken, folderName, syncTime);
		} 
	}
}
