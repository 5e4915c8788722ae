/*
 * Watches one folder through native ReadDirectoryChangesW calls in the JniSys library and forwards
 * each change to an IFolderChangeListener. start() opens a directory handle and launches a watch
 * thread running run(). That thread blocks in the native read and pushes the returned name/action
 * pairs onto eventNotifyQueue. A second daemon thread takes pairs from that queue and calls
 * onReadChanges, which maps native action codes to FolderWatcher.Action and builds ChangedFile
 * objects. Rename events arrive as two pairs and are merged through oldFileName. Splitting reading
 * from dispatch lets the watch thread return to the native read without waiting on listener code.
 */
package sconnect.system;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FolderWatcherForWin extends FolderWatcher implements Runnable {
    // ReadDirectoryChangesW 의 action flag
    public static final int FILE_ACTION_ADDED = 0x00000001;
    public static final int FILE_ACTION_REMOVED = 0x00000002;
    public static final int FILE_ACTION_MODIFIED = 0x00000003;
    public static final int FILE_ACTION_RENAMED_OLD_NAME = 0x00000004;
    public static final int FILE_ACTION_RENAMED_NEW_NAME = 0x00000005;

    // ReadDirectoryChangesW 의 change flag
    public static final int FILE_NOTIFY_CHANGE_FILE_NAME	= 0x00000001;
    public static final int FILE_NOTIFY_CHANGE_DIR_NAME	= 0x00000002;
    public static final int FILE_NOTIFY_CHANGE_ATTRIBUTES	= 0x00000004;
    public static final int FILE_NOTIFY_CHANGE_SIZE		= 0x00000008;
    public static final int FILE_NOTIFY_CHANGE_LAST_WRITE	= 0x00000010;
    public static final int FILE_NOTIFY_CHANGE_LAST_ACCESS= 0x00000020;
    public static final int FILE_NOTIFY_CHANGE_CREATION	= 0x00000040;
    public static final int FILE_NOTIFY_CHANGE_SECURITY	= 0x00000100;

    private boolean watchSubfolder = true;
    /**
     * Combined value 0x3: by default only file-name and directory-name changes are requested from
     * the native read.
     */
    private int filter = FILE_NOTIFY_CHANGE_FILE_NAME | FILE_NOTIFY_CHANGE_DIR_NAME;
    private static int ReadDirectoryChangesFilter = FILE_NOTIFY_CHANGE_FILE_NAME | FILE_NOTIFY_CHANGE_DIR_NAME;
    /**
     * Native handle for the watched folder. -1 means no handle is open; it is also what CreateFile
     * returns on failure and what run() restores after a successful CloseHandle.
     */
    private int hDirectory = -1;
    private Thread watchThread = null;
    /**
     * Full path saved from a RENAMED_OLD_NAME event until the matching RENAMED_NEW_NAME event
     * consumes it; read and written only inside onReadChanges.
     */
    private String oldFileName = null;
    private static Logger logger = LoggerFactory.getLogger(FolderWatcherForWin.class);

    static {
        // The native methods below are resolved from JniSys when the class is first initialized.
        System.loadLibrary("JniSys");
    }


    private native ArrayList<Pair> ReadDirectoryChangesW(int hDirectory, boolean watchSUbfolder, int filter);
    private native int CreateFile(String folderPath);
    private native boolean CloseHandle(int hDir);

    /**
     * Set by run() and cleared by stop(); both watch-loop checks and the early return in start()
     * depend on it.
     */
    private boolean isWatching = false;

    private final Object lockObj = new Object();
    private String folderPath = "";
    /**
     * Hand-off between the watch thread as producer and the dispatch thread as consumer; it is
     * unbounded, so addAll never blocks the watch thread.
     */
    private LinkedBlockingQueue<Pair> eventNotifyQueue = new LinkedBlockingQueue<Pair>();
    private IFolderChangeListener listener = null;

    private Thread eventNotifyThread = null;

    /**
     * The dispatch thread starts here before any watch exists and simply blocks on the empty queue
     * until start() feeds it.
     */
    FolderWatcherForWin(IFolderChangeListener listener) {
        this.listener = listener;
        startEventNotifyThread();
    }

    /**
     * Stops the watch and the dispatch thread on finalization; exceptions are swallowed so the
     * superclass finalizer still runs.
     */
    public void finalize() {
        try {
            this.stop();
            this.stopEventNotifyThread();
        }
        catch(Exception e) {
        }

        try {
            super.finalize();
        } catch (Throwable e) { }
    }


    /**
     * Creates the dispatch thread only when none exists, so both the constructor and start() can
     * call it; after stop() nulls the field, the next start() builds a fresh thread.
     */
    private void startEventNotifyThread() {
        if(this.eventNotifyThread == null) {
            this.eventNotifyThread = new Thread(new Runnable(){

                public void run() {
                    // Each pass takes one pair and blocks while the queue is empty; interrupting
                    // the thread makes take() throw InterruptedException, which ends the loop.
                    while ( !Thread.currentThread().isInterrupted() ) {
                        try {
                            Pair obj = eventNotifyQueue.take();
                            // Any other exception, including one thrown by the listener, is
                            // ignored so a single failing callback does not stop dispatch.
                            onReadChanges(obj.getFirst(), obj.getSecond());
                        } catch (InterruptedException e) {
                            return;
                        } catch (Exception e) {
                        }
                    }
                }

            });
            // Daemon, so an idle dispatch thread does not keep the JVM alive.
            this.eventNotifyThread.setDaemon(true);
            this.eventNotifyThread.setName("FolderWatcher EventNotifyThread");
            this.eventNotifyThread.start();
        }
    }


    private void stopEventNotifyThread() {
        if(this.eventNotifyThread != null) {
            this.eventNotifyThread.interrupt();
            this.eventNotifyThread = null;
        }
    }



    /**
     * Runs on the watch thread. Each native call blocks until changes arrive, and then the whole
     * batch is queued for dispatch.
     */
    public void run() {
        isWatching = true;
        while( !Thread.currentThread().isInterrupted() && isWatching == true ){

            ArrayList<Pair> result = ReadDirectoryChangesW(hDirectory, watchSubfolder, filter);
            // Rechecked after the blocking call, so a stop() issued during the wait discards the
            // late batch instead of queueing it.
            if ( Thread.currentThread().isInterrupted() || isWatching == false ) break;

            // An empty result is treated as the system not supporting the native call, and stop()
            // is invoked; that clears isWatching, which ends the loop.
            if( result.size() > 0 ) {
                eventNotifyQueue.addAll(result);
            }
            else {
                logger.info("ReadDirectoryChangesW 를 지원하지 않는 System 이므로 Watcher 를 종료합니다.");
                this.stop();
            }
        }
        // The handle is closed on the watch thread after the loop and reset to -1 only when
        // CloseHandle reports success.
        if(hDirectory != -1) {
            if(true == CloseHandle(hDirectory)) {
                hDirectory = -1;
            }
        }
    }


    /**
     * Returns true without doing anything when already watching, and false when CreateFile yields
     * -1; otherwise it makes sure the dispatch thread exists and starts the watch thread.
     */
    public boolean start(String folderPath) {
        synchronized(lockObj) {
            if( this.isWatching == true ) return true;

            // The stored path always ends with a separator because onReadChanges appends relative
            // file names to it.
            this.folderPath = FolderWatcher.appendSlash(folderPath);
            this.hDirectory = CreateFile(this.folderPath);
            if ( hDirectory == -1 ) return false;
            startEventNotifyThread();

            this.watchThread = new Thread(this);
            this.watchThread.setDaemon(true);
            this.watchThread.setName("FolderWatcher");
            this.watchThread.start();
            return true;
        }
    }


    /**
     * The dispatch thread is stopped on every call, even when not watching. After that the method
     * clears isWatching, interrupts the watch thread and drops any undelivered events.
     */
    public boolean stop() {
        synchronized(lockObj) {
            stopEventNotifyThread();
            if( !isWatching ) return true;

            isWatching = false;
            this.watchThread.interrupt();
            eventNotifyQueue.clear();
            return true;
        }
    }


    /**
     * True while any pair still waits in the queue; a pair the dispatch thread has already taken
     * no longer counts.
     */
    public boolean hasEventNotifyQueue() {
        if(eventNotifyQueue.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the dispatch thread and maps the native code to an Action, with an unknown code
     * keeping the FILE_ACTION_ADDED default. With no listener every pair is dropped, including
     * rename old names.
     */
    private void onReadChanges(String fileName, int action) {
        if(listener != null) {
            Action a = Action.FILE_ACTION_ADDED;

            switch(action){
                case FILE_ACTION_ADDED:
                    a = FolderWatcher.Action.FILE_ACTION_ADDED;
                    break;
                case FILE_ACTION_REMOVED:
                    a = FolderWatcher.Action.FILE_ACTION_REMOVED;
                    break;
                case FILE_ACTION_MODIFIED:
                    a = FolderWatcher.Action.FILE_ACTION_MODIFIED;
                    break;
                case FILE_ACTION_RENAMED_OLD_NAME:
                    // 이전 이름은 다음 RENAMED_NEW_NAME 이벤트에서 사용하기 위해 보관
                    this.oldFileName = folderPath + fileName;
                    // Returns without notifying, so one rename produces a single listener call.
                    return;
                case FILE_ACTION_RENAMED_NEW_NAME:
                    a = FolderWatcher.Action.FILE_ACTION_RENAMED_MODIFIED;
                    break;
            }

            // Non-rename changes get an empty old path; for renames the stored path is handed over
            // and reset. For example, old a.txt then new b.txt in C:\w\ yields path C:\w\b.txt
            // with old path C:\w\a.txt.
            String oldName = "";
            if(a == Action.FILE_ACTION_RENAMED_MODIFIED) {
                oldName = this.oldFileName;
                this.oldFileName = "";
            }
            ChangedFile file = new ChangedFile(folderPath + fileName, oldName, a);
            listener.folderChanged(this, file);
        }
    }
}
