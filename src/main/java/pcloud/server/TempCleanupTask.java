/*
 * Runs the temp folder sweep once and logs any exception to Program.logger instead of throwing.
 */
package pcloud.server;

final class TempCleanupTask implements Runnable {

    public final void run() {
        try {
            TempFolderCleaner.cleanTempFolders();
        }
        catch (Exception ex) {
            Program.logger.error(ex.getMessage(), ex);
        }
    }

}
