/*
 * Puts non-files, such as directories, before regular files, as Boolean.compare orders false
 * first.
 */
package pcloud.files;

import java.io.File;
import java.util.Comparator;

public final class IsFileComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        return Boolean.compare(((File)obj1).isFile(), ((File)obj2).isFile());
    }
}
