/*
 * Holds the single manager instance, created on first access.
 */
package pcloud.sync;

final class SyncManagerHolder {
    static final CloudStorageSyncManager INSTANCE = new CloudStorageSyncManager();
}
