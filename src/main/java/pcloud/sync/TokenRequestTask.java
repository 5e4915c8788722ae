/*
 * Fetches one access token from the gateway for a group and provider, returning null on any
 * failure. A gateway error also downgrades that provider's saved state from "login" to "expired",
 * which stops syncCategories from syncing or purging it.
 */
package pcloud.sync;

import java.util.HashMap;
import java.util.concurrent.Callable;

final class TokenRequestTask implements Callable {
	private final String groupId;
	private final String providerName;
	
	TokenRequestTask(String groupId, String providerName)
	{
		this.groupId = groupId;
		this.providerName = providerName;
	}

	private AuthToken fetchToken() {
		CloudStorageSyncManager.logger.info("TokenRequestTask.call() " + groupId + '/' + providerName);
		AuthToken authToken = null;

		try {
			authToken = WebStorageGateway.requestToken(groupId, providerName);
		} catch (GatewayException ex) {
			ex.printStackTrace();
			HashMap loginStates = CloudProvider.getLoginStates(groupId);
			// Only a "login" state is changed; "logout" or missing entries stay as they are.
			if ("login".equals((String)loginStates.get(providerName))) {
				loginStates.put(providerName, "expired");								
				CloudProvider.saveLoginStates(groupId, loginStates);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		CloudStorageSyncManager.logger.info("TokenRequestTask.call() end" + groupId + '/' + providerName);
		
		return authToken;
	}

	@Override
	public final Object call() {
		return fetchToken();
	}
}
