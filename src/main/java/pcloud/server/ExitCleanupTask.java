/*
 * Runs session cleanup, connection-file migration and autoSignInAll in that order, then sets the
 * registered flag once all three return.
 */
package pcloud.server;

import pcloud.session.SessionCleaner2;
import pcloud.signin.SignInManager;

final class ExitCleanupTask implements Runnable {

    public final void run() {
        new SessionCleaner2().cleanSessions();
        SignInManager.migrateConnectionFiles();
        SignInManager.autoSignInAll();
        SignInManager.setRegistered(true);
    }

}
