/*
 * Rescans the SharePlay library of the given account with its folder paths from SignInManager,
 * logging the library name first. Any exception is logged and not rethrown.
 */
package pcloud.signin;

import pcloud.sync2.SharePlayLibraryManager;

final class AutoSignInUpdater implements Runnable
{
    private String libraryName;
    private String accountId;
    
    AutoSignInUpdater(String libraryName,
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
            
            SharePlayLibraryManager manager = SharePlayLibraryManager.getInstance(accountId);
            // A null manager means no rescan is done.
            if(manager != null)
            {
              manager.rescanLibrary(SignInManager.getFolderPaths(accountId));
            }
        }
        catch (Exception e)
        {
            SignInManager.logErrorException(e.getMessage(), e);
        }
    }
}
