/*
 * Orders File objects by creation date, oldest first, after dividing the raw dates by 1000.
 */
package pcloud.files;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreationDateAscComparator implements Comparator {

    private static Logger logger = LoggerFactory.getLogger(CreationDateAscComparator.class);

    private static int compareCreationDates(File firstFile, File secondFile) {
        try {
            long file1Date=0;
            long file2Date=0;
            // The branch is picked from the first argument alone and the second is cast to match,
            // so both arguments are expected to be of the same kind. CachedFile dates come from
            // its cache; other files are looked up by canonical path on every comparison.
            if(firstFile instanceof CachedFile) {
                file1Date = ((CachedFile)firstFile).creationDate();
                file2Date = ((CachedFile)secondFile).creationDate();
            } else {
                file1Date = sconnect.io.File.getCreationDate(firstFile.getCanonicalPath()) / 1000;
                file2Date = sconnect.io.File.getCreationDate(secondFile.getCanonicalPath())/1000;
            }
            if(file1Date > file2Date){
                return 1;
            } else if(file1Date < file2Date){
                return -1;
            } else {
                return 0;
            }
        }catch(IOException ex){
            // A failed canonical path lookup is logged and the pair is treated as equal.
            logger.error(ex.getMessage(),ex);
            return 0;
        }
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareCreationDates((File)obj1, (File)obj2);
    }
}
