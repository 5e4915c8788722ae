/*
 * Rescans the library of the current group with that group's folder paths, logging any failure.
 */
package pcloud.signin;

import pcloud.sync2.SharePlayLibraryManager;

final class SignInLibraryUpdater implements Runnable
{
    @Override
    public final void run()
    {
        try
        {
            SignInManager.logInfo("Sign-in: Update library");
            
            // currentGroupId is read when run executes, so the group current at that moment is
            // rescanned.
            SharePlayLibraryManager manager = SharePlayLibraryManager.getInstance(SignInManager.currentGroupId);
            if(manager != null)
            {
              manager.rescanLibrary(SignInManager.getFolderPaths(SignInManager.currentGroupId));
            }
        }
        catch (Exception e)
        {
            SignInManager.logErrorException(e.getMessage(), e);
        }
    }
}
