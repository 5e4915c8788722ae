/*
 * Rescans the SharePlay library of the given account, using the folder paths from SignInManager,
 * and logs the library name and the paths first. Any exception is logged through SignInManager and
 * not rethrown.
 */
package pcloud.signin;

import java.util.ArrayList;

import pcloud.sync2.SharePlayLibraryManager;

final class AutoSignInLibraryUpdater implements Runnable
{
    private String libraryName;
    private String accountId;
    
    AutoSignInLibraryUpdater(String libraryName,
                              String accountId) {
      this.libraryName = libraryName;
      this.accountId = accountId;
    }
    
    @Override
    public final void run()
    {
        try
        {
            SignInManager.logError("Auto Sign-in: Update library - "+libraryName);
            
            // If no manager is returned, nothing is rescanned.
            SharePlayLibraryManager manager = SharePlayLibraryManager.getInstance(accountId);
            
            if(manager != null)
            {
              ArrayList paths = SignInManager.getFolderPaths(accountId);
              SignInManager.logError("########default folders : "+paths.toString()+"#########");
              manager.rescanLibrary(paths);
            }
        }
        catch (Exception e)
        {
            // The exception is only logged, so run always returns normally.
            SignInManager.logErrorException(e.getMessage(), e);
        }
    }
}
