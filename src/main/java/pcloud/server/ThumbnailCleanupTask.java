/*
 * Deletes thumbnail files whose media no longer exists in any peer database. Each subfolder of
 * dataPath/thumbnail is a group; each file in it is turned into a media name and checked with
 * MediaDao.hasMedia across all peer ids, and it is deleted only when no database reports it. Any
 * other exception ends the run and is logged.
 */
package pcloud.server;

import java.io.File;
import java.util.List;

import link.util.system.SystemConfig;
import pcloud.dao.MediaDao;

final class ThumbnailCleanupTask implements Runnable {

    public final void run() {
        try {
            List<String> dbIdList = MediaDao.listPeerIds();
            int removeCount = 0;

            // With no peer ids nothing can be checked, so nothing is deleted.
            if (dbIdList == null || dbIdList.size() <= 0) {
                Program.logger.warn("+ thumbnailCleanerTd - CurrentGroupIds is null, then skip.");
                return;
            }

            File thumbnailDir = new File(SystemConfig.dataPath + File.separator + "thumbnail");
            // A missing folder is created and the run ends, since there is nothing in it to check.
            if (!thumbnailDir.isDirectory()) {
                Program.logger.error("There is not Thumbnail path.");
                thumbnailDir.mkdirs();
                return;
            }

            for (File groupDir : thumbnailDir.listFiles()) {
                for(File thumb : groupDir.listFiles()) {
                    boolean exist = false;
                    String groupName = groupDir.getName();
                    String thumbnailName = "";
                    // Groups that pass this name test drop only the last extension (a.b.jpg gives
                    // a.b); all others cut at the first dot (a.b.jpg gives a).
                    if(groupName.contains("skydrive")){
                        String[] tempName = thumb.getName().split("\\.");
                        for(int t=0; t < tempName.length - 1; t++){
                            thumbnailName+= tempName[t] + ".";
                        }
                        thumbnailName = thumbnailName.substring(0, thumbnailName.length() - 1);
                    } else {
                        thumbnailName = thumb.getName().split("\\.")[0];
                    }
                    
                    
                    for (String dbId : dbIdList) {
                        try {
                            if (MediaDao.getInstance(dbId).hasMedia(groupName, thumbnailName)) {
                                exist = true;
                                break;
                            }
                        }
                        catch (Exception e) {
                            // A failing database counts as a match, so a lookup error keeps the
                            // thumbnail.
                            Program.logger.error("Fail to get DB File" + e.getMessage());
                            exist = true;
                            continue;
                        }
                    }

                    if (!exist) {
                        boolean remove = thumb.delete();
                        // Counted even when delete returns false; the log line shows the actual
                        // result.
                        removeCount++;
                        Program.logger.warn("+ Deletes thumbnail[" + thumb.getAbsolutePath() + "]:" + remove);
                    }
                }
            }
            Program.logger.warn("+ deleteThumbnailNotExistData count:" + removeCount);
        }
        catch (Exception ex) {
            Program.logger.error(ex.getMessage());
        }

    }

}
