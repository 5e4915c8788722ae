/*
 * Runs one multi-file download on its own thread and mirrors its progress into a shared JSON
 * session object fetched from NtsSessions by transferId and accountId, queuing a save after each
 * change. The constructor builds the file list either from a fresh request or from a saved
 * session, and it fixes the byte totals and the index of the first file to fetch. run then takes
 * the files in order from that index: each goes to a temp file through a new FileDownloader, and
 * on success LocalFileManager moves it into the target folder. abort may be called from another
 * thread. It clears the running flag, marks the session cancelled and stops the active downloader.
 */
package pcloud.download3;

import java.io.File;
import java.util.HashMap;

import link.util.system.SystemPaths;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.files.LocalFileManager;
import pcloud.session.NtsSessions;
import pcloud.signin.SignInManager;

public class DownloadThread  extends Thread
{
    private static Logger logger = LoggerFactory.getLogger(DownloadThread.class);
   
    /**
     * sourceId, port and accountId are passed on to each FileDownloader to build the request URL,
     * and accountId also keys every session lookup.
     */
    private String accountId = null;
    private String sourceId = null;
    private String port = null;
    
    /**
     * Picks the default save folder when no target folder is given; on resume it is read back from
     * the saved session.
     */
    private String currentTab = null;
    
    /**
     * Each entry is read for its "fileName", "uri" and "size" keys.
     */
    private JSONArray items = null;
    
    private String transferId = null;
    private String targetFolder = null;
    
    /**
     * Sum of the "size" values used for overall progress; totalFiles comes from the "count" field,
     * not from the array length.
     */
    private long totalBytes = 0; 
    private long totalFiles = 0;
    
    private FileDownloader downloader = null;
    /**
     * Cleared by abort from another thread; run checks it only before starting each file, so a
     * file already in progress is stopped through the downloader instead.
     */
    private boolean running = true;   //flag to stop the download
    /**
     * Index of the first file run fetches; it is zero for a fresh download and the saved
     * "indexOfFile" on resume.
     */
    private int fileIndex = 0;
    private long sentBytes = 0;
    
       
    /**
     * Shared by all instances and keyed by download id; run drops the entry under its own
     * transferId when it ends.
     */
    private static HashMap sessions = new HashMap();

    
    public static void register(String downloadId, DownloadThread ntsDownloadThread)
    {
        sessions.put(downloadId, ntsDownloadThread);
    }
    
