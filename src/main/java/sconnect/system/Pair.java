/*
 * String-and-int pair that FolderWatcherForWin reads as a file name and a native action code.
 */
package sconnect.system;

public class Pair {
    private String first;
    private int second;

    private Pair(String first, int second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }
}
