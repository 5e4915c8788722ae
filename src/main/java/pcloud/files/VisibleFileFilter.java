/*
 * Accepts entries that are neither directories nor hidden, so listings through it yield visible
 * files only.
 */
package pcloud.files;

import java.io.File;
import java.io.FileFilter;

final class VisibleFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        boolean isFile = true;
        if (file.isDirectory()) {
            isFile = false;
        } else if (file.isHidden()) {
            isFile = false;
        }
        return isFile;
    }
}
