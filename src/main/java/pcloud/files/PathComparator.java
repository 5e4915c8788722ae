/*
 * Orders files by their abstract pathnames using File.compareTo, whose case handling follows the
 * platform.
 */
package pcloud.files;

import java.io.File;
import java.util.Comparator;

public final class PathComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        return ((File)obj1).compareTo((File)obj2);
    }
}
