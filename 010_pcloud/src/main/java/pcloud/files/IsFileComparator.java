package pcloud.files;

import java.io.File;
import java.util.Comparator;

public final class IsFileComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        if(((File)obj1).isFile()) {
            return 1;
        } else {
            return 0;
        }
    }
}
