/*
 * Builds the JSON description of the local machine that is reported for a signed-in group. It
 * covers the storage roots with their used and total space, where the user's save folders live,
 * the MAC address, account, locale, codec pack and a fixed capability set. getDeviceInfo drives
 * the work: it walks the filesystem roots and builds a map from each root path to the short alias
 * reported for it. Only then does it call getStorageFolders, which turns each save-folder path
 * into one of those aliases. On non-Windows systems the alias of the "/" root is kept in the
 * static rootDriveName, so getStorageFolders relies on getDeviceInfo having scanned the roots
 * first.
 */
package pcloud.device;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import link.util.settings.LinkSettings;
import link.util.codecpack.CodecPackClient;
import link.util.codecpack.CodecPackInfo;
import link.util.system.LocaleManager;
import link.util.system.MacAddress;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.files.LocalFileManager;
import pcloud.signin.SignInManager;

import sconnect.system.Machine;
import sconnect.system.OS;
import sconnect.system.OS.OSType;

import app.wakeup.RemoteWakeUpManager;

public class DeviceInfo {
    private static Logger logger = LoggerFactory.getLogger(DeviceInfo.class);
    /**
     * Supplies the udn that getDeviceInfo reports.
     */
    private static LinkSettings udnProvider = LinkSettings.getInstance();
    /**
     * Its enabled flag decides three things: the RemoteWakeup capability, whether a fresh MAC
     * address is read, and whether remoteWakeupMode is reported.
     */
    private static RemoteWakeUpManager wakeupSettings = RemoteWakeUpManager.getInstance();
    /**
     * Alias of the "/" root on non-Windows systems. getDeviceInfo writes it while scanning roots,
     * and getStorageFolders reads it as the fallback alias. Being static, it keeps its previous
     * value across calls when a scan finds no "/" root.
     */
    private static String rootDriveName = "";

    /**
     * Lets the debug log show "null" for a save folder the user never set.
     */
    private static String nullToString(String foo) {
        return foo==null ? "null" : foo;
    }

    /**
     * Returns the local host name, or "MyPC" when the lookup throws; the error is logged and not
     * rethrown.
     */
    public static String getComputerName() {
        try {
            InetAddress inetAddr = InetAddress.getLocalHost();
            return inetAddr.getHostName();
        } catch(Exception e) {
            logger.error(e.getMessage(), e);
        }
        return "MyPC";
    }

    /**
     * Reads the music, photo, video and file save-folder paths from the user info of groupId and
     * reports, per type, the alias of the storage root holding it. A type whose path is absent or
     * null, or whose folders or savefolders object is missing, is left out. driveCharMap maps root
     * paths to aliases as built by getDeviceInfo. Exceptions propagate, and the caller then
     * reports an empty store.
     */
    private static JSONObject getStorageFolders(String groupId, HashMap driveCharMap) {

        String musicPath = null;
        String photoPath = null;
        String videoPath = null;
        String filePath = null;

        JSONObject folders = null;
        JSONObject savefolders = null;

        if (SignInManager.getUserInfo(groupId).isNull("folders") == false) {
            folders = SignInManager.getUserInfo(groupId).getJSONObject("folders");
            if (folders.isNull("savefolders") == false) {
                savefolders = folders.getJSONObject("savefolders");

                if (savefolders.isNull("music") == false) {
                    musicPath = savefolders.getString("music");
                }
                if (savefolders.isNull("photo") == false) {
                    photoPath = savefolders.getString("photo");
                }
                if (savefolders.isNull("video") == false) {
                    videoPath = savefolders.getString("video");
                }
                if (savefolders.isNull("file") == false) {
                    filePath = savefolders.getString("file");
                }
            }
        }

        JSONObject storeObj = new JSONObject();

        // On Windows the alias is the drive letter, which is the first character of the path.
        // Paths shorter than three characters, such as "C:" with no separator, are not reported.
        // Example: "D:\Photos" gives photo "D".
        if (OS.getType() == OSType.Windows) {
            if (photoPath != null && photoPath.isEmpty() == false) {
                if ((photoPath.length() >= 3)) {
                    storeObj.put("photo", photoPath.substring(0, 1));
                }
            }
            logger.debug("photo directory:"+nullToString(photoPath));

            if (musicPath != null && musicPath.isEmpty() == false) {
                if ((musicPath.length() >= 3)) {
                    storeObj.put("music", musicPath.substring(0, 1));
                }
            }
            logger.debug("music directory:" +nullToString(musicPath));

            if (videoPath != null && videoPath.isEmpty() == false) {
                if ((videoPath.length() >= 3)) {
                    storeObj.put("video", videoPath.substring(0, 1));
                }
            }
            logger.debug("video directory:"+nullToString(videoPath));

            if (filePath != null && filePath.isEmpty() == false) {
                if ((filePath.length() >= 3)) {
                    storeObj.put("file", filePath.substring(0, 1));
                }
            }
            logger.debug("file directory:"+nullToString(filePath));
        } else {
            // Each save folder is reported as the alias of the root it lies under, else as the "/" root alias
            if (photoPath != null && photoPath.isEmpty() == false) {
                boolean replace = false;
                // Takes the first root whose path is a prefix of the folder. HashMap iteration
                // order is unspecified, so when two roots both prefix the path, either one may be
                // chosen.
                Iterator<Entry> iter = driveCharMap.entrySet().iterator();

                while (iter.hasNext()) {
                    Entry entry = iter.next();
                    if (photoPath.startsWith((String)entry.getKey())) {
                        photoPath = (String) entry.getValue();
                        replace = true;
                        break;
                    }
                }

                // Without a matching root the folder is reported under the "/" root alias.
                if (replace == false) {
                    storeObj.put("photo", rootDriveName);
                } else {
                    storeObj.put("photo", photoPath);
                }
            }
            logger.debug("photo directory:"+nullToString(photoPath));

            // Same prefix lookup and "/" fallback as for photos.
            if (musicPath != null && musicPath.isEmpty() == false) {
                boolean replace = false;
                Iterator<Entry> iter = driveCharMap.entrySet().iterator();

                while (iter.hasNext()) {
                    Entry entry = iter.next();
                    if (musicPath.startsWith((String)entry.getKey())) {
                        musicPath = (String) entry.getValue();
                        replace = true;
                        break;
                    }
                }

                if (replace == false) {
                    storeObj.put("music", rootDriveName);
                } else {
                    storeObj.put("music", musicPath);
                }
            }
            logger.debug("music directory:"+nullToString(musicPath));

            if (videoPath != null && videoPath.isEmpty() == false) {
                boolean replace = false;
                Iterator<Entry> iter = driveCharMap.entrySet().iterator();

                while (iter.hasNext()) {
                    Entry entry = iter.next();
                    if (videoPath.startsWith((String)entry.getKey())) {
                        videoPath = (String) entry.getValue();
                        replace = true;
                        break;
                    }
                }

                if (replace == false) {
                    storeObj.put("video", rootDriveName);
                } else {
                    storeObj.put("video", videoPath);
                }
            }
            logger.debug("video directory:"+nullToString(videoPath));

            if (filePath != null && filePath.isEmpty() == false) {
                boolean replace = false;
                Iterator<Entry> iter = driveCharMap.entrySet().iterator();

                while (iter.hasNext()) {
                    Entry entry = iter.next();
                    if (filePath.startsWith((String)entry.getKey())) {
                        filePath = (String) entry.getValue();
                        replace = true;
                        break;
                    }
                }

                if (replace == false) {
                    storeObj.put("file", rootDriveName);
                } else {
                    storeObj.put("file", filePath);
                }
            }
            logger.debug("file directory:"+nullToString(filePath));
        }

        return storeObj;
    }