    /**
     * Returns null when no thread is registered under the id.
     */
    public static DownloadThread remove(String downloadId)
    {
        return (DownloadThread)sessions.remove(downloadId);
    }
    
    
    /**
     * On resume, the items and currentTab arguments are ignored and everything comes from the two
     * saved sessions instead.
     */
    public DownloadThread(JSONObject items, String transferId,  
            boolean isResume, String currentTab, String sourceId, String port, String accountId, String targetFolder)
    {
        NtsSessions ntsSessions = new NtsSessions();

        this.accountId = accountId;
        this.transferId = transferId;
        this.sourceId = sourceId;
        this.port = port;
        
        // The resume path needs both the progress session and the file-list session; if either is
        // missing it only logs, and the fields stay unset.
        if (isResume)
        {
            JSONObject downSession = NtsSessions.getDownloadSession(transferId, this.accountId);
            JSONObject fileSession = NtsSessions.getDownloadFileSession(transferId, this.accountId);
            if (downSession != null && fileSession != null)
            {
                this.currentTab = downSession.getString("currentTab");
                
                this.items = fileSession.getJSONArray("files");
                
                this.totalFiles = downSession.getInt("count");
            
                // The file at this index is fetched again from byte zero, because run gives it a
                // new temp file and resets "currentBytesSent".
                this.fileIndex = downSession.getInt("indexOfFile");
                    
                if (targetFolder != null && !targetFolder.isEmpty())
                {
                    this.targetFolder = targetFolder;
                }
                else
                {
                    // fall back to the default save folder of the tab
                    this.targetFolder = SignInManager.getSaveFolder(this.currentTab, this.accountId);
                }
                
                // On resume, totalBytes is taken from the session instead of being summed again.
                this.totalBytes = downSession.getLong("totalBytes");
                
                // bytes of the files already downloaded before the resume
                for (int i = 0; i < fileIndex; i++)
                {
                    JSONObject itemInfo = this.items.getJSONObject(i);
                    this.sentBytes += itemInfo.getLong("size");
                }
                // Example: with fileIndex 2 and earlier sizes 100 and 250, totalBytesSent becomes
                // 350, and FileDownloader adds each chunk on top of this.
                downSession.put("totalBytesSent", sentBytes);
                
                NtsSessions.enqueueDownloadSave(this.transferId, this.accountId);
            }
            else
            {
                DownloadThread.logger.error(new StringBuilder().append("NtsDownloadThread - can't find a session for the ").append(transferId).toString());
            }
        }
        else
        {
            // Fresh path: the list comes from the "items" array of the request object.
            this.currentTab = currentTab;
            
            this.items = items.getJSONArray("items");
            
            this.totalFiles = items.getInt("count");
            
            if (targetFolder != null && !targetFolder.isEmpty())
            {
                this.targetFolder = targetFolder;
            }
            else
            {
                // fall back to the default save folder of the tab
                this.targetFolder = SignInManager.getSaveFolder(this.currentTab, this.accountId);
            }
            
            // Example: three items of sizes 100, 250 and 50 give totalBytes 450.
            for (int i = 0; i < this.items.length(); i++)
            {
                JSONObject itemInfo = this.items.getJSONObject(i);
                this.totalBytes += itemInfo.getLong("size");
            }
            
            // Only the totals are written here; the status moves to SENDING when run starts.
            JSONObject ntsSession = NtsSessions.getDownloadSession(transferId, this.accountId);
            if (ntsSession != null)
            {
                ntsSession.put("totalBytes", this.totalBytes);
                ntsSession.put("noOfTotalFiles", this.totalFiles);
                NtsSessions.enqueueDownloadSave(this.transferId, this.accountId);
            }
        }
    }
    
