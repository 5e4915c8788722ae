/*
 * Accepts only directories that are not hidden, so a folder walk through it skips hidden subtrees.
 */
package pcloud.files;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        if (file.isDirectory()) {
            if (file.isHidden()) {
                return false;
            }
            return true;
        }
        return false;
    }
}
