/*
 * Accepts only file names that begin with one fixed, case-sensitive installer prefix; the Java
 * temp sweep uses it to pick files.
 */
package pcloud.server;

import java.io.File;

final class InstallerFileFilter implements java.io.FilenameFilter {

    @Override
    public final boolean accept(File currentDirectory, String fileName) {
        if (fileName.startsWith("SamsungAPInstaller")) {
            return true;
        }
        else {
            return false;
        }
    }
}