    @Override
    public void run()
    {
        try
        {
            // Without a session nothing is downloaded and only an error is logged.
            JSONObject ntsSession = NtsSessions.getDownloadSession(transferId, this.accountId);
            
            if (ntsSession != null)
            {
                ntsSession.put("totalBytes", this.totalBytes);
                ntsSession.put("noOfTotalFiles", this.totalFiles);
                ntsSession.put("status", "SENDING");
                NtsSessions.enqueueDownloadSave(this.transferId, this.accountId);
                
                // Starts at fileIndex so a resumed transfer skips files that were already
                // completed.
                for (int i = this.fileIndex; i < this.items.length(); i++)
                {
                    JSONObject itemInfo = this.items.getJSONObject(i);
                    // Recreated on each pass in case the temp folder was removed meanwhile.
                    java.io.File tempDir = new java.io.File(SystemPaths.tempPath);
                    if (!tempDir.exists())
                    {
                        tempDir.mkdirs();
                    }
                    // The current time in milliseconds is mixed into the hashed string, so two
                    // files that share a name still get separate temp names.
                    String plainTxt = String.format("%s:%s:%s", 
                                            "", itemInfo.get("fileName"), System.currentTimeMillis());
                    String tempName = sconnect.io.File.MD5(plainTxt);
                    java.io.File tempDownFile = new java.io.File(tempDir, tempName);
                    
                    if (ntsSession != null)
                    {
                        // The position is recorded before the running check, so a later resume
                        // restarts at this file.
                        ntsSession.put("indexOfFile", i);
                        ntsSession.put("currentBytes", itemInfo.getLong("size"));
                        ntsSession.put("currentBytesSent", 0);
                        ntsSession.put("tempFile", tempDownFile.getAbsolutePath());
                        ntsSession.put("currentFile", itemInfo.get("fileName"));
                        NtsSessions.enqueueDownloadSave(this.transferId, this.accountId);
                    }

                    if (!this.running) return;
                    // A new downloader per file, kept in a field so abort can stop the one in
                    // flight.
                    this.downloader = new FileDownloader(this.transferId, this.accountId);
                    if (this.downloader.download(itemInfo.getString("uri"), tempDownFile, this.sourceId, this.port, this.accountId)) 
                    {
                        // We need to move the file to the targetFolder
                        String sourcePath = tempDownFile.getAbsolutePath();
                        String targetFolder = this.targetFolder;
                        String fileName = itemInfo.get("fileName").toString();
                        
                        // The move is only started here; the thread goes straight on to the next
                        // file.
                        LocalFileManager.getInstance().startMoveFile(sourcePath, targetFolder, fileName);

                      
                    } 
                    else 
                    {
                        if(ntsSession == null)
                        {
                            //NOP
                        }
                        else
                        {
                            // A status of STOPPED or DELETED was already set, either by abort or
                            // by FileDownloader on an HTTP error or timeout, so it is kept and its
                            // reason is not overwritten.
                            String stopReason = ntsSession.getString("status");
                            if (!stopReason.equals("STOPPED") && !stopReason.equals("DELETED"))
                            {
                                //network error
                                ntsSession.put("status", "STOPPED");
                                ntsSession.put("stopReason", "NETWORK");
                                ntsSession.put("stopReasonCode", "-70A3F5");
                                
                                NtsSessions.enqueueDownloadSave(this.transferId, this.accountId);
                            }
                        }
                        // One failed file ends the whole transfer; the remaining files are left
                        // for a resume.
                        return;
                    }
                }
                
                // Reached only when every file from fileIndex onward returned true.
                if (ntsSession != null)
                {
                    ntsSession.put("status", "COMPLETED");
                    NtsSessions.enqueueDownloadSave(this.transferId, this.accountId);
                }
                
            }
            else
            {
                DownloadThread.logger.error("Session is null");
            }
        }
        catch (Exception e)
        {
            // Any unexpected error marks the session STOPPED with reason ETC, unless a stop or
            // cancel was already recorded; a failure while doing that is ignored.
            logger.error(e.getMessage(), e);
            try
            {
                JSONObject ntsSession = NtsSessions.getDownloadSession(transferId, this.accountId);
                if(ntsSession == null)
                {
                    //NOP
                }
                else
                {
                    String stopReason = ntsSession.getString("status");
                    if (!stopReason.equals("STOPPED") && !stopReason.equals("DELETED"))
                    {
                        //etc
                        ntsSession.put("status", "STOPPED");
                        ntsSession.put("stopReason", "ETC");
                        ntsSession.put("stopReasonCode", "-70A3F3");

                        NtsSessions.enqueueDownloadSave(this.transferId, this.accountId);
                    }
                }
            }
            catch(Exception ee)
            {
                //NOP
            }
        }
        finally
        {
            //Remove Session Here!!!
            remove(this.transferId);
        }
    }
    
    /**
     * The running flag is cleared first so run starts no further file.
     */
    public final void abort()
    {
        this.running = false;
        try
        {
            JSONObject ntsSession = NtsSessions.getDownloadSession(transferId, this.accountId);
            if (ntsSession != null)
            {
                // The session is marked before the downloader is stopped. That way run sees
                // DELETED and keeps it, and FileDownloader finds stopReason CANCEL and deletes the
                // partial temp file.
                ntsSession.put("status", "DELETED");
                ntsSession.put("stopReason", "CANCEL");
                ntsSession.put("stopReasonCode", "-70A3F3");

                NtsSessions.enqueueDownloadSave(this.transferId, this.accountId);
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
        // Null if run has not yet reached its first file.
        if (this.downloader != null)
        {
            this.downloader.stop();
        }
        logger.info("abortDownload(end)");
    }
}