    /**
     * Builds the capability flags, most of them constant. Only HomeSync, RemoteWakeup and
     * supportGeneratedPID depend on runtime state; supportGeneratedPID is added only once a MAC
     * address has been fixed.
     */
    public static JSONObject getCapabilities() {
        JSONObject resultObj = new JSONObject();

        JSONArray jsonArr = new JSONArray();
        jsonArr.put("Photo");
        jsonArr.put("Music");
        jsonArr.put("Video");
        jsonArr.put("Document");

        resultObj.put("mediaTypes", jsonArr);
        resultObj.put("syncServer", true);
        resultObj.put("supportsPush", true);
        resultObj.put("HomeSync", SignInManager.isSpcPc());
        resultObj.put("RemoteWakeup", wakeupSettings.isEnabled());
        resultObj.put("3boxTransferDevice", true);
        resultObj.put("3boxTransferStorage", true);
        resultObj.put("DocumentTab", true);
        resultObj.put("AutoArchive", true);
        resultObj.put("HomeSyncCopy", false);
        resultObj.put("nativePCClient", false);
        resultObj.put("syncContentPath", true);
        jsonArr = new JSONArray();
        jsonArr.put("TRANS_TO");
        jsonArr.put("TRANS_LOCAL");
        jsonArr.put("FOLDER_CREATE");
        jsonArr.put("FOLDER_DELETE");
        jsonArr.put("FOLDER_RENAME");
        jsonArr.put("FILE_RENAME");
        resultObj.put("supportExplorerMode", jsonArr);
        resultObj.put("supportDMSBrowse", true);

        if(MacAddress.isFixed){
            resultObj.put("supportGeneratedPID", true);
        }

        resultObj.put("PCSharedFolderPolicy", 1);
        return resultObj;
    }

