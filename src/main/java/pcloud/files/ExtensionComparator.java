/*
 * Orders files by the text after the last dot in their names, compared case-sensitively.
 */
package pcloud.files;

import java.io.File;
import java.util.Comparator;

public final class ExtensionComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        // With no dot, lastIndexOf gives -1 and the whole name is kept, so "README" is compared
        // with "gz" from "a.tar.gz".
        String extFile1 = ((File)obj1).getName().substring(((File)obj1).getName().lastIndexOf(".") + 1);
        String extFile2 = ((File)obj2).getName().substring(((File)obj2).getName().lastIndexOf(".") + 1);
        return extFile1.compareTo(extFile2);
    }
}
