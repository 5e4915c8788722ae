package pcloud.media;

import java.io.File;

import pcloud.signin.SignInManager;

/**
 * This Runnable generates the default folder link from the user Id
 * e.g. folder link = "<storage root of UserId>/Shared Media/<UserId>"
 *
 */
final class UserFolderLinkTask implements Runnable {
	
	private UserInfo owner;

	UserFolderLinkTask(UserInfo owner){
		this.owner = owner;
	}
	public final void run(){
		try{
			// Throws when the group is no longer signed in. The catch below logs that only at info
			// level.
			String userId = UserInfo.getExisting(owner.groupId).getUserId();
			// The link is "<storage root>/Media Hub/<userId>".
			String folderLink = link.util.storage.UserStorage.forUser(userId).getRootPath() + File.separator + "Media Hub" + File.separator + userId;
			
			SignInManager.setDefaultFolder(folderLink, userId, owner.groupId);
		}catch(Exception e){
			UserInfo.logger.info("Fail to make default folder Link.");
		}
	}
}