    @SneakyThrows
    public static JSONObject getDeviceInfo(String groupId) {
        JSONObject resultObj = new JSONObject();

        JSONArray jsonArr = new JSONArray();
        long totalMem = 0;
        long remainMem = 0;
        int index = 0;
        String driveCharValue="";
        // Maps root path to alias. It is filled for each reported root except "/" on non-Windows,
        // whose alias goes to rootDriveName instead.
        HashMap<String, String> aliasMap = new HashMap<>();
        File.listRoots();
        File[] paths = File.listRoots();

        if (paths != null) {
            for (int i = 0; i < paths.length; i++) {
                String encoded;
                JSONObject obj = new JSONObject();
                JSONObject obj2 = new JSONObject();

                // OSType is rewritten for each root and is set only when at least one root is
                // listed; anything other than Windows is reported as "MAC".
                if (OS.getType() == OSType.Windows) {
                    resultObj.put("OSType", "WINDOWS");
                    // Read-only roots and network drives are skipped entirely: they add nothing to
                    // totalMemory and get no driveName entry.
                    if (!paths[i].canWrite() || LocalFileManager.isNetworkDrive(paths[i].getCanonicalPath())) {
                        continue;
                    }
                    // Example: a drive of 500 total and 200 usable adds 500 to totalMem and 200 to
                    // remainMem, and its own entry reports used 300.
                    totalMem += paths[i].getTotalSpace();
                    remainMem += paths[i].getUsableSpace();

                    obj.put("used", (long) (paths[i].getTotalSpace() - paths[i].getUsableSpace()));
                    obj.put("total", (long) (paths[i].getTotalSpace()));
                    driveCharValue = paths[i].toString();
                    // The drive letter is both the alias and the key of the root's usage entry, so
                    // "C:\" becomes "C".
                    encoded = driveCharValue.substring(0, 1);
                    obj2.put("name", encoded);
                    resultObj.put(encoded, obj);
                    jsonArr.put(index++, obj2);
                    aliasMap.put(driveCharValue, encoded);
                } else {
                    resultObj.put("OSType", "MAC");
                    totalMem += paths[i].getTotalSpace();
                    remainMem += paths[i].getUsableSpace();
                    obj.put("used", (long) (paths[i].getTotalSpace() - paths[i].getUsableSpace()));
                    obj.put("total", (long) (paths[i].getTotalSpace()));
                    driveCharValue = paths[i].toString();
                    // Non-Windows roots have no drive letter, so the URL-safe Base64 of the UTF-8
                    // root path serves as the alias.
                    encoded = Base64.encodeBase64URLSafeString(driveCharValue.getBytes("UTF-8"));
                    if (driveCharValue.equals("/")) {
                        rootDriveName = encoded;
                    } else {
                        aliasMap.put(driveCharValue, encoded);
                    }
                    obj2.put("name", encoded);
                    resultObj.put(encoded, obj);
                    jsonArr.put(index++, obj2);
                }
            }
            JSONObject totalObj = new JSONObject();
            // Used space across all reported roots is derived as total minus usable space, the
            // same way as in each root's entry.
            totalObj.put("used", totalMem - remainMem);
            totalObj.put("total", totalMem);
            resultObj.put("totalMemory", totalObj);
            resultObj.putOpt("driveName", jsonArr);
        }

        // Any exception while reading save folders yields an empty store rather than failing the
        // whole report.
        try {
            resultObj.put("store", getStorageFolders(groupId, aliasMap));
        } catch(Exception e) {
            resultObj.put("store", new JSONObject());
        }

        resultObj.put("networkStatus", "WiFi");
        resultObj.put("fimwareVersion", "");
        resultObj.put("pCloudVersion", MacAddress.getVersion());
        String physicalAddress = "";
        boolean remoteWakeupEnabled = wakeupSettings.isEnabled();
        String macAddr;

        // With a fixed MAC address and remote wakeup off, the stored address is reused. Otherwise
        // the address is read again and stored as the fixed one, so with wakeup on the freshly
        // read address is always reported.
        if( MacAddress.isFixed && !remoteWakeupEnabled) {
            macAddr = MacAddress.getFixedAddress();
        } else {
            macAddr = MacAddress.getAddress();
            MacAddress.setFixedAddress(macAddr);
        }

        // physicalAddress stays empty when the address is empty; otherwise it carries a "MAC:"
        // prefix.
        if (!macAddr.isEmpty()) {
            physicalAddress = "MAC:" + macAddr;
        }

        resultObj.put("MAC", macAddr);
        resultObj.put("physicalAddress", physicalAddress);
        resultObj.put("accountInfo", SignInManager.getUserIdByGroup(groupId));
        resultObj.put("isAdminUser", Machine.isUserAnAdmin());
        resultObj.put("language", LocaleManager.getLocale().getLanguage());
        final CodecPackInfo codecPack = CodecPackClient.getInfo();
        // Missing codec pack info counts as an empty version, which also makes KLiteCodecInstalled
        // false.
        final String kliteVersion = codecPack == null ? "" : codecPack.getVersion();
        resultObj.put("KLiteCodecVer", kliteVersion);
        resultObj.put("KLiteCodecInstalled", !kliteVersion.isEmpty());

        if (!kliteVersion.isEmpty()) {
            logger.info("KLiteCodecVer - " + kliteVersion);
        }

        resultObj.put("computerName", getComputerName());
        resultObj.put("powerSaveMode", SignInManager.getPowerSaveMode());

        if (remoteWakeupEnabled) {
            resultObj.put("remoteWakeupMode", SignInManager.getRemoteWakeupMode());
        }

        resultObj.put("udn", udnProvider.getUdn());
        resultObj.put("ntsType","IUMEDIA");
        resultObj.put("apiVersion", "2.0.00");
        resultObj.put("zCapabilities", getCapabilities());

        return resultObj;
    }
}
