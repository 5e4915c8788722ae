/*
 * Bridge to native folder-monitoring functions in JniSys. changedCallback wraps a folder and a
 * type into MacFSChangedEventArgs and passes them to the shared static FSChanged event's
 * raiseEvent, with MacFSMonitor.class as sender.
 */
package sconnect.system;

import java.util.ArrayList;

class MacFSMonitor {
    static Event<MacFSChangedEventArgs> FSChanged = new Event<MacFSChangedEventArgs>();

    static {
        System.loadLibrary("JniSys");
    }

    static native int start(String folder, boolean watchSubfolder);
    static native boolean stop(int fd);
    static native void readChanges(String folder, ArrayList<String> snapshot, int type, ArrayList<String> added, ArrayList<String> removed);
    static native void getDirectorySnapshot(String folder, ArrayList<String> result);

    public static void changedCallback(String folder, int type){
        FSChanged.raiseEvent(MacFSMonitor.class, MacFSChangedEventArgs.makeMacFSChangeEventArgs(folder, type));
    }
}
