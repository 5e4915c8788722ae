/*
 * Deletes stale files under the temp, log, user and session folders, in the fixed sequence run by
 * cleanTempFolders. Each area has its own rule: installer leftovers and agent logs go by
 * modification age, scratch folders under tempPath are wiped outright, broader folders are aged by
 * creation date through cleanFolder and cleanFile, and download session records go by modification
 * age. Ages are whole hours truncated by integer division, and a file goes only when its age is
 * strictly above the limit. Failed deletes are not reported.
 */
package pcloud.server;

import java.io.File;

import link.util.system.SystemConfig;
import link.util.system.SystemUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TempFolderCleaner {
    private static Logger log = LoggerFactory.getLogger(TempFolderCleaner.class);
    /**
     * Data root for the session folders, read once when the class loads.
     */
    private static String baseDir = SystemConfig.dataPath;

    public static void cleanTempFolders() {

        /*
         * Java temp folder
         */
        String javaTempFolder = SystemUtil.getJavaTempPath();
        String cleanLogFolder;
        log.info("cleanJavaTempFolder : " + javaTempFolder + " (start)");
        File fileJavaTempFolder = new File(javaTempFolder);

        if (fileJavaTempFolder.exists() && fileJavaTempFolder.isDirectory()) {
            File[] listFiles = fileJavaTempFolder.listFiles(new InstallerFileFilter());

            if (listFiles != null) {
                log.info("COUNT=" + listFiles.length);
                long nowTime = System.currentTimeMillis();

                for (File file : listFiles) {
                    // Truncated hours must exceed 1, so a file needs two full hours: 119 minutes
                    // gives 1 and the file is kept, 120 minutes gives 2 and it is deleted.
                    int hours = (int) ((nowTime - file.lastModified()) / (60 * 60 * 1000));
                    // 1hour
                    if (hours > 1) {
                        try {
                            file.delete();
                        }
                        catch (Exception ex) {
                            log.error(ex.getMessage());
                        }
                    }
                }
            }
            else {
                log.info("JavaTempFolder is null");
            }
        }
        log.info("cleanJavaTempFolder (end)");

        /*
         * Agent Log folder
         */
        cleanAgentLog();

        // Download Temp folder
        cleanLogFolder = SystemConfig.tempPath + File.separator + "Download";
        // The flags (true, true, 0) delete every file directly in these scratch folders and in
        // their immediate subfolders, then try to remove the subfolders and the folder itself; the
        // age argument is not used in this mode.
        cleanFolder(cleanLogFolder, true, true, 0);

        // Save Temp folder
        cleanLogFolder = SystemConfig.tempPath + File.separator + "save";
        cleanFolder(cleanLogFolder, true, true, 0);

        // Save Temp folder
        cleanLogFolder = SystemConfig.tempPath + File.separator + "tempSave";
        cleanFolder(cleanLogFolder, true, true, 0);

        // download Temp folder
        cleanLogFolder = SystemConfig.tempPath + File.separator + "download";
        cleanFolder(cleanLogFolder, true, true, 0);

        // tempImages Temp folder
        cleanLogFolder = SystemConfig.tempPath + File.separator + "tempImages";
        cleanFolder(cleanLogFolder, true, true, 0);

        // thumbnail folder
        cleanLogFolder = SystemConfig.tempPath + File.separator + "thumbnail";
        cleanFolder(cleanLogFolder, true, true, 0);

        // device folder
        cleanLogFolder = SystemConfig.tempPath + File.separator + "device";
        cleanFolder(cleanLogFolder, true, true, 0);

        // storage folder
        cleanLogFolder = SystemConfig.tempPath + File.separator + "storage";
        cleanFolder(cleanLogFolder, true, true, 0);

        cleanLogFolder = SystemConfig.tempPath + File.separator + "resume";
        cleanFolder(cleanLogFolder, true, true, 0);

        // reomve temp folder
        try {
            // A single delete, which succeeds only on a plain file or an empty folder.
            File toRemoveTemp = new File(SystemConfig.commonPath + File.separator + "temp");
            if (toRemoveTemp.exists())
                toRemoveTemp.delete();
        }
        catch (Exception e) {
        }

        // From here on, folders are kept and files go only when their creation age exceeds the
        // given hours. For commonPath, the second flag also tries to delete each immediate
        // subfolder, which succeeds only once that subfolder is empty.
        cleanLogFolder = SystemConfig.commonPath;
        cleanFolder(cleanLogFolder, false, true, SystemConfig.commonExpiredHours);

        cleanLogFolder = SystemConfig.userLogPath;
        cleanFolder(cleanLogFolder, false, false, SystemConfig.userLogExpiredHours);

        cleanLogFolder = SystemConfig.userPath;
        cleanFolder(cleanLogFolder, false, false, SystemConfig.tempExpiredHours);

        cleanLogFolder = SystemConfig.tempPath;
        cleanFolder(cleanLogFolder, false, false, SystemConfig.tempExpiredHours);

        /*
         * agent download session 정리
         */
        File sessionsDir;
        File fileSessionDir;

        log.info("cleanDownloadSession : " + baseDir + File.separator + "sessions" +
                File.separator + "transfer" + File.separator + "download" + " (start)");

        sessionsDir = new File(baseDir + File.separator + "sessions" + File.separator +
         "transfer" + File.separator + "download");
        // The download session folder and its file subfolder are each cleaned separately, because
        // cleanOldFiles looks at one level only.
        cleanOldFiles(sessionsDir);

        fileSessionDir = new File(baseDir + File.separator + "sessions" + File.separator + "transfer" +
            File.separator + "download" + File.separator + "file");
        cleanOldFiles(fileSessionDir);

        log.info("cleanDownloadSession (end)");

    }

    // log 폴더에서 agent 로그 파일 지우기
    private static void cleanAgentLog() {
        log.info("cleanAgentLog : " + SystemConfig.logPath + " (start)");
        File asfLogFolder = new File(SystemConfig.logPath);
        if (asfLogFolder.exists() && asfLogFolder.isDirectory()) {
            // Only names accepted by AgentLogFilter are considered; a null listing is just logged.
            File[] asfLogFiles = asfLogFolder.listFiles(new AgentLogFilter());

            if (asfLogFiles != null) {
                log.info("COUNT=" + asfLogFiles.length);
                long nowTime = System.currentTimeMillis();

                for (File file : asfLogFiles) {
                    int hours = (int) ((nowTime - file.lastModified()) / (60 * 60 * 1000));
                    // For example, with logExpiredHours at 72, a log last modified 72h50m ago
                    // counts as 72 and is kept.
                    if (hours > SystemConfig.logExpiredHours) {
                        try {
                            file.delete();
                        }
                        catch (Exception ex) {
                            log.error(ex.getMessage());
                        }
                    }
                }
            }
            else {
                log.info("LogFolder is null");
            }
        }

        log.info("cleanAgentLog (end)");
    }

    /**
     * Walks two levels only: top-level files and the files inside each immediate subfolder go to
     * cleanFile, and deeper folders are left alone. removeDirectory makes cleanFile ignore age;
     * either flag then tries to delete each subfolder, and removeDirectory also tries the folder
     * itself. Directory deletes fail quietly while anything is left inside.
     */
    private static void cleanFolder(String strLocalPath, boolean removeDirectory, boolean removeFileOnly,
            int fileExpiredHours) {
        log.info("cleanFolder : " + strLocalPath + " (start)");
        File dir = new File(strLocalPath);
        if (dir.exists() && dir.isDirectory()) {
            long nowTime = System.currentTimeMillis();
            for (File subject : dir.listFiles()) {
                if (subject.isDirectory()) {
                    File[] listFiles = subject.listFiles();
                    if (listFiles != null && listFiles.length > 0) {
                        log.info("COUNT=" + listFiles.length);
                        for (File file : listFiles) {
                            cleanFile(file, nowTime, removeDirectory, fileExpiredHours);
                        }
                    }
                    
                    if (removeDirectory || removeFileOnly) {
                        subject.delete();
                    }
                }
                else {
                    cleanFile(subject, nowTime, removeDirectory, fileExpiredHours);
                }
            }
            
            if (removeDirectory) {
                dir.delete();
            }
        }

        log.info("cleanFolder (end)");
    }
    
    /**
     * Skips directories. Age comes from the creation date, not lastModified; for example, with a
     * limit of 24, a file created 25 hours ago gives 25 > 24 and is deleted.
     */
    private static void cleanFile(File file, long now, boolean removeDirectory, int fileExpiredHours) {
        if(file.isFile()) {
            if (removeDirectory) {
                try {
                    file.delete();
                }
                catch (Exception ex) {
                    log.error(ex.getMessage());
                }
            }
            else {
                long createDate = sconnect.io.File.getCreationDate(file.getAbsolutePath());
                int hours = (int) ((now - createDate) / (60 * 60 * 1000));
                if (hours > fileExpiredHours) {
                    try {
                        file.delete();
                    }
                    catch (Exception ex) {
                        log.error(ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Deletes plain files in one folder whose modification age exceeds sessionExpiredHours;
     * subfolders, and a missing or empty folder, are skipped.
     */
    private static void cleanOldFiles(File strLocalPath) {
        File dir = strLocalPath;
        if (dir.exists() && dir.isDirectory()) {
            File[] listFiles = dir.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                log.info("COUNT=" + listFiles.length);
                long nowTime = System.currentTimeMillis();

                for (File file : listFiles) {
                    if (file.isFile()) {
                        int hours = (int) ((nowTime - file.lastModified()) / (60 * 60 * 1000));
                        if (hours > SystemConfig.sessionExpiredHours) {
                            try {
                                file.delete();
                            }
                            catch (Exception ex) {
                                log.error(ex.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }
}
