/*
 * Orders files by length, smallest first; with CachedFile arguments the repeated length() calls
 * read a cached value after the first.
 */
package pcloud.files;

import java.io.File;
import java.util.Comparator;

public final class FileSizeAscComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        if (((File)obj1).length() > ((File)obj2).length()) {
            return 1;
        } else if (((File)obj1).length() < ((File)obj2).length()) {
            return -1;
        } else {
            return 0;
        }
    }
}
