/*
 * Gathers local file-system helpers behind a lazily created singleton: recursive folder deletion,
 * lookup in a file list, drive enumeration and background moves. listDrives picks the filesystem
 * roots to offer, applying write, size and drive-type checks only on Windows, and getDriveList
 * turns each root into a map with a display name and a Base64 path. startMoveFile hands work to
 * FileMoveTask on its own thread, and the package-visible logger is shared with that task.
 */
package pcloud.files;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sconnect.system.Machine;
import sconnect.system.OS;
import sconnect.system.OS.OSType;

public class LocalFileManager {
    private static LocalFileManager instance = null;
    static Logger logger = LoggerFactory.getLogger(LocalFileManager.class);

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized LocalFileManager getInstance() {
        if (instance == null) {
            instance = new LocalFileManager();
        }
        return instance;
    }

    /**
     * Deletes children depth-first before the folder itself, as a directory must be empty to be
     * removed. Individual delete results are not checked, so true only means the path existed at
     * the start.
     */
    public final boolean deleteFolder(File fileInfo) {
        logger.debug("folderDelete Call");
        if(fileInfo.exists()) {
            File files[] = fileInfo.listFiles();
            if(files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        files[i].delete();
                    } else if (files[i].isDirectory()) {
                        deleteFolder(files[i]);
                        files[i].delete();
                    }
                }
            }
            fileInfo.delete();
            return true;
        }
        return false;
    }

    /**
     * Returns the position of the first entry whose path string equals remote exactly, or -1; the
     * list elements must be File objects.
     */
    public static int indexOfFile(List files, String remote) {
        logger.debug("getFileIndex Call");
        for(int ki = 0; ki < files.size(); ki++) {
            if (remote.equals(((File)files.get(ki)).toString())) {
                return ki;
            }
        }
        return -1;
    }

    private static ArrayList listDrives(boolean isvss, boolean iswriteablecheckuser) {
        ArrayList localdrivelist = new ArrayList();
        try {
            File localdrives[] = File.listRoots();
            if(localdrives != null) {
                for (int is = 0; is < localdrives.length; is++) {
                    if (OS.getType() != OSType.Windows) {
                        localdrivelist.add(localdrives[is]);
                        continue;
                    }
                    boolean isWriteable = localdrives[is].canWrite();
                    // Unwritable roots are skipped unless iswriteablecheckuser is set; roots
                    // reporting zero total space are always skipped on Windows.
                    if ((!isWriteable && !iswriteablecheckuser) || (localdrives[is].getTotalSpace() == 0)) {
                        continue;
                    }
                    int drivetype = Machine.getDriveTypeW(localdrives[is].getCanonicalPath());
                    // type 5 (CD-ROM) is never listed, type 4 (network) only with isvss
                    if (drivetype != 5 && (drivetype != 4 || isvss)) {
                        localdrivelist.add(localdrives[is]);
                    }
                }
            }
            return localdrivelist;
        } catch (Exception ex) {
            // Any exception discards the drives already collected and returns an empty list.
            logger.error(ex.getMessage(), ex);
            return new ArrayList();
        }
    }

    public static List getDriveList(boolean isvss, boolean iswriteablecheckuser) {
        List filelist = new ArrayList();
        ArrayList localdrives = listDrives(isvss, iswriteablecheckuser);
        if (localdrives == null) return filelist;
        for (Object ins : localdrives) {
            Map mapvalue = new HashMap();
            try {
                String shown = "";
                if (OS.getType() == OSType.Windows) {
                    String volumeLabel = Machine.getDriveLabel(ins.toString());
                    // The text before the last separator gives the drive name, e.g. root "C:\"
                    // yields "C:" and, with label "Data", the name "Data (C:)".
                    String dest = ins.toString().substring(0, ins.toString().lastIndexOf(java.io.File.separator));
                    if (volumeLabel != null && !volumeLabel.isEmpty()) {
                        shown = volumeLabel + " (" + dest + ")";
                    } else {
                        shown = "Local Disk (" + dest + ")";
                    }
                } else {
                    try {
                        FileSystemView fsv = FileSystemView.getFileSystemView();
                        shown = fsv.getSystemDisplayName((File)ins);
                        if (shown == null || shown.isEmpty())
                            shown = ins.toString();
                    } catch (Exception ex) {
                        // If the system lookup throws, the name stays empty.
                        logger.error(ex.getMessage(), ex);
                    }
                }
                mapvalue.put("isFile", false);
                mapvalue.put("isDirectory", true);
                mapvalue.put("created", 0);
                mapvalue.put("modified", 0);
                mapvalue.put("name", shown);
                // The path is encoded as URL-safe Base64 of its UTF-8 bytes; the remaining fields
                // are fixed zeros or flags, since no file metadata is read for a drive.
                mapvalue.put("uri", Base64.encodeBase64URLSafeString(ins.toString().getBytes("UTF-8")));
                mapvalue.put("fileSize", 0);
                mapvalue.put("mtime", 0);
                filelist.add(mapvalue);
            } catch (Exception ex) {
                // A failure on one drive drops only that drive from the result.
                logger.error(ex.getMessage(), ex);
            }
        }
        return filelist;
    }

    public static boolean isNetworkDrive(String path) {
        // Off Windows, no path is reported as a network drive.
        if (OS.getType() == OSType.Windows) {
            int type = Machine.getDriveTypeW(path);
            // 4: network drive
            if (type == 4)
                return true;
            else
                return false;
        } else
            return false;
    }

    public final void startMoveFile(String sourcePath, String targetFolder, String targetName) {
        Thread t = new Thread(new FileMoveTask(this, targetFolder, targetName, sourcePath));
        t.setName("MoveDmsFile");
        // As a daemon thread it does not keep the JVM alive, so a move still running at exit may
        // be cut short; the call returns without waiting for the move.
        t.setDaemon(true);
        t.start();
    }
}
