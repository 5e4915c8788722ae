/*
 * Waits one minute and then, if a group is current, checks whether the presence or STUN server has
 * changed. It reads both servers from the stored connection, lets checkNtsServerInfo refresh that
 * connection, and reads them again. If either changed, it releases all groups and signs in again,
 * with the registered flag cleared during the re-sign-in. The constructor ignores its argument.
 */
package pcloud.signin;

import org.json.JSONException;
import org.json.JSONObject;

final class ServerChangeChecker implements Runnable
{
    ServerChangeChecker(final SignInManager SignInManagerInstance) {
    }
    
    @Override
    public final void run() {
        try {
            // An interrupt is swallowed, and the check then runs at once.
            Thread.sleep(60000L);
        }
        catch (InterruptedException ex) {}

        if (SignInManager.currentGroupId.isEmpty())
            return;
        
        String oldPsServer = null;
        String oldSTUNServer = null;
        try {
            SignInManager.logError("Check whether or not NTS server has been changed because of presence disconnected");
            final JSONObject obj = SignInManager.connectionStore.getConnection();
            
            // Without a stored connection, there is nothing to compare.
            if(obj == null) return;
            oldPsServer = obj.getString("presenceServer");
            oldSTUNServer = obj.getString("STUNServer");
            
            SignInManager.checkNtsServerInfo(SignInManager.currentGroupId, SignInManager.getCurrentUserId(), obj);

            final JSONObject newServerInfoJson = SignInManager.connectionStore.getConnection();
            final String newPsServer = newServerInfoJson.getString("presenceServer");
            final String newSTUNServer = newServerInfoJson.getString("STUNServer");
            
            // Case is ignored, so "Host.A" and "host.a" count as the same server.
            if ((newPsServer != null && !oldPsServer.equalsIgnoreCase(newPsServer)) || (newSTUNServer != null && !oldSTUNServer.equalsIgnoreCase(newSTUNServer))) {
                try {
                    SignInManager.releaseAllGroups();
                    SignInManager.setRegistered(false);
                    SignInManager.autoSignInAll();
                    // If autoSignInAll throws, this line is skipped and the registered flag stays
                    // false.
                    SignInManager.setRegistered(true);
                }
                catch (Exception e) {
                    SignInManager.logErrorException(e.getMessage(), e);
                }
            }
        }
        catch (JSONException ex) {}
    }
}
