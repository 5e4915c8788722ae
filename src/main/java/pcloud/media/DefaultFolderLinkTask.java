package pcloud.media;

import org.json.JSONObject;

import pcloud.signin.SignInManager;

/**
 * This Runnable sets the default folder link in the background
 * from the shared folder info of the given JSON.
 * 
 */
final class DefaultFolderLinkTask implements Runnable {
	
	private UserInfo owner;
	private JSONObject json;

	DefaultFolderLinkTask(UserInfo owner, JSONObject json){
		this.owner = owner;
		this.json = json;
	}
	/**
	 * Any failure, including a null json or a missing key, is caught and only logged, so no
	 * default folder gets set.
	 */
	public final void run(){
		try{
			// Each getJSONObject/getString call throws if its key is absent.
			String folderlink = this.json.getJSONObject("folders").getJSONObject("sharedfolders").getString("defaultfolder");
			//get user Id to store folder link.
			String userId = SignInManager.getUserIdByGroup(owner.groupId);
			SignInManager.setDefaultFolder(folderlink, userId, owner.groupId);
		}catch(Exception e){
			UserInfo.logger.info("Fail to make default folder Link.");
		}
	}
}
