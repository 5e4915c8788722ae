/*
 * Event payload holding a changed folder and an integer change type; it is built only through the
 * static factory because the constructor is private.
 */
package sconnect.system;

class MacFSChangedEventArgs extends EventArgs {
    private String targetFolder = "";
    private int type = 0;

    private MacFSChangedEventArgs(String folder, int type){
        this.targetFolder = folder;
        this.type = type;
    }

    public static MacFSChangedEventArgs makeMacFSChangeEventArgs(String folder, int type){
        return new MacFSChangedEventArgs(folder, type);
    }

    public String getFolder(){
        return this.targetFolder;
    }

    public int getType() {
        return this.type;
    }
}
