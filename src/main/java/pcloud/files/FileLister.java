/*
 * Turns client requests into lists of local File objects. buildRequestList decodes a packet naming
 * a folder and some items, then returns either those items or the folder's visible files minus
 * them, optionally narrowed by a name search. listAllFiles expands a user's configured folders
 * into their non-hidden subfolders, then gathers every folder's visible files. The listing helpers
 * append into a list supplied by the caller and return it.
 */
package pcloud.files;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

import app.upnp.DeviceXmlParser;
import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.signin.SignInManager;

public class FileLister {
    private static Logger logger = LoggerFactory.getLogger(FileLister.class);
    private static FileFilter directoryFilter = new DirectoryFilter();
    private static FileFilter visibleFileFilter = new VisibleFileFilter();

    public static ArrayList buildRequestList(JSONObject joPacket) {
        try {
            logger.debug("requestList Call");
            logger.debug("Status:" + joPacket.getString("status"));
            ArrayList strlist = new ArrayList();
            JSONArray jsonArray = joPacket.getJSONArray("items");
            // The folder path arrives Base64-encoded as UTF-8 bytes; a separator is appended so
            // item names can be joined by plain concatenation.
            String lpath = new String(Base64.decodeBase64(joPacket.getString("path")), "UTF-8") + File.separator;
            String status = joPacket.getString("status");
            String search = null;
            if(joPacket.has("search"))
                search = joPacket.getString("search");
            for (int is = 0; is < jsonArray.length(); is++) {
                logger.debug((lpath + jsonArray.getString(is)).toString());
                // Empty item names are skipped, since they would resolve to the folder itself.
                if (jsonArray.getString(is).isEmpty()) continue;
                strlist.add(new CachedFile(lpath + jsonArray.getString(is)));
            }
            // Any other status, with case ignored, means the items are removed from the full
            // folder listing below.
            if ("INCLUDE".equalsIgnoreCase(status))
                return strlist;
            ArrayList<File> filelist = new ArrayList<File>();
            ArrayList<File> newfilelist = null;
            if(search != null && !search.isEmpty()) {
                newfilelist = getSortedFilesBySearch(lpath, "", false, filelist, search);
            } else {
                newfilelist = getSortedFiles(lpath, "", false, filelist);
            }
            if (newfilelist.isEmpty())
                return newfilelist;
            int index = 0;
            // drop the listed items from the folder contents
            for (int is = 0; is < strlist.size(); is++){
                // Matching is by exact path string, so an item removes only a listing entry whose
                // toString is identical, and only the first such entry.
                if ((index = LocalFileManager.getInstance().indexOfFile(newfilelist, ((File)strlist.get(is)).toString())) >= 0){
                    newfilelist.remove(index);
                }
            }
            return newfilelist;
        } catch(Exception ex) {
            // Any failure, such as a missing status, items or path key, yields an empty list with
            // only a fixed message logged.
            logger.error("requestList Exception");
        }
        return new ArrayList();
    }

    public static ArrayList listAllFiles(String userId) {
        logger.debug("getAllFile Call");
        ArrayList dlist = SignInManager.getFolderPaths(userId);
        ArrayList folderlist = new ArrayList();
        for(int ia = 0; ia < dlist.size(); ia++){
            folderlist.add(dlist.get(ia));
            // Each root is added before its subfolders, giving depth-first pre-order, e.g. root,
            // root/a, root/a/x, root/b when a is listed before b.
            folderlist = scanFolder((String)dlist.get(ia), folderlist);
        }
        ArrayList newfilelist = new ArrayList();
        for(int jb = 0; jb < folderlist.size(); jb++)
        {
            // One list is threaded through every call, so files are grouped by folder in folder
            // order, each group sorted separately.
            newfilelist = getSortedFiles((String)folderlist.get(jb), "", false, newfilelist);
        }
        return newfilelist;
    }

    /**
     * Mutates and returns the list it is given; the recursion adds every non-hidden directory
     * below path.
     */
    private static ArrayList scanFolder(String path, ArrayList folderlist) {
        logger.debug("folderScan Call");
        CachedFile cf = new CachedFile(path);
        File files[] = cf.listFiles(directoryFilter);
        if (files != null) {
            for(int is = 0; is < files.length; is++) {
                folderlist.add(files[is].toString());
                scanFolder(files[is].toString(), folderlist);
            }
        }
        return folderlist;
    }

    private static ArrayList getSortedFiles(String path, String sorttype, boolean ascount, ArrayList newfilelist) {
        logger.debug("getSortList Call");
        logger.debug("folderPath : " + path);
        try {
            CachedFile cf = new CachedFile(path);
            File files[] = cf.listFiles(visibleFileFilter);
            if (files != null) {
                Arrays.sort(files, DeviceXmlParser.sortComparator(sorttype));
                for (int is = 0; is < files.length; is++) {
                    newfilelist.add(files[is]);
                }
            }
        } catch (Exception ex) {
            logger.error("getSortList Exception");
            // On failure the list is returned holding whatever earlier calls had already put into
            // it.
            return newfilelist;
        }
        return newfilelist;
    }

    private static ArrayList getSortedFilesBySearch(String path, String sorttype, boolean ascount, ArrayList newfilelist, String search) {
        logger.debug("getSortList Call");
        logger.debug("folderPath : " + path);
        try {
            CachedFile cf = new CachedFile(path);
            File files[] = cf.listFiles(visibleFileFilter);
            if (files != null) {
                Arrays.sort(files, DeviceXmlParser.sortComparator(sorttype));
                for (int is = 0; is < files.length; is++) {
                    // A case-insensitive substring test on the name alone, e.g. search "rep" keeps
                    // "Report.pdf".
                    if(files[is].getName().toLowerCase().contains(search.toLowerCase())) {
                        newfilelist.add(files[is]);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("getSortList Exception");
            // Unlike getSortedFiles, a failure here returns a fresh empty list instead of the
            // caller's list.
            return new ArrayList();
        }
        return newfilelist;
    }

    public static String getDefaultFolder(String userId) {
        logger.debug("defaultFolder Call");
        String folderPath = "";
        try {
            JSONObject joDefaultFolder = null;
            JSONObject joFolders = null;
            // Each level of folders, sharedfolders and defaultfolder is checked for null, so a
            // missing level yields an empty string instead of an exception.
            if (!SignInManager.getUserInfo(userId).isNull("folders")) {
                joFolders = SignInManager.getUserInfo(userId).getJSONObject("folders");
                if (!joFolders.isNull("sharedfolders")) {
                    joDefaultFolder = joFolders.getJSONObject("sharedfolders");
                    if (!joDefaultFolder.isNull("defaultfolder")) {
                        folderPath = joDefaultFolder.getString("defaultfolder");
                    }
                }
            }
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            return "";
        }
        logger.debug("ALL : " + folderPath);
        return folderPath;
    }

}
