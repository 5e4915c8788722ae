/*
 * Keeps this PC signed in to one or more user groups and tracks which group is current, backed by
 * a persisted connection store, per-group UserInfo objects and a native peer layer reached through
 * SecLibManager and ProxyManager. A sign-in, whether signIn from a caller or autoSignInAll at
 * startup, checks the user with the storage gateway, loads UserInfo, and then either initializes
 * the native core for the first group or adds another group to the running core. The shared static
 * state is currentGroupId, where an empty string means no active group, and loginStatus, which the
 * retry loops read back after each attempt. Calls that change or read the native layer's setup go
 * through ntsLock, and signIn, signOut2, checkUserValidity and checkNtsServerInfo are synchronized
 * on the class. The rest are helpers for folder settings, resolving a group from an HTTP request,
 * device type, power-save and remote wake-up settings, and per-group sync flags.
 */
package pcloud.signin;

import com.solvalor.seclib.CoreConfig;
import com.solvalor.seclib.GroupAuthConfig;
import com.solvalor.seclib.PeerInfo;
import com.solvalor.seclib.proxy.ProxyConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import link.util.crypto.HashUtil;
import link.util.codecpack.CodecPackClient;
import link.util.codecpack.CodecPackInfo;
import link.util.notify.StatusNotifier;
import link.util.state.LoginState;
import link.util.state.NotificationType;
import link.util.system.FileUtil;
import link.util.system.MacAddress;
import link.util.system.NetworkUtil;
import link.util.system.SystemPaths;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.Request;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.ntcl.NtclTransport;
import pcloud.conn.SecLibManager;
import pcloud.conn.CountSource;
import pcloud.conn.ProxyErrorCode;
import pcloud.conn.CodeMapper;
import pcloud.conn.RemoveStatusCode;
import pcloud.conn.PresenceErrorCode;
import pcloud.conn.ProxyException;
import pcloud.conn.ProxyManager;

import pcloud.media.FlagStore;
import pcloud.media.StatusStore;
import pcloud.media.UserInfo;
import pcloud.session.ExternalSessions;
import pcloud.session.SessionCleaner;
import pcloud.session.SessionManager;
import pcloud.transfer.ExternalGatewayService;
import pcloud.transfer.StorageGateway;
import pcloud.sync2.SharePlayLibraryManager;

import app.upnp.DeviceXmlParser;
import app.wakeup.RemoteWakeUpManager;

import sconnect.system.AddressChangedObserver;
import sconnect.system.NetworkAddress;
import sconnect.system.OS;
import sconnect.system.PowerManager;

/**
 * Almost all members are static; an instance exists only to receive callbacks from the native
 * layer (onNtsConnected, onNtsFailure) and network address change notices.
 */
public class SignInManager implements CodeMapper, CountSource, AddressChangedObserver {
    private static final Logger logger = LoggerFactory.getLogger(SignInManager.class);
    private static ProxyManager proxyHandler = ProxyManager.getInstance();
    /**
     * This field must stay declared above the static block, because the constructor run by that
     * block calls ntclManager; fields declared below the block receive their initial values only
     * after that constructor has finished.
     */
    private static SecLibManager ntclManager = SecLibManager.getInstance();
    private static RemoteWakeUpManager wakeupManager = RemoteWakeUpManager.getInstance();
    /**
     * Package-private so other classes in this package share the same persisted connection store;
     * it holds every signed-in group's connection JSON plus device-wide settings such as power
     * save and remote wake-up.
     */
    static StatusStore connectionStore = StatusStore.getInstance();
    private static FlagStore syncManager = FlagStore.getInstance();

    static {
        // 클래스 로딩 시 인스턴스를 만들어 리스너와 주소 변경 옵저버 등록
        new SignInManager();
    }

    private static boolean registered = false;
    /**
     * Group id of the active user; the empty string means none. The auto sign-in methods treat a
     * match with this value as already signed in and return early.
     */
    static String currentGroupId = "";
    /**
     * Serializes initialize, addGroup, shutdown and config reads on the native layer, so one
     * thread cannot shut the core down while another is configuring it.
     */
    private static final Object ntsLock = new Object();
    private static ProgressListener2 listener = null;
    /**
     * True while autoSignInAll walks the stored groups; autoSignInAddGroup also clears it in its
     * finally block when it attempts to join a group.
     */
    private static boolean signingIn = false;
    static boolean remoteWakeupInitialized = false;
    /**
     * Written only through setLoginStatus; autoSignInAll reads it after each attempt and retries
     * only while it is SERVER_ERROR or NTS_ERROR.
     */
    private static LoginState loginStatus = LoginState.SIGNED_OUT;
    /**
     * Time of the last model-name probe in getDeviceType; starting at zero makes the first call
     * probe at once.
     */
    private static long lastCheckTime = 0L;
    private static final Object powerLock = new Object();
    /**
     * Mirrors whether the OS sleep block is lifted; flipped only under powerLock by
     * enablePowerSave and disablePowerSave.
     */
    private static boolean powerSaveMode = true;

    /**
     * Registers this instance as both address and event listener on the native layer and as an
     * observer of network address changes; each new instance registers again, and the static block
     * creates one.
     */
    public SignInManager()
    {
        ntclManager.setAddressListener(this);
        ntclManager.setEventListener(this);

        NetworkAddress.getInstance().addObserver(this);
    }

    public static void setRegistered(final boolean value)
    {
        SignInManager.registered = value;
    }

    /**
     * 리스너 등록
     */
    public static void setListener(final ProgressListener2 value)
    {
        SignInManager.listener = value;
    }

    /**
     * Forwards a progress state to the registered listener; does nothing when no listener has been
     * set.
     */
    public static void notifyListenerState(final int state)
    {
        if (SignInManager.listener != null) {
            SignInManager.listener.onProgress(state);
        }
    }

    public static boolean isSigningIn() {
        return signingIn;
    }

    static void logInfo(String message) {
        logger.info(message);
    }

    private static void logInfoError(String message, Throwable throwable) {
        logger.info(message, throwable);
    }

    static void logError(String message) {
        logger.error(message);
    }

    static void logErrorException(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    /**
     * Turns a null into the text "null" so log lines can concatenate values that may be missing.
     */
    private static String nullToText(String text) {
        if (text == null) {
            return "null";
        }
        return text;
    }

    /**
     * Starts an OS shutdown after the given delay and returns without waiting for the process. The
     * child's three streams are closed in finally so their handles are released; IO errors are
     * logged at info level and are not rethrown.
     */
    public static void scheduleShutdown(int seconds)
    {
        logInfo("shutdown : " + seconds);

        Process process = null;
        try {
            if (OS.getType() == OS.OSType.Windows) {
                // An OS version of 6.2 or higher adds the /hybrid switch to the same forced
                // shutdown; older versions use the plain form.
                if (OS.getOSVersion() >= 6.2D)
                    process = Runtime.getRuntime().exec("shutdown /hybrid /s /f /t " + seconds);
                else
                    process = Runtime.getRuntime().exec("shutdown /s /f /t " + seconds);
            }
            else {
                // The non-Windows command takes whole minutes, so the delay is rounded up past the
                // next minute: 90 seconds gives 90/60+1 = 2, 120 gives 3, and 0 still gives 1.
                int minutes = seconds / 60 + 1;
                process = Runtime.getRuntime().exec("sudo shutdown -h +" + minutes);
            }

        } catch (IOException e) {
            logInfoError(e.getMessage(), e);
        } finally {
            if (process != null) {
                try {
                    process.getErrorStream().close();
                } catch (IOException e) {
                    logInfoError(e.getMessage(), e);
                }
                try {
                    process.getInputStream().close();
                } catch (IOException e) {
                    logInfoError(e.getMessage(), e);
                }
                try {
                    process.getOutputStream().close();
                } catch (IOException e) {
                    logInfoError(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 시스템 Sleep 시키기
     */
    public static void suspendSystem()
    {
        logInfo("sleep : setSuspendState call");

        // Delegates the sleep request to the wake-up manager.
        wakeupManager.suspend();
    }

    /**
     * 로그인 상태 변경
     */
    private static void setLoginStatus(LoginState status) {
        loginStatus = status;
        logError("LoginStatus: " + status.toString());
    }

    /**
     * 현재 로그인 상태값 반환
     */
    public static LoginState getLoginStatus() {
        return loginStatus;
    }

    /**
     * One-time migration that renames each user's .conn file from a name hashed from the user or
     * peer id to a name hashed from the matching group id. A marker file in the base directory
     * records that it ran: a plain name on Windows, a dot-prefixed name elsewhere, hidden in both
     * cases.
     */
    public static void migrateConnectionFiles()
    {
        String flagPath;
        if (OS.getType() == OS.OSType.Windows) {
            flagPath = SystemPaths.baseDir + File.separator + "connfilechg.properties";
        }
        else {
            flagPath = SystemPaths.baseDir + File.separator + ".connfilechg.properties";
        }

        // A marker already present means the migration has run, so later calls return here without
        // touching any file.
        boolean migrated = new File(flagPath).isFile();
        if (migrated) {
            return;
        }

        ArrayList userIds = getUserIds();
        ArrayList peerIds = getPeerIds();

        // Active user ids and inactive peer ids are merged; if an id appears twice, the second
        // pass finds the old file already renamed and skips it.
        ArrayList ids = new ArrayList();
        if (userIds.size() > 0) {
            for (Iterator iterator = userIds.iterator(); iterator.hasNext(); ) {
                String id = (String) iterator.next();
                ids.add(id);
            }
        }
        if (peerIds.size() > 0) {
            for (Iterator iterator = peerIds.iterator(); iterator.hasNext(); ) {
                String id = (String) iterator.next();
                ids.add(id);
            }
        }
        for (Iterator iterator = ids.iterator(); iterator.hasNext(); ) {
            String id = (String) iterator.next();
            String oldPath = SystemPaths.baseDir + File.separator + HashUtil.hash(id) + ".conn";
            // Ids that match no stored group get the empty string back from getGroupIdByUser, and
            // the target name is derived from that.
            String groupId = getGroupIdByUser(id);
            String newPath = SystemPaths.baseDir + File.separator + HashUtil.hash(groupId) + ".conn";
            File oldFile = new File(oldPath);
            // Only existing files are renamed, and a failed rename is logged while the loop goes
            // on with the next id.
            if ((oldFile.isFile()) &&
                    (!oldFile.renameTo(new File(newPath)))) {
                logInfo("conn file change error : " + oldPath);
            }
        }

        // The base directory may not exist yet on a fresh install; it has to exist before the
        // marker can be created inside it.
        File baseDir = new File(SystemPaths.baseDir);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        try {
            String path;
            if (OS.getType() == OS.OSType.Windows) {
                path = SystemPaths.baseDir + File.separator + "connfilechg.properties";
            }
            else
            {
                path = SystemPaths.baseDir + File.separator + ".connfilechg.properties";
            }
            File flagFile = new File(path);
            // The marker is written even if some renames failed, so the migration is not attempted
            // again; createNewFile returns false without throwing when the file already exists.
            flagFile.createNewFile();
            FileUtil.setHidden(flagFile, true);
        } catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }
    }

    /**
     * One-time pass that rebuilds the default-folder shortcut for each user listed in the shortcut
     * properties file, guarded by its own marker file in the same way as migrateConnectionFiles.
     * If the properties file is absent the method returns before writing the marker, so the check
     * repeats on a later call.
     */
    public static void changeShortcutIcons()
    {
        String flagPath;
        if (OS.getType() == OS.OSType.Windows) {
            flagPath = SystemPaths.baseDir + File.separator + "shortCutIconChg.properties";
        }
        else {
            flagPath = SystemPaths.baseDir + File.separator + ".shortCutIconChg.properties";
        }
        boolean changed = new File(flagPath).isFile();
        if (changed) {
            return;
        }

        String shortcutPath = SystemPaths.baseDir + File.separator + "SamsungLinkShortCut.properties";
        File shortcutFile = new File(shortcutPath);
        if (!shortcutFile.exists()) {
            return;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(shortcutPath));

            StringBuilder builder = new StringBuilder();
            // The lines are joined with no separator, which leaves a JSON document intact because
            // line breaks carry no meaning in it.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                builder.append(line);
            }

            JSONObject shortcuts = new JSONObject(builder.toString());

            // Each key under DefaultFolderLink is a user id; it is mapped to its group so the
            // current default folder can be read from that group's UserInfo settings.
            Iterator iterator = shortcuts.getJSONObject("DefaultFolderLink").keys();
            while (iterator.hasNext()) {
                String userId = (String) iterator.next();
                String groupId = getGroupIdByUser(userId);
                UserInfo userInfo = UserInfo.getExisting(groupId);
                String userDefaultFoler = userInfo.getFolders().getJSONObject("folders").getJSONObject("sharedfolders").getString("defaultfolder");

                DeviceXmlParser.createShortcut(userId, userDefaultFoler);
            }
        } catch (Exception e) {
            logError("Error in changeIconFiles");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logError("changeIconFiles - reader close error");
                }
            }
        }

        File baseDir = new File(SystemPaths.baseDir);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }

        try {
            String path;
            if (OS.getType() == OS.OSType.Windows) {
                path = SystemPaths.baseDir + File.separator + "shortCutIconChg.properties";
            }
            else
            {
                path = SystemPaths.baseDir + File.separator + ".shortCutIconChg.properties";
            }
            File flagFile = new File(path);
            flagFile.createNewFile();
            FileUtil.setHidden(flagFile, true);
        } catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }
    }

    /**
     * Signs in every stored group after startup, last-used group first. The first group brings up
     * the native core through autoSignInInitNts; groups after it, or any group once the core is
     * running, join through autoSignInAddGroup. Unreadable stored JSON wipes the whole store and
     * stops the pass. A group whose init keeps failing with a server or NTS error blocks the loop
     * in long retries before the next group is tried.
     */
    public static void autoSignInAll()
    {
        signingIn = true;

        // Cleared so the "already current" shortcut in the auto sign-in methods cannot skip a
        // group left over from an earlier session.
        currentGroupId = "";

        ArrayList groupIds = connectionStore.getGroupIds();
        if (groupIds.size() == 0) {
            signingIn = false;
            return;
        }

        String lastGroupId = null;
        String lastUserId = connectionStore.getCurrentUser();
        if ((lastUserId == null) || (lastUserId.isEmpty())) {
            logInfo("No user information for the auto initialization...");
        }
        else
        {
            JSONObject lastConnection = null;
            try {
                lastConnection = connectionStore.getConnection();
            } catch (JSONException e) {
                logError("Error in stored status file");
                logErrorException(e.getMessage(), e);
                // clearAll drops every stored connection, not only the damaged one, so a corrupt
                // store ends up empty rather than half-read.
                connectionStore.clearAll();
                signingIn = false;
                return;
            }
            if (lastConnection == null) {
                logInfo("No user connection information for the auto initialization...");
            }
            else
                try {
                    lastGroupId = lastConnection.getString("groupId");
                } catch (JSONException e) {
                    logError("Error in stored status file");
                    logErrorException(e.getMessage(), e);
                    connectionStore.clearAll();
                    signingIn = false;
                    return;
                }
        }
        // Moves the last-used group to the front: stored [A, B, C] with last group B becomes [B,
        // A, C], so B is the one that initializes the native core.
        if ((lastGroupId != null) && (!lastGroupId.isEmpty())) {
            groupIds.remove(lastGroupId);
            groupIds.add(0, lastGroupId);
        }

        // Label used by the retry loop below to skip straight to the next group once a group has
        // signed in or failed for a reason that retrying cannot change.
        groups:
        for (Iterator iterator = groupIds.iterator(); iterator.hasNext(); ) { String groupId = (String) iterator.next();
            JSONObject connection = connectionStore.getConnection(groupId);
            String userId;
            try {
                userId = connection.getString("userId"); } catch (JSONException e) {
                logError("Error in stored status file");
                logErrorException(e.getMessage(), e);
                connectionStore.clearAll();
                signingIn = false;
                return;
            }
            // The core may already be up, for example because an earlier group in this loop
            // started it, so this group is joined as an additional group.
            if (ntclManager.isInitialized()) {
                autoSignInAddGroup(userId, groupId, connection);
            } else {
                boolean signedIn = false;
                // Up to 20 init attempts, each failed one followed by a 30-second sleep, about ten
                // minutes in all; interrupts are swallowed and the loop carries on.
                int retries = 20;
                while (retries-- > 0) {
                    if (ntclManager.isInitialized()) {
                        autoSignInAddGroup(userId, groupId, connection);
                        break;
                    }

                    signedIn = autoSignInInitNts(userId, groupId, connection);
                    // Stops retrying on success or on any status other than SERVER_ERROR and
                    // NTS_ERROR, for example INVALID_TOKEN or FAILED, because only those two are
                    // treated as transient.
                    if ((signedIn) || ((loginStatus != LoginState.SERVER_ERROR) && (loginStatus != LoginState.NTS_ERROR))) {
                        break;
                    }
                    try {
                        Thread.sleep(30000L);
                    } catch (InterruptedException e) {
                    }
                }
                // After the short retries run out on a transient error, the thread keeps trying
                // every 30 minutes (1,800,000 ms) until the core comes up. If another caller such
                // as signIn initializes the core in the meantime, the while condition ends the
                // loop and this group joins instead.
                if ((!signedIn) && ((loginStatus == LoginState.SERVER_ERROR) || (loginStatus == LoginState.NTS_ERROR))) {
                    while (!ntclManager.isInitialized()) {
                        signedIn = autoSignInInitNts(userId, groupId, connection);
                        if (signedIn) continue groups;
                        if ((loginStatus != LoginState.SERVER_ERROR) && (loginStatus != LoginState.NTS_ERROR)) continue groups;
                        try {
                            Thread.sleep(1800000L);
                        } catch (InterruptedException e) {
                        }
                    }
                    autoSignInAddGroup(userId, groupId, connection);
                }
            }
        }

        // Reached only after every group has been handled; the early returns above clear the flag
        // themselves.
        signingIn = false;
    }

    /**
     * 사용자 유효성 확인
     */
    private static synchronized boolean checkUserValidity(String groupId, String userId, JSONObject connection)
    {
        logInfo("Check User Validity -- Start " + nullToText(userId));
        String result = StorageGateway.validateUserDevice(groupId, userId, connection);
        logInfo("Check User Validity -- End");

        return handleValidityResult(groupId, userId, result);
    }

    /**
     * Maps a gateway result code to an action. "OK" returns true. Three listed codes sign the
     * group out. Two others mark the token invalid, invalidate the stored connection and notify
     * the UI. Any other code sets SERVER_ERROR, which autoSignInAll retries. The result must not
     * be null, because equals is called on it.
     */
    private static boolean handleValidityResult(final String groupId, final String userId, final String result) {
        if (!result.equals("OK")) {
            if ((result.equals("-80B382")) || (result.equals("-80B384")) || (result.equals("-80B380")))
            {
                logError("Unregistered PC. Can't initialized.. - " + nullToText(userId));
                // signOut2 is synchronized on the same class monitor that checkUserValidity
                // already holds, and Java monitors are re-entrant, so this nested call does not
                // block.
                signOut2(groupId);
                return false;
            }
            if ((result.equals("-80B385")) || (result.equals("-80B386"))) {
                logError("Fail to checkValidDevice (" + nullToText(userId) + ") - Invalid Token");
                setLoginStatus(LoginState.INVALID_TOKEN);
                connectionStore.invalidate(userId, groupId, true);
                // The notification is sent up to ten times, sleeping one second after each send
                // that reports failure; an exception from send ends the attempts quietly.
                int retries = 10;
                try {
                    while (((retries--) > 0) && (!StatusNotifier.send(NotificationType.INVALID_TOKEN, true, userId)))
                    {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                catch (Exception e) {
                }

                return false;
            }
            logError("Failed to connect Nimbus Share FWK(/sup/device/getuserdevice or getntsserverinfo) - " + result);
            setLoginStatus(LoginState.SERVER_ERROR);
            return false;
        }
        return true;
    }


    /**
     * Fetches the current presence and STUN server addresses for the group and, if either differs
     * from the stored connection, writes the new values into the connection and persists it.
     * Returns false when the gateway returns nothing or any step throws, which sets SERVER_ERROR.
     */
    static synchronized boolean checkNtsServerInfo(String groupId, String userId, org.json.JSONObject connection) {

        logInfo("Check NTS ServerInfo -- Start");

        try
        {
            JSONObject serverInfo = StorageGateway.getNtsServerInfo(connection);
            logInfo("Check NTS ServerInfo -- End");

            if (serverInfo == null) {
                return false;
            }

            String presence_server_address = null;
            String stun_server_address = null;
            String result = serverInfo.getString("result");

            // The result code is passed to handleValidityResult for its status and notification
            // effects; this method carries on to the address comparison whatever it returns.
            handleValidityResult(groupId, userId, result);

            JSONObject resultDetail = serverInfo.getJSONObject("resultDetail");

            if (resultDetail.has("PresenceServer")) {
                presence_server_address = resultDetail.getString("PresenceServer");
            }
            if (resultDetail.has("STUNServer")) {
                stun_server_address = resultDetail.getString("STUNServer");
            }

            // The stored connection must already hold both keys, otherwise getString throws and
            // the catch below reports a server error.
            String presenceServer = connection.getString("presenceServer");
            String stunServer = connection.getString("STUNServer");

            // Case-insensitive, and an address missing from the response counts as unchanged:
            // stored "Host:443" against new "host:443" is the same, while stored "a:443" against
            // new "b:443" triggers an update.
            if (((presence_server_address != null) && (!presenceServer.equalsIgnoreCase(presence_server_address))) ||
                    ((stun_server_address != null) && (!stunServer.equalsIgnoreCase(stun_server_address))))
            {
                logError("Auto Sign-in: NTS Server info has been changed");
                logInfo("Auto Sign-in(P): " + presenceServer + " vs. " + nullToText(presence_server_address));
                logInfo("Auto Sign-in(S): " + stunServer + " vs. " + nullToText(stun_server_address));

                // Both keys are written back; org.json's put with a null value removes the key, so
                // an address missing from the response drops that key from the stored connection.
                connection.put("presenceServer", presence_server_address);
                connection.put("STUNServer", stun_server_address);

                connectionStore.updateUser(userId, groupId, connection);
            }
            else
            {
                logInfo("Auto Sign-in: Same NTS Server info");
            }
            return true;
        } catch (Exception e) {
            logError("Failed to update NTS Server info");
            logErrorException(e.getMessage(), e);
            setLoginStatus(LoginState.SERVER_ERROR);
        }

        return false;
    }

    /**
     * Signs in the first group and brings up the native core for it. After validity and server
     * checks and UserInfo loading, the group becomes current and initializeNts runs; its error
     * codes are mapped to a login status. The finally block runs on every path after that point,
     * including the failure returns. The method returns false for NTS_ERROR so the caller retries,
     * and true for other completed paths.
     */
    private static boolean autoSignInInitNts(String userId, String groupId, JSONObject connection)
    {
        logInfo("Auto signIn (start) - " + userId);

        // Already the active group, so nothing is repeated and the caller counts it as signed in.
        if (currentGroupId.equals(groupId)) {
            return true;
        }

        if (!checkUserValidity(groupId, userId, connection)) {
            return false;
        }

        if (!checkNtsServerInfo(groupId, userId, connection)) {
            return false;
        }
        try
        {
            // A UserInfo that fails to load is removed and the stored connection invalidated, so
            // the group is not left half set up.
            UserInfo.getOrCreate(groupId).init(connection); } catch (SignInException e) {
            logErrorException(e.getMessage(), e);
            UserInfo.removeUser(groupId);

            connectionStore.invalidate(userId, groupId, true);
            return false;
        }
        catch (IOException e) {
            logErrorException(e.getMessage(), e);
            UserInfo.removeUser(groupId);

            connectionStore.invalidate(userId, groupId, true);
            return false;
        } catch (JSONException e) {
            logError("Fail to sign-in : " + userId);
            UserInfo.removeUser(groupId);

            connectionStore.invalidate(userId, groupId, true);
            return false;
        }

        // Set before the core init so the log line and settings refresh in the finally block see
        // this user as current.
        currentGroupId = groupId;
        try {
            try {
                logInfo("Initialize NTS");

                initializeNts(connection);
                setLoginStatus(LoginState.SIGNED_IN);
            } catch (ProxyException e) {
                logErrorException(e.getMessage(), e);

                setLoginStatus(LoginState.NTS_ERROR);
            } catch (ConnectException e) {
                String message = e.getMessage();
                // Native connect errors carry a numeric code as their message; a non-numeric
                // message makes parseInt throw, which the outer catch turns into FAILED.
                int code = Integer.parseInt(message);
                // Codes in this list split two ways. Token and SSO failures become INVALID_TOKEN
                // with the connection invalidated. The rest become NTS_ERROR and are retried by
                // autoSignInAll. An already-added code counts as signed in, and any unlisted code
                // is FAILED with the connection invalidated.
                if ((code == PresenceErrorCode.INVALID_TOKEN_FAIL.getCode()) || (
                        (code == PresenceErrorCode.SCS_SERVER_SSO_FAIL.getCode()) || (code == PresenceErrorCode.PRESENCE_FAIL.getCode()) ||
                                (code == PresenceErrorCode.LOGIN_FAIL.getCode()) || (code == PresenceErrorCode.ETC_INIT_FAIL.getCode()) ||
                                (code == PresenceErrorCode.SERVER_ERROR.getCode()) || (code == PresenceErrorCode.PRESENCE_CONNECT_FAIL.getCode()) ||
                                (code == PresenceErrorCode.SCA_ETC_FAIL.getCode()) || (code == PresenceErrorCode.SCS_CLIENT_SENDING_FAIL.getCode()) ||
                                (code == PresenceErrorCode.SCS_SERVER_RESPONSE_FAIL.getCode()) || (code == PresenceErrorCode.SCS_SERVER_CONNECT_FAIL.getCode()) ||
                                (code == PresenceErrorCode.SCS_SERVER_ERROR_FAIL.getCode()) ||
                                (code == PresenceErrorCode.SCS_PROXY_CONNECT_FAIL.getCode()) || (code == PresenceErrorCode.LOCK_OBTAIN_FAIL.getCode()) ||
                                (code == PresenceErrorCode.THREAD_CREATE_FAIL.getCode()) || (code == PresenceErrorCode.SOCKET_IO_FAIL.getCode()) ||
                                (code == PresenceErrorCode.MESSAGE_FAIL.getCode()) || (code == PresenceErrorCode.SCS_PROXY_RESPONSE_TIMEOUT.getCode()) ||
                                (code == PresenceErrorCode.INTERNAL_MESSAGE_BIND_FAIL.getCode()) || (code == PresenceErrorCode.INTERNAL_KEY_FAIL.getCode())))
                {
                    if ((code == PresenceErrorCode.INVALID_TOKEN_FAIL.getCode()) || (code == PresenceErrorCode.SCS_SERVER_SSO_FAIL.getCode())) {
                        logError("Fail to initializeNTS (" + userId + ") - " + message);
                        setLoginStatus(LoginState.INVALID_TOKEN);
                        connectionStore.invalidate(userId, groupId, true);
                        int retries = 10;
                        try {
                            while (((retries--) > 0) && (!StatusNotifier.send(NotificationType.INVALID_TOKEN, true, userId))) {
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException interrupted) {
                                }
                            } } catch (Exception notifyError) {
                        }
                    } else {
                        logError("Presence 서버 연결 실패 또는 주소 오류, 로그인 실패, 기타 초기화 에러, Token 인증에러, SCA서버 에러 " + code);
                        setLoginStatus(LoginState.NTS_ERROR);
                    }
                }
                else if (code == PresenceErrorCode.SCS_ALREADY_ADDED.getCode()) {
                    setLoginStatus(LoginState.SIGNED_IN);
                } else {
                    logError("Fail to initializeNTS (" + userId + ") - " + message);
                    setLoginStatus(LoginState.FAILED);
                    connectionStore.invalidate(userId, groupId, true);
                }
            }
            catch (JSONException e)
            {
                logError("Fail to initializeNTS (" + userId + ") with exception");
                setLoginStatus(LoginState.FAILED);
                connectionStore.invalidate(userId, groupId, true);
                logErrorException(e.getMessage(), e);
            }

            // Rewrites the stored power-save setting with its own current value, which also logs
            // it.
            setPowerSaveMode(connectionStore.getPowersave());
        } catch (JSONException e) {
            logErrorException(e.getMessage(), e);

            setLoginStatus(LoginState.FAILED);
            connectionStore.invalidate(userId, groupId, true);
            return false;
        } catch (Exception e) {
            logErrorException(e.getMessage(), e);

            setLoginStatus(LoginState.FAILED);
            connectionStore.invalidate(userId, groupId, true);
            return false;
        } finally {
            logInfo("Auto signed-in user: " + getCurrentUserId());

            // Updates session id prefixes from the device id even when the sign-in above failed.
            refreshUserSettings();
            try
            {
                if (wakeupManager.isRemoteWakeUpPossible()) {
                    // Wake-up info is registered only when the connection has both a user portal
                    // and a token. An authType of 0 or 2 selects "osp2" and any other value
                    // selects "idm", so authType 1, or a missing one, gives "idm".
                    if ((!connection.isNull("UserPortal")) && (!connection.isNull("token"))) {
                        String authName = "idm";
                        if (!connection.isNull("authType")) {
                            int authType = connection.getInt("authType");
                            if ((authType == 0) || (authType == 2)) {
                                authName = "osp2";
                            }
                        }

                        wakeupManager.setUpdateInfo(connection.getString("UserPortal"),
                                "MAC:" + MacAddress.getAddress(),
                                connection.getString("token"),
                                groupId, authName);

                        initRemoteWakeup();
                    }
                }
            } catch (Exception e) {
                logInfo("setUpUpdateInfo Error");
                logErrorException(e.getMessage(), e);
            }

            // The library updater thread starts on every path through finally, including the catch
            // blocks that return false.
            Thread thread = new Thread(new AutoSignInLibraryUpdater(userId, groupId));
            thread.setName("LibraryManager_signInAuto");
            thread.setDaemon(true);
            thread.start();

            logInfo("Auto signIn (end) - " + userId);

        }
        // NTS_ERROR clears the current group again so the next retry in autoSignInAll does not
        // take the early "already current" return.
        if (loginStatus == LoginState.NTS_ERROR) {
            currentGroupId = "";
            return false;
        }
        return true;
    }

    /**
     * Joins a further group to a native core that is already running. Once UserInfo is loaded the
     * group becomes current, and checkSameNtsConfig decides the action. NOT_JOINED adds the group.
     * SAME_CONFIG is already signed in. NOT_SAME_SERVER or NOT_INITIALIZED fail the group and
     * invalidate its connection.
     */
    private static boolean autoSignInAddGroup(String userId, String groupId, org.json.JSONObject connection)
    {
        if (currentGroupId.equals(groupId))
        {
            return true;
        }

        if (!checkUserValidity(groupId, userId, connection)) {
            return false;
        }

        if (!checkNtsServerInfo(groupId, userId, connection)) {
            return false;
        }
        try
        {
            UserInfo.getOrCreate(groupId).init(connection);
        } catch (SignInException e) {
            logErrorException(e.getMessage(), e);
            UserInfo.removeUser(groupId);
            connectionStore.invalidate(userId, groupId, true);
            return false;
        } catch (IOException e) {
            logError("Fail to sign-in : " + userId);
            UserInfo.removeUser(groupId);
            connectionStore.invalidate(userId, groupId, true);
            return false;
        } catch (org.json.JSONException e) {
            logError("Fail to sign-in : " + userId);
            UserInfo.removeUser(groupId);
            connectionStore.invalidate(userId, groupId, true);
            return false;
        }
        currentGroupId = groupId;

        // Replaced by the real state below; a JSON error in the check returns before this default
        // is used.
        PresenceState presenceState = PresenceState.NOT_JOINED;
        try {
            presenceState = checkSameNtsConfig(groupId, connection);
        } catch (org.json.JSONException e) {
            logErrorException(e.getMessage(), e);
            setLoginStatus(LoginState.FAILED);
            connectionStore.invalidate(userId, groupId, true);

            logErrorException(e.getMessage(), e);
            return false;
        }

        if (presenceState == PresenceState.NOT_JOINED) {
            logInfo("Add the existing group to the NTS proxy - " + userId);

            try
            {
                // The updated connection is persisted only after the native layer has accepted the
                // group.
                addGroupNts(connection);
                connectionStore.updateUser(userId, groupId, connection);
                setLoginStatus(LoginState.SIGNED_IN); } catch (ConnectException e) {
                int code = Integer.parseInt(e.getMessage());

                // Every connect error returns false after its status is set, including the
                // already-added code, which sets SIGNED_IN; only the token code and unlisted codes
                // invalidate the stored connection.
                if (code == ProxyErrorCode.INVALID_TOKEN_FAIL.getCode())
                {
                    logError("Fail to addGroupNTS (" + userId + ") - " + e.getMessage());
                    setLoginStatus(LoginState.INVALID_TOKEN);
                    connectionStore.invalidate(userId, groupId, true);
                    int retries = 10;
                    try {
                        while (((retries--) > 0) && (!StatusNotifier.send(NotificationType.INVALID_TOKEN, true, userId))) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException interrupted) {
                            }
                        } } catch (Exception notifyError) {
                    }
                } else if (isNtsConnectionError(code)) {
                    logError("SCA 서버 응답 - SSO 인증 에러, SCA 서버 응답 수싞 실패, SCA 서버 접속 모듈 초기화 실패인 경우에만 재시도" + code);
                    setLoginStatus(LoginState.NTS_ERROR);
                } else if (code == ProxyErrorCode.SCS_ALREADY_ADDED.getCode()) {
                    logError("이미 add된 group임" + code);
                    setLoginStatus(LoginState.SIGNED_IN);
                } else {
                    logError("Fail to addGroupNTS (" + userId + ") - " + e.getMessage());
                    setLoginStatus(LoginState.FAILED);
                    connectionStore.invalidate(userId, groupId, true);
                }

                return false; } catch (org.json.JSONException e) {
                logError("Fail to addGroupNTS (" + userId + ") with exception");
                setLoginStatus(LoginState.FAILED);
                connectionStore.invalidate(userId, groupId, true);
                logErrorException(e.getMessage(), e);

                return false;
            }
            catch (Exception e) {
                logError("Fail to addGroupNTS (" + userId + ") with exception");
                setLoginStatus(LoginState.FAILED);
                connectionStore.invalidate(userId, groupId, true);
                logErrorException(e.getMessage(), e);

                return false;
            }
            finally
            {
                // Runs for every outcome of the add attempt: the auto sign-in flag is cleared and
                // the library updater thread is started.
                signingIn = false;
                Thread thread = new Thread(new AutoSignInUpdater(userId, groupId));
                thread.setName("LibraryManager_autosignin");
                thread.setDaemon(true);
                thread.start();
            }
        } else if (presenceState == PresenceState.SAME_CONFIG) {
            setLoginStatus(LoginState.SIGNED_IN);
        } else {
            logError("Wrong NTS status (" + userId + ") - " + presenceState.toString());
            setLoginStatus(LoginState.FAILED);
            connectionStore.invalidate(userId, groupId, true);
            return false;
        }

        return true;
    }

    /**
     * Groups the proxy error codes treated as transient network or internal failures; both
     * add-group paths set NTS_ERROR for these, which autoSignInAll retries.
     */
    private static boolean isNtsConnectionError(int code)
    {
        if ((code == ProxyErrorCode.SCS_PROXY_TIMEOUT_FAIL.getCode()) || (code == ProxyErrorCode.SCS_PROXY_RESPONSE_FAIL.getCode()) ||
                (code == ProxyErrorCode.SCS_PEER_NOT_FOUND_FAIL.getCode()) || (code == ProxyErrorCode.SCS_SERVER_CONNECT_FAIL.getCode()) ||
                (code == ProxyErrorCode.SCA_GETHOSTBYNAME_FAIL.getCode()) || (code == ProxyErrorCode.SCA_TCP_FAIL.getCode()) ||
                (code == ProxyErrorCode.SCA_SSL_FAIL.getCode()) || (code == ProxyErrorCode.SCS_SERVER_RESPONSE_FAIL.getCode()) ||
                (code == ProxyErrorCode.SCS_PROXY_CONNECT_FAIL.getCode()) || (code == ProxyErrorCode.LOCK_OBTAIN_FAIL.getCode()) ||
                (code == ProxyErrorCode.THREAD_CREATE_FAIL.getCode()) || (code == ProxyErrorCode.SOCKET_IO_FAIL.getCode()) ||
                (code == ProxyErrorCode.MESSAGE_FAIL.getCode()) || (code == ProxyErrorCode.SCS_PROXY_RESPONSE_TIMEOUT.getCode()) ||
                (code == ProxyErrorCode.INTERNAL_MESSAGE_BIND_FAIL.getCode()) || (code == ProxyErrorCode.INTERNAL_KEY_FAIL.getCode()))
            return true;
        return false;
    }


    /**
     * Signs a user in from a caller-supplied connection and returns a status string. The
     * connection must carry groupId, userId and peerId, and the PC must be registered. With
     * useNtcl false the group becomes current locally and the method returns "SUCCESS" before
     * touching the native layer. Otherwise the presence state picks full init, re-init after
     * teardown, or adding the group. Other results are "FAIL", "REG_FAIL" for a SignInException
     * and "IO_FAIL" for an IOException; "INITIALIZED" is returned only when initializeNts throws
     * ProxyException.
     */
    public static synchronized String signIn(org.json.JSONObject connection, boolean useNtcl)
    {
        if (connection == null) {
            return "FAIL";
        }
        String groupId;
        String userId;
        String peerId;
        try
        {
            groupId = connection.getString("groupId");
            userId = connection.getString("userId");
            peerId = connection.getString("peerId");
        } catch (JSONException e) {
            return "FAIL";
        }

        logInfo("signIn (start) - " + userId);

        if (!registered) {
            logError(">>> Not registered PC - " + userId);
            return "FAIL";
        }
        boolean otherUser = isOtherUser(groupId);
        // Read before any change, so it reflects whether the native layer already knew this group;
        // an IOException from the query counts as not stored.
        boolean groupStored = isGroupStored(groupId);
        if (otherUser) {
            logInfo("The other user signed in!! - " + userId);

            if (!currentGroupId.isEmpty()) {
                logInfo("Stop all download and action sessions");
                try
                {
                    getCurrentUserId();

                    // Switching users stops and deletes the sessions of the previously current
                    // group before the new group's data is loaded.
                    SessionCleaner.stopAndDeleteSessions(currentGroupId); } catch (Exception e) {
                    logErrorException(e.getMessage(), e);
                }

            }

        }
        else
        {
            logger.debug("The same user !!");
        }
        logInfo("Check the saved user connection info and set ");
        try
        {
            UserInfo.getOrCreate(groupId).init(connection); } catch (SignInException e) {
            logErrorException(e.getMessage(), e);
            UserInfo.removeUser(groupId);
            connectionStore.invalidate(userId, groupId, true);
            // The current group is cleared only when the failing group was itself current, so an
            // earlier active group stays active.
            if (groupId.equals(currentGroupId)) {
                currentGroupId = "";
            }
            return "REG_FAIL";
        }
        catch (JSONException e) {
            logErrorException(e.getMessage(), e);
            UserInfo.removeUser(groupId);
            connectionStore.invalidate(userId, groupId, true);
            if (groupId.equals(currentGroupId)) {
                currentGroupId = "";
            }
            return "FAIL";
        } catch (IOException e) {
            logError(e.getMessage());
            UserInfo.removeUser(groupId);
            connectionStore.invalidate(userId, groupId, true);
            if (groupId.equals(currentGroupId)) {
                currentGroupId = "";
            }
            return "IO_FAIL";
        }
        try {
            if (useNtcl) {
                String token = null;
                try {
                    token = connection.getString("token");
                } catch (JSONException e) {
                }
                // A network sign-in without a token is rejected and cleaned up the same way as a
                // load failure.
                if ((token == null) || (token.isEmpty())) {
                    logError("Token is null in conneciton info (/device/connection)");
                    UserInfo.removeUser(groupId);
                    connectionStore.invalidate(userId, groupId, true);
                    if (groupId.equals(currentGroupId)) {
                        currentGroupId = "";
                    }
                    return "FAIL";
                }
                connectionStore.login(userId, groupId, peerId, connection);
            } else if (connectionStore.getConnection() == null) {
                connectionStore.login(userId, groupId, peerId, connection);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        currentGroupId = groupId;

        // A group the native layer did not list gets a library update thread, started whether or
        // not the network steps below succeed.
        if (!groupStored) {
            Thread thread = new Thread(new SignInLibraryUpdater());
            thread.setName("ChangeUser Thread");
            thread.setDaemon(true);
            thread.start();
        }

        if (!useNtcl) {
            logInfo("Not using NTCL(local-only) - " + userId);
            return "SUCCESS";
        }
        PresenceState presenceState = PresenceState.NOT_INITIALIZED;
        try {
            presenceState = checkSameNtsConfig(groupId, connection);
        } catch (JSONException e) {
            logErrorException(e.getMessage(), e);
            String failure = "FAIL";

            UserInfo.removeUser(groupId);
            connectionStore.invalidate(userId, groupId, true);
            if (groupId.equals(currentGroupId)) {
                currentGroupId = "";
            }
            return failure;
        }

        String result = "INITIALIZED";
        // NOT_SAME_SERVER means the running core was set up with a different peer id. All groups
        // are torn down, stored connections whose peer or presence server differ from this one are
        // invalidated, and the core is initialized again for this connection.
        if ((presenceState == PresenceState.NOT_INITIALIZED) || (presenceState == PresenceState.NOT_SAME_SERVER))
        {
            if (presenceState == PresenceState.NOT_SAME_SERVER)
            {
                releaseAllGroups();
                removeMismatchedConnections(connection);
            }
            try {
                initializeNts(connection);
                result = "SUCCESS";
                setLoginStatus(LoginState.SIGNED_IN); } catch (ProxyException e) {
                logErrorException(e.getMessage(), e);
                setLoginStatus(LoginState.NTS_ERROR);
            } catch (ConnectException e) {
                String message = e.getMessage();
                int code = Integer.parseInt(message);

                // Unlike the auto path, a token failure here sets INVALID_TOKEN without
                // invalidating the stored connection.
                if ((code == PresenceErrorCode.INVALID_TOKEN_FAIL.getCode()) || (code == PresenceErrorCode.SCS_SERVER_SSO_FAIL.getCode()))
                {
                    logError("Fail to initializeNTS (" + userId + ") - " + message);
                    result = "FAIL";
                    setLoginStatus(LoginState.INVALID_TOKEN);
                } else if ((code != PresenceErrorCode.PRESENCE_FAIL.getCode()) && (code != PresenceErrorCode.LOGIN_FAIL.getCode()) && (code != PresenceErrorCode.ETC_INIT_FAIL.getCode()) &&
                        (code != PresenceErrorCode.SERVER_ERROR.getCode()) && (code != PresenceErrorCode.PRESENCE_CONNECT_FAIL.getCode()) && (code != PresenceErrorCode.SCA_ETC_FAIL.getCode()) &&
                        (code != PresenceErrorCode.SCS_CLIENT_SENDING_FAIL.getCode()) && (code != PresenceErrorCode.SCS_SERVER_RESPONSE_FAIL.getCode()) && (code != PresenceErrorCode.SCS_SERVER_CONNECT_FAIL.getCode()) &&
                        (code != PresenceErrorCode.SCS_SERVER_ERROR_FAIL.getCode()) && (code != PresenceErrorCode.SCS_PROXY_CONNECT_FAIL.getCode()) && (code != PresenceErrorCode.LOCK_OBTAIN_FAIL.getCode()) &&
                        (code != PresenceErrorCode.THREAD_CREATE_FAIL.getCode()) && (code != PresenceErrorCode.SOCKET_IO_FAIL.getCode()) && (code != PresenceErrorCode.MESSAGE_FAIL.getCode()) &&
                        (code != PresenceErrorCode.SCS_PROXY_RESPONSE_TIMEOUT.getCode()) && (code != PresenceErrorCode.INTERNAL_MESSAGE_BIND_FAIL.getCode()) && (code != PresenceErrorCode.INTERNAL_KEY_FAIL.getCode()))
                {
                    if (code == PresenceErrorCode.SCS_ALREADY_ADDED.getCode()) {
                        logError("이미 초기화된 상태" + code);
                        result = "SUCCESS";
                        setLoginStatus(LoginState.SIGNED_IN);
                    } else {
                        logError("Fail to initializeNTS (" + userId + ") - " + message);
                        result = "FAIL";
                    }
                } else {
                    logError("Presence 서버 연결 실패 또는 주소 오류, 로그인 실패, 기타 초기화 에러, Token 인증에러, SCA서버 에러 " + code);
                    result = "FAIL";
                    setLoginStatus(LoginState.NTS_ERROR);
                }

            }
            catch (JSONException e)
            {
                logErrorException(e.getMessage(), e);
                result = "FAIL";
            }
        }
        else if (presenceState == PresenceState.NOT_JOINED) {
            logInfo("Add the new group to the NTS proxy");
            try {
                addGroupNts(connection);
                result = "SUCCESS";
                connectionStore.updateUser(userId, groupId, connection);
                setLoginStatus(LoginState.SIGNED_IN); } catch (ConnectException e) {
                String message = e.getMessage();
                int code = Integer.parseInt(message);

                // These three codes fail the sign-in and invalidate the stored connection without
                // changing the login status.
                if ((code == ProxyErrorCode.INVALID_TOKEN_FAIL.getCode()) || (code == ProxyErrorCode.SCS_SERVER_SSO_FAIL.getCode()) || (code == ProxyErrorCode.SCS_SERVER_CONNECT_INIT_FAIL.getCode()))
                {
                    logError("Fail to addGroupNTS (" + userId + ") - " + message);
                    result = "FAIL";
                    connectionStore.invalidate(userId, groupId, true);
                } else if (isNtsConnectionError(code)) {
                    result = "FAIL";
                    logError("SCA 서버 응답 - SSO 인증 에러, SCA 서버 응답 수싞 실패, SCA 서버 접속 모듈 초기화 실패인 경우에만 재시도" + code);
                    setLoginStatus(LoginState.NTS_ERROR);
                } else if (code == ProxyErrorCode.SCS_ALREADY_ADDED.getCode()) {
                    logError("이미 초기화된 상태" + code);
                    result = "SUCCESS";
                    setLoginStatus(LoginState.SIGNED_IN);
                } else {
                    logError("Fail to addGroupNTS (" + userId + ") - " + message);
                    result = "FAIL";
                }

            }
            catch (JSONException e)
            {
                result = "FAIL";
                logErrorException(e.getMessage(), e);
            }
        }
        else
        {
            // SAME_CONFIG: this peer is already a member of the group, so nothing is sent to the
            // native layer.
            result = "SUCCESS";
            setLoginStatus(LoginState.SIGNED_IN);
        }
        refreshUserSettings();

        if (!currentGroupId.isEmpty()) {
            logInfo("Signed-in user: " + userId);
        }
        logInfo("signIn (end) - " + userId);

        return result;
    }


    /**
     * Signs a group out and returns "OK", "ERROR" for a missing group or user id, or "-702331"
     * when a step throws. The group is removed from the store and, if the core is running, from
     * the proxy. With no groups left the core is shut down and the status becomes SIGNED_OUT. If
     * the group was current, the first remaining group is logged in and made current.
     */
    public static synchronized String signOut2(String paramGroupId) {

        if ((paramGroupId == null) ||
                (paramGroupId.isEmpty())) {
            logError("Empty group ID");
            return "ERROR";
        }
        String userId = getUserIdByGroup(paramGroupId);
        if ((userId == null) || (userId.isEmpty())) {
            logError("Empty user ID");
            return "ERROR";
        }

        logInfo("signOut(start) - " + userId);

        String errorCode = "OK";
        try {

            connectionStore.logoutUser(userId, paramGroupId);

            if (ntclManager.isInitialized()) {
                logInfo("Remove the current group from the NTS proxy");
                removeGroupFromProxy(paramGroupId);
            }

            ArrayList groupIds = connectionStore.getGroupIds();
            if (groupIds.size() == 0) {
                setLoginStatus(LoginState.SIGNED_OUT);
                currentGroupId = "";
                synchronized (ntsLock) {
                    ntclManager.shutdown();
                }
            } else if (paramGroupId.equalsIgnoreCase(currentGroupId)) {
                // The first remaining stored group becomes current; with stored [A, B] and A
                // signed out, B is promoted.
                String nextGroupId = (String) groupIds.get(0);
                JSONObject nextConnection = connectionStore.getConnection(nextGroupId);
                String nextUserId;
                try {
                    nextUserId = nextConnection.getString("userId");
                } catch (JSONException e) {
                    // If the promoted group's connection cannot be read, no group is current and
                    // "OK" is still returned.
                    currentGroupId = "";

                    logError("signOut(end) - error in getting another userId");

                    return errorCode;
                }
                // getCurrentDeviceId reads the store's peer id after the logout above, and the
                // promoted group is logged in under it.
                connectionStore.login(nextUserId, nextGroupId, getCurrentDeviceId(), nextConnection);

                currentGroupId = nextGroupId;
            }
        } catch (Exception e) {
            logErrorException(e.getMessage(), e);
            errorCode = "-702331";
        }

        logInfo("signOut(end)");

        return errorCode;
    }

    public static void setUserInfo(JSONObject settings, String groupId)
    {
        UserInfo userInfo = UserInfo.getExisting(groupId);
        userInfo.setFolders(settings);
    }

    public static JSONObject getUserInfo(String groupId)
    {
        JSONObject settings = null;

        UserInfo userInfo = UserInfo.getExisting(groupId);
        settings = userInfo.getFolders();
        return settings;
    }

    /**
     * Returns the save directory for a media tab. checkFoldersChanged runs first so folders
     * deleted from disk are dropped before one is picked. MUSIC, VIDEO and PHOTO map to the
     * matching savefolders key, DOC maps to "file", and FILE or FILES map to the shared default
     * folder. Any other tab, or settings with no "folders" entry, falls back to the user's default
     * folder path.
     */
    public static String getSaveFolder(final String currentTab, final String groupId)
    {
        String saveDir = "";
        JSONObject folders = null;
        JSONObject saveFolders = null;

        logInfo("currentTab:" + currentTab);

        checkFoldersChanged(groupId);

        UserInfo userInfo = UserInfo.getExisting(groupId);
        String userId = userInfo.getUserId();
        logError("userId:" + nullToText(userId));
        if (userInfo.getFolders().isNull("folders"))
        {
            logError("Fail to get save folders");
            saveDir = UserInfo.getDefaultFolderPath(userId);
        }
        else
        {
            folders = userInfo.getFolders().getJSONObject("folders");
            // When there is no savefolders entry, or the chosen key is null, the result stays the
            // empty string.
            if (!folders.isNull("savefolders")) {
                saveFolders = folders.getJSONObject("savefolders");
                if (currentTab.equalsIgnoreCase("MUSIC")) {
                    if (!saveFolders.isNull("music")) {
                        saveDir = saveFolders.getString("music");
                    }
                } else if (currentTab.equalsIgnoreCase("VIDEO")) {
                    if (!saveFolders.isNull("video")) {
                        saveDir = saveFolders.getString("video");
                    }
                } else if (currentTab.equalsIgnoreCase("PHOTO")) {
                    if (!saveFolders.isNull("photo")) {
                        saveDir = saveFolders.getString("photo"); }
                } else if (currentTab.equalsIgnoreCase("DOC")) {
                    if (!saveFolders.isNull("file")) {
                        saveDir = saveFolders.getString("file"); }
                } else if ((currentTab.equalsIgnoreCase("FILE")) || (currentTab.equalsIgnoreCase("FILES"))) {
                    if (!folders.getJSONObject("sharedfolders").isNull("defaultfolder")) {
                        saveDir = folders.getJSONObject("sharedfolders").getString("defaultfolder"); }
                } else {
                    logError("Invalid currentTab : " + currentTab);
                    saveDir = UserInfo.getDefaultFolderPath(userId);
                }
            }

        }

        logInfo("saveDir:" + saveDir);

        return saveDir;
    }

    /**
     * Builds and creates <save folder>/Auto Upload/<folderName>; for a save folder "D:\Media" and
     * folder name "Phone" the result is "D:\Media\Auto Upload\Phone". Returns null when no save
     * folder is set, JSON lookup fails or the directories cannot be created.
     */
    public static File getAutoUploadDir(final String currentTab, final String folderName, final String groupId)
    {
        String saveDir = "";

        try {
            saveDir = getSaveFolder(currentTab, groupId);
        } catch (JSONException e) {
        }

        if ((saveDir == null) || (saveDir.isEmpty())) {
            return null;
        }

        String saveFile = saveDir + File.separator + "Auto Upload";
        File uploadDir = new File(saveFile, folderName);
        if ((!uploadDir.exists()) && (!uploadDir.mkdirs())) {
            return null;
        }

        return uploadDir;
    }

    public static void setUserLongValue(long value, String groupId)
    {
        try {
            UserInfo userInfo = UserInfo.getExisting(groupId);
            userInfo.setVersionUncheckDate(value);
        } catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }
    }

    /**
     * Asks UserInfo whether a version check is due at the given time; any failure answers true, so
     * errors lean toward checking.
     */
    public static boolean updateUserFlag(final long value, final String groupId)
    {
        try
        {
            final UserInfo userInfo = UserInfo.getExisting(groupId);
            return userInfo.isVersionCheckDue(value);
        }
        catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }
        return true;
    }

    public static boolean hasConnectionInfo()
    {
        return connectionStore.isShowUserAgentPopup();
    }

    public static void setUaPopupVisible(boolean visible)
    {
        connectionStore.setShowUserAgentPopup(visible);

        logInfo("set UA popup visible: " + visible);
    }

    /**
     * Reads the folder-traverse setting for the group, answering "OFF" when the user data cannot
     * be read.
     */
    public static String getUserSetting(String groupId)
    {
        try {
            UserInfo userInfo = UserInfo.getExisting(groupId);
            return userInfo.getAllowFolderTraverse();
        }
        catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }

        return "OFF";
    }

    /**
     * Writes the setting only when it differs, compared case-insensitively, so "on" over a stored
     * "ON" changes nothing.
     */
    public static void setFolderTraverseAllowed(String param, String groupId)
    {
        UserInfo userInfo = null;

        if ((param == null) || (param.isEmpty())) {
            logError("set folderTraverseAllowed parameter is null!!!");
            return;
        }

        userInfo = UserInfo.getExisting(groupId);
        if (!userInfo.getAllowFolderTraverse().equalsIgnoreCase(param)) {
            userInfo.setAllowFolderTraverse(param);
        }

        logInfo("Default folderTraverseAllowed: " + param);
    }

    /**
     * Replaces the user's default-folder shortcut. The old shortcut file, found under the group's
     * stored user id, is deleted first; then a new one is created for the given user and recorded.
     * Blank arguments are logged and ignored, and errors are logged without being rethrown.
     */
    public static void setDefaultFolder(final String defaultFolder, final String userId, final String groupId)
    {
        try
        {
            if ((defaultFolder == null) || (defaultFolder.isEmpty())) {
                logError("set defaultFolder defaultFolder parameter is null!!!");
                return;
            }
            if ((userId == null) || (userId.isEmpty())) {
                logError("set defaultFolder userId parameter is null!!!");
                return;
            }
            if ((groupId == null) || (groupId.isEmpty())) {
                logError("set defaultFolder groupId parameter is null!!!");
                return;
            }

            UserInfo userInfo = UserInfo.getExisting(groupId);

            JSONObject shortcuts = userInfo.getDefaultLink();
            if (!shortcuts.isNull(getUserIdByGroup(groupId))) {
                String oldShortcut = shortcuts.getString(getUserIdByGroup(groupId));
                File oldShortcutFile = new File(oldShortcut);
                oldShortcutFile.delete();
            }

            String shortcut = DeviceXmlParser.createShortcut(userId, defaultFolder);
            userInfo.setDefaultLink(shortcut, userId);
        } catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }
    }

    /**
     * Peer id of this device from the store, or "" when reading it throws.
     */
    public static String getCurrentDeviceId()
    {
        try
        {
            return connectionStore.getPeerId(); } catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }return "";
    }

    /**
     * User id of the current group, or "" when no group is current or its user data cannot be
     * read.
     */
    public static String getCurrentUserId()
    {
        try
        {
            if (currentGroupId.isEmpty()) {
                return "";
            }
            return UserInfo.getExisting(currentGroupId).getUserId();
        }
        catch (NullPointerException e) {
            return "";
        } catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }return "";
    }


    public static String getCurrentGroupId()
    {
        return currentGroupId;
    }

    public static ArrayList getConnectionGroupIds()
    {
        return connectionStore.getGroupIds();
    }

    /**
     * Collects the user id of every stored group; connections without a userId are logged and
     * skipped.
     */
    public static ArrayList getUserIds()
    {
        ArrayList groupIds = connectionStore.getGroupIds();
        ArrayList userIds = new ArrayList();

        for (Iterator iterator = groupIds.iterator(); iterator.hasNext(); ) { String groupId = (String) iterator.next();
            JSONObject connection = connectionStore.getConnection(groupId);
            try {
                String userId = connection.getString("userId");
                userIds.add(userId);
            } catch (JSONException e) {
                logErrorException(e.getMessage(), e);
            } }
        return userIds;
    }

    /**
     * Maps each inactive-user key in the store to its stored peer id.
     */
    public static ArrayList getPeerIds()
    {
        ArrayList keys = connectionStore.getInactiveUserIds();
        ArrayList peerIds = new ArrayList();

        for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            String peerId = connectionStore.getInactiveUserId(key);

            peerIds.add(peerId);
        }

        return peerIds;
    }

    /**
     * Returns "" for a blank group id, for a connection without userId, and for any other
     * exception during the lookup.
     */
    public static String getUserIdByGroup(String groupId)
    {
        if ((groupId == null) || (groupId.isEmpty())) {
            return "";
        }
        JSONObject connection = connectionStore.getConnection(groupId);
        try {
            return connection.getString("userId");
        }
        catch (JSONException e) {
            logErrorException(e.getMessage(), e);
            return "";
        }
        catch (Exception e) {
        }
        return "";
    }

    /**
     * First stored group whose user id matches, compared case-insensitively; "" when none matches
     * or the lookup throws, for example on a null user id.
     */
    public static String getGroupIdByUser(String userId)
    {
        try
        {
            ArrayList groupIds = connectionStore.getGroupIds();
            for (Iterator iterator = groupIds.iterator(); iterator.hasNext(); ) { String groupId = (String) iterator.next();
                String groupUserId = getUserIdByGroup(groupId);
                if (userId.equalsIgnoreCase(groupUserId))
                    return groupId;
            }
        }
        catch (Exception e) {
            return "";
        }

        return "";
    }

    public static JSONObject getConnectionInfo(String groupId)
    {
        if ((groupId == null) || (groupId.isEmpty())) {
            return new JSONObject();
        }
        return connectionStore.getConnection(groupId);
    }

    public static String extractGroupId(HttpServletRequest request)
    {
        String streamClass = "";
        try
        {
            String groupId;

            if (((groupId = request.getHeader("GUID")) != null) && (!groupId.isEmpty())) {
                if (groupId.length() == 10) {
                    return groupId;
                }
                logError("#[extractGroupId] group Id is invalid length - " + groupId.length() + ", " + groupId);
            }

            String parameter;
            if (((parameter = request.getParameter("GUID")) != null) && (!parameter.isEmpty()) && (parameter.length() == 10))
            {
                return parameter;
            }

            String remoteAddress = request.getRemoteAddr().toLowerCase();
            if (!remoteAddress.equals("0.0.0.0"))
            {
                if (currentGroupId.isEmpty()) {
                    logError("#[extractGroupId] the current group Id is empty");
                    return null;
                }
                return currentGroupId;
            }

            ServletInputStream inputStream = request.getInputStream();
            // The stream's class name is recorded only so the error log can show which kind of
            // request failed.
            streamClass = inputStream.getClass().toString();

            // Jetty's current connection is bound to the thread handling the request, so this
            // lookup works only on that thread.
            Request baseRequest = HttpConnection.getCurrentConnection().getRequest();
            HttpConnection httpConnection = baseRequest.getConnection();
            EndPoint endPoint = httpConnection.getEndPoint();
            Object transport = endPoint.getTransport();
            if ((transport instanceof NtclTransport)) {
                NtclTransport ntclTransport = (NtclTransport)transport;
                groupId = ntclTransport.getGroupId();
                logger.debug("@@@ NTCL groupId is " + groupId);
            }

            if ((groupId == null) || (groupId.isEmpty())) {
                logError("#[extractGroupId] can't get the id from the nts connection");
                return null;
            }

            return groupId;
        } catch (Exception e) {
            logError("[extractGroupId] - wrong request (" + streamClass + ")");
            logErrorException(e.getMessage(), e);

            return null;
        }
    }

    public static String extractGroupIdForSecurity(final HttpServletRequest request)
    {
        String streamClass = "";
        try
        {
            String groupId;

            groupId = request.getRemoteAddr().toLowerCase().equals("0.0.0.0") ? null : request.getHeader("GUID");
            if ((groupId != null) && (!groupId.isEmpty())) {
                if (groupId.length() == 10) {
                    return groupId;
                }

                logError("#[extractGroupIdForSecurity] group Id is invalid length - " + groupId.length() + ", " + groupId);
            }

            String remoteAddress = request.getRemoteAddr().toLowerCase();
            if (!remoteAddress.equals("0.0.0.0")) {
                logError("#[extractGroupIdForSecurity] G header missing in the localhost request - " + request.getRequestURI().trim());
                throw new Exception("Mantdatory http header missing");
            }

            ServletInputStream inputStream = request.getInputStream();
            streamClass = inputStream.getClass().toString();

            Request baseRequest = HttpConnection.getCurrentConnection().getRequest();
            HttpConnection httpConnection = baseRequest.getConnection();
            EndPoint endPoint = httpConnection.getEndPoint();
            Object transport = endPoint.getTransport();
            if ((transport instanceof NtclTransport)) {
                NtclTransport ntclTransport = (NtclTransport)transport;
                groupId = ntclTransport.getGroupId();
            }

            if ((groupId == null) || (groupId.isEmpty())) {
                logError("#[extractGroupIdForSecurity] can't get the id from the nts connection");
                throw new Exception("Can't get id from the nts connection");
            }

            return groupId;
        }
        catch (Exception e)
        {
            logError("[extractGroupIdForSecurity] - wrong request (" + streamClass + ")");
            logErrorException(e.getMessage(), e);

            return null;
        }
    }

    /**
     * Stops outgoing transfers and download sessions for every stored group, then shuts the native
     * core down under ntsLock; the shutdown runs even if stopping a group throws.
     */
    public static synchronized void releaseAllGroups()
    {
        try
        {
            ArrayList groupIds = connectionStore.getGroupIds();

            for (Iterator iterator = groupIds.iterator(); iterator.hasNext(); ) { String groupId = (String) iterator.next();

                ExternalGatewayService.stopAllTransmitters(groupId);
                SessionCleaner.stopDownloadSessions(groupId);
            }
        } catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }

        synchronized (ntsLock) {
            ntclManager.shutdown();
        }
    }

    /**
     * Names of this group's other devices that the native layer currently lists as peers. It
     * intersects the gateway's device-name map, with this device removed, with the live peer list.
     * Example: devices {p1: "Laptop", p2: "Tablet"} and peers [p2, p3] give {p2: "Tablet"}.
     * Returns an empty map on any failure.
     */
    public static HashMap getPeerNames(String groupId) {

        HashMap allDevices = StorageGateway.getUserDevices(groupId);
        if (allDevices == null) {
            return new HashMap();
        }

        allDevices.remove(getCurrentDeviceId());
        Vector peers = new Vector();

        try {
            ntclManager.getGroupPeerList(groupId, peers);
        } catch (IOException e) {
            return new HashMap();
        }
        HashMap peerNames = new HashMap();
        for (Iterator iterator = peers.iterator(); iterator.hasNext(); ) { PeerInfo peerInfo = (PeerInfo) iterator.next();
            String peerName = (String)allDevices.get(peerInfo.getPeer_id());
            if (peerName != null) {
                peerNames.put(peerInfo.getPeer_id(), peerName);
            }
        }

        return peerNames;
    }

    /**
     * Finds configured folders that no longer exist as directories, clears them from the media
     * library and removes them from the user's settings. When the settings report a removal, the
     * library is rescanned over the remaining folders. Returns true when at least one folder was
     * missing.
     */
    public static boolean checkFoldersChanged(final String groupId)
    {
        boolean changed;
        if ((groupId == null) || (groupId.isEmpty())) {
            return false;
        }
        changed = false;
        try {
            SharePlayLibraryManager libraryManager = SharePlayLibraryManager.getInstance(groupId);
            ArrayList removedFolders = new ArrayList();
            ArrayList folders = getFolderPaths(groupId);
            for (Iterator iterator = folders.iterator(); iterator.hasNext(); ) { String folder = (String) iterator.next();
                File folderFile = new File(folder);
                if ((!folderFile.exists()) || (!folderFile.isDirectory())) {
                    logInfo("FolderChanged - " + folder + " has been removed or changed");
                    changed = true;

                    removedFolders.add(folder);
                } }
            if (changed) {
                if (removedFolders.size() > 0) {
                    libraryManager.clearLibrary(removedFolders);
                }

                UserInfo userInfo = UserInfo.getExisting(groupId);
                boolean removed;
                if (removed = userInfo.changeFolders(removedFolders)) {
                    ArrayList currentFolders = getFolderPaths(groupId);
                    SharePlayLibraryManager.getInstance(groupId).rescanLibrary(currentFolders);
                }
            } } catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }
        return changed;
    }

    public static String getServerNameOrEmpty()
    {
        try
        {
            return connectionStore.getCodecServer();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Codec pack info JSON from the codec server, or null on error.
     */
    private static JSONObject getCodecPackInfo()
    {
        String server = getServerNameOrEmpty();
        try
        {
            return CodecPackClient.getInfoJson(server); } catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }
        return null;
    }

    public static CodecPackInfo getCodecPackDetail()
    {
        String server = getServerNameOrEmpty();
        try
        {
            return CodecPackClient.getInfo(server); } catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }return null;
    }

    /**
     * Returns the codec pack "Url" when present and non-empty, otherwise the codec server name,
     * otherwise "".
     */
    public static String getCodecPackUrl()
    {
        try
        {
            JSONObject codecPackInfo = getCodecPackInfo();
            if ((codecPackInfo != null) && (codecPackInfo.has("Url"))) {
                String url = codecPackInfo.getString("Url");
                if ((url != null) && (!url.isEmpty())) {
                    return url;
                }
                logError("CodecPack Url Tag Valud is null");
            } else {
                logError("No CodecPack Url Tag");
            }
        } catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }try
        {
            return connectionStore.getCodecServer();
        } catch (Exception e) {
        }
        return "";
    }

    public static String getServerName()
    {
        try
        {
            return connectionStore.getStorageGateway();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Falls back to a fixed default portal URL when the store cannot supply one.
     */
    public static String getServerUrl()
    {
        try
        {
            return connectionStore.getUserPortal();
        } catch (Exception e) {
        }
        return "http://nimbusshare.example";
    }

    /**
     * Returns the stored PC type. When it is not "spc pc", the model name is probed at most once
     * per 60 seconds, and a non-empty model name sets the type and re-reads it. Two calls 30
     * seconds apart probe only once.
     */
    public static String getDeviceType()
    {
        String deviceType = connectionStore.getPcType();

        if (!deviceType.equals("spc pc"))
        {
            long now = System.currentTimeMillis();
            if (now - lastCheckTime >= 60000L)
            {
                String modelName = NetworkUtil.getModelName();
                if (!modelName.isEmpty()) {
                    connectionStore.setPcType(true);
                    deviceType = connectionStore.getPcType();
                }
                lastCheckTime = now;
            }
        }
        return deviceType;
    }

    public static void setDeviceMode(boolean enabled)
    {
        connectionStore.setPcType(enabled);
    }

    public static boolean isSpcPc()
    {
        if (getDeviceType().equals("spc pc")) {
            return true;
        }
        return false;
    }

    public static String getRemoteWakeupMode()
    {
        if (wakeupManager.isRemoteWakeUpPossible())
        {
            return connectionStore.getRemoteWakeup();
        }
        return "OFF";
    }

    /**
     * Persists the wake-up mode and enables wake-up when the mode is exactly "ON". Returns 999 for
     * a missing mode, 2001 when this PC cannot wake remotely, and otherwise the manager's result.
     */
    public static int setRemoteWakeup(String mode)
    {
        int result = 999;
        if ((mode == null) || (mode.isEmpty())) {
            logError("RemoteWakeup parameter is null!!!");
        } else if (wakeupManager.isRemoteWakeUpPossible()) {
            connectionStore.setRemoteWakeup(mode);

            logInfo("Default RemoteWakeup: " + mode);

            boolean enabled = mode.equals("ON");
            result = wakeupManager.enableRemoteWakeUp(enabled); } else {
            logError("RemoteWakeup not supported PC");

            result = 2001;
        }
        return result;
    }

    public static String getPowerSaveMode()
    {
        return connectionStore.getPowersave(); }
    /**
     * Only stores and logs the setting; enablePowerSave and disablePowerSave are what change the
     * OS behaviour.
     */
    public static void setPowerSaveMode(String param) {
        if ((param == null) || (param.isEmpty())) {
            logError("PowerSave Mode parameter is null!!!");
        } else {
            connectionStore.setPowersave(param);

            logInfo("Default PowerSaveMode: " + param);

        }
    }

    public static boolean isPowerSaveEnabled()
    {
        return powerSaveMode;
    }

    /**
     * Blocks system sleep on Windows and macOS; on other systems only the flag changes.
     */
    public static void disablePowerSave()
    {
        synchronized (powerLock) {
            logInfo(">>> PowerSaveMode: Off");
            if (OS.getType() == OS.OSType.Windows) {
                PowerManager.SetPowerMode(PowerManager.BlockMode.SleepMode);
            }
            else if (OS.getType() == OS.OSType.MAC_OS_X) {
                PowerManager.preventSystemSleep();
            }

            powerSaveMode = false;
        }
    }

    public static void enablePowerSave()
    {
        synchronized (powerLock) {
            logInfo("<<< PowerSaveMode: ON");
            if (OS.getType() == OS.OSType.Windows) {
                PowerManager.SetPowerMode(PowerManager.BlockMode.None);
            }
            else if (OS.getType() == OS.OSType.MAC_OS_X) {
                PowerManager.allowSystemSleep();
            }

            powerSaveMode = true;
        }
    }

    /**
     * Invalidates stored groups whose peer id or presence server differs from the new connection,
     * compared case-insensitively, so only groups that match the re-initialized core stay stored.
     * Entries that cannot be read are skipped.
     */
    private static void removeMismatchedConnections(JSONObject connection)
    {
        try
        {
            String peerId = connection.getString("peerId");
            String presenceServer = connection.getString("presenceServer");
            ArrayList groupIds = connectionStore.getGroupIds();
            for (Iterator iterator = groupIds.iterator(); iterator.hasNext(); ) { String groupId = (String) iterator.next();
                try {
                    JSONObject stored = getConnectionInfo(groupId);
                    String storedUserId = stored.getString("userId");
                    String storedPeerId = stored.getString("peerId");
                    String storedPresenceServer = stored.getString("presenceServer");
                    if ((!peerId.equalsIgnoreCase(storedPeerId)) || (!presenceServer.equalsIgnoreCase(storedPresenceServer))) {
                        connectionStore.invalidate(storedUserId, groupId, true);
                    }
                } catch (JSONException e) {
                } }
        } catch (JSONException e) {
        }
    }

    /**
     * Builds the native core configuration from a connection and initializes the core under
     * ntsLock, first starting the proxy if it is not running. The connection must hold groupId,
     * peerId, presenceServer, STUNServer, userId, GUID and token, or a JSONException is thrown.
     * Connect errors carry a numeric code as their message.
     */
    private static void initializeNts(JSONObject connection)
            throws ConnectException, JSONException, ProxyException
    {
        synchronized (ntsLock)
        {
            if (!proxyHandler.isInitialized()) {
                initializeNtsProxy();
            }

            if (ntclManager.isInitialized()) {
                logInfo("Already Initialized");
                // If the core is already up, a ConnectException with a numeric message is thrown
                // so callers run it through their usual code mapping.
                throw new ConnectException("-98");
            }

            try
            {
                String groupId = connection.getString("groupId");
                String peerId = connection.getString("peerId");
                String presenceServer = connection.getString("presenceServer");
                String stunServer = connection.getString("STUNServer");
                String userId = connection.getString("userId");
                logInfo("InitializeNTS (start) - " + userId);
                String guid = connection.getString("GUID");
                String token = connection.getString("token");
                String tokenSecret = null;
                char authType = ' ';

                // A STUN address containing "stg-" switches the process to staging; nothing here
                // switches it back, and server_type is set from that flag below.
                boolean staging = stunServer.contains("stg-");
                if (staging) {
                    SystemPaths.setStaging(true);
                }
                if (connection.has("tokenSecret")) {
                    tokenSecret = connection.getString("tokenSecret");
                }

                if (connection.has("authType")) {
                    // The JSON integer is narrowed to char; when authType is absent the value 3 is
                    // used.
                    authType = (char)connection.getInt("authType");
                } else {
                    authType = '\003';
                }

                String countryCode = null;
                // A STUN address such as "host:3478" splits into host and port. A missing or
                // non-numeric port makes parseInt throw, and the fixed fallback char below is used
                // instead.
                String[] stunServers = splitHostPort(stunServer);


                char stunPort;
                try
                {
                    stunPort = (char)Integer.parseInt(stunServers[1]);
                }
                catch (NumberFormatException e)
                {
                    stunPort = 'S';
                }
                String[] presenceServers = splitHostPort(presenceServer);

                char presencePort;
                try
                {
                    presencePort = (char)Integer.parseInt(presenceServers[1]);
                }
                catch (NumberFormatException e)
                {
                    presencePort = 'P';
                }
                if (connection.has("CC")) {
                    countryCode = connection.getString("CC");
                }

                File logDir = new File(SystemPaths.baseDir + File.separator + "Logs");
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }

                // Clears any leftover core state before the new configuration is applied.
                ntclManager.shutdown();
                CoreConfig localCoreConfig = new CoreConfig();

                localCoreConfig.setPeer_id(peerId);
                localCoreConfig.setInstance_id("YOUR_APP_ID");
                localCoreConfig.setService_port('\u13c2');
                localCoreConfig.setPresence_domain(presenceServers[0]);
                localCoreConfig.setPresence_port(presencePort);
                localCoreConfig.setStun_domain(stunServers[0]);
                localCoreConfig.setStun_port(stunPort);
                localCoreConfig.setGroup_id(groupId);
                // Log level 4 is passed as 5; every other level passes through unchanged, so 3
                // stays 3.
                localCoreConfig.setLog_level(SystemPaths.logLevel == 4 ? (char)(SystemPaths.logLevel + '\001') : (char)SystemPaths.logLevel);

                localCoreConfig.setLog_path(SystemPaths.baseDir + File.separator + "Logs");
                localCoreConfig.setAuth_type(authType);
                localCoreConfig.setEmail(userId);
                localCoreConfig.setGuid(guid);
                localCoreConfig.setAppid("YOUR_APP_ID");
                localCoreConfig.setToken(token);

                if (tokenSecret != null)
                    localCoreConfig.setToken_secret(tokenSecret);
                else {
                    localCoreConfig.setToken_secret("");
                }
                localCoreConfig.setProxy_port_instance(proxyHandler.getPortInstance());
                localCoreConfig.setCtimeout_sec_tcp(2);
                localCoreConfig.setCtimeout_sec_udp(3);
                localCoreConfig.setCtimeout_sec_turn(10);
                // A country code is sent when the connection has one; otherwise the mcc is set to
                // -1.
                if ((countryCode != null) && (!countryCode.isEmpty())) {
                    localCoreConfig.setCc(countryCode);
                } else {
                    localCoreConfig.setMcc(-1);
                }
                localCoreConfig.setFwk_target('\000');

                localCoreConfig.setServer_type(SystemPaths.isStaging() ? (char)1 : '\000');
                localCoreConfig.setApp_secret("");

                ntclManager.initialize(localCoreConfig);
            } catch (ConnectException e) {
                String message = e.getMessage();

                int code = Integer.parseInt(message);
                // On any code other than already-added, the core is shut down so a failed init
                // leaves nothing half-started; the exception is rethrown either way.
                if (code == PresenceErrorCode.SCS_ALREADY_ADDED.getCode())
                    logInfo("Already Initialized");
                else {
                    logError("Fail to initialize NTS: " + e.getMessage());
                    ntclManager.shutdown();
                }

                throw e;
            } catch (JSONException e) {
                logErrorException(e.getMessage(), e);

                throw e;
            }
        }

        logInfo("InitializeNTS (end)");
    }

    /**
     * Adds a further group to the running core under ntsLock, using the connection's auth data.
     * authType defaults to 3, and the country code and mcc are fixed. Connect and JSON errors are
     * logged and rethrown.
     */
    private static void addGroupNts(JSONObject connection)
            throws ConnectException, JSONException
    {
        synchronized (ntsLock) {
            String groupId;
            try {
                groupId = connection.getString("groupId");
                String userId = connection.getString("userId");
                String guid = connection.getString("GUID");
                String token = connection.getString("token");
                String tokenSecret = null;
                char authType = '\003';

                logInfo("addGroupNTS (start) - " + userId);

                if (connection.has("tokenSecret")) {
                    tokenSecret = connection.getString("tokenSecret");
                }

                if (connection.has("authType")) {
                    authType = (char)connection.getInt("authType");
                } else {
                    authType = '\003';
                }

                GroupAuthConfig localGroupConfig = new GroupAuthConfig();

                localGroupConfig.setGroup_id(groupId);
                localGroupConfig.setAuth_type(authType);
                localGroupConfig.setEmail(userId);
                localGroupConfig.setGuid(guid);
                localGroupConfig.setToken(token);
                if (tokenSecret != null)
                    localGroupConfig.setToken_secret(tokenSecret);
                else {
                    localGroupConfig.setToken_secret("");
                }
                localGroupConfig.setMcc(-1);
                localGroupConfig.setCc("KOR");

                localGroupConfig.setFwk_target('\000');

                localGroupConfig.setServer_type(SystemPaths.isStaging() ? (char)1 : '\000');
                ntclManager.addGroup(localGroupConfig);
            } catch (ConnectException e) {
                String message = e.getMessage();

                int code = Integer.parseInt(message);

                if (code == ProxyErrorCode.SCS_ALREADY_ADDED.getCode())
                    logError("Already added");
                else {
                    logError("Fail to add group to NTS Proxy: " + e.getMessage());
                }

                throw e;
            } catch (JSONException e) {
                logErrorException(e.getMessage(), e);

                throw e;
            } finally {
                logInfo("addGroupNTS (end)");
            } }
    }

    /**
     * Removes a group from the native layer. The no-more-remove status code counts as removed and
     * also shuts the core down; any other connect error returns false.
     */
    private static boolean removeGroupFromProxy(String groupId)
    {
        boolean removed = false;
        try {
            ntclManager.removeGroup(groupId);
            removed = true;
        } catch (ConnectException e) {
            String message = e.getMessage();
            int code = Integer.parseInt(message);
            if (code == RemoveStatusCode.SCS_NO_MORE_REMOVE.getCode()) {
                removed = true;
                ntclManager.shutdown();
            }
        }

        return removed;
    }

    /**
     * Compares the running core with a connection. NOT_INITIALIZED when the core is down or has no
     * config for its group. NOT_SAME_SERVER when the peer ids differ; only the peer id is
     * compared, and the presence address is used just for the log. Otherwise SAME_CONFIG if this
     * peer appears in the group's peer list, else NOT_JOINED; a failed peer-list query also gives
     * NOT_JOINED.
     */
    private static PresenceState checkSameNtsConfig(String groupId, JSONObject connection)
    {
        logInfo("checkSameNTSConfig (start)");

        if (!ntclManager.isInitialized()) {
            logError("NTCL is not initialized");
            return PresenceState.NOT_INITIALIZED;
        }
        synchronized (ntsLock) {
            String peerId = connection.getString("peerId");
            String presenceServer = connection.getString("presenceServer");
            CoreConfig localNtclConfig = SecLibManager.getCoreConfig(ntclManager.getGroupId());
            if (localNtclConfig == null) {
                logError("NTCL initialized config is null");
                return PresenceState.NOT_INITIALIZED;
            }

            String presence_domain1 = localNtclConfig.getPresence_domain();
            String presencePort = Short.toString((short) localNtclConfig.getPresence_port());
            String presenceAddress = presence_domain1 + ":" + presencePort;
            if (!peerId.equalsIgnoreCase(localNtclConfig.getPeer_id())) {
                logError("checkSameNTSConfig - different server (" + presenceAddress + " vs. " + presenceServer);
                logInfo("checkSameNTSConfig (end)");
                return PresenceState.NOT_SAME_SERVER;
            }

            PresenceState presenceState = PresenceState.NOT_JOINED;
            Vector peers = new Vector();
            try {

                ntclManager.getGroupPeerList(groupId, peers);

                for (int j = 0; j < peers.size(); j++) {
                    PeerInfo peerInfo = (PeerInfo)peers.get(j);
                    if (peerInfo.getPeer_id().equalsIgnoreCase(peerId)) {
                        presenceState = PresenceState.SAME_CONFIG;
                    }
                }
            } catch (IOException e) {
                logError("checkSameNTSConfig - getGroupPeerList : " + e.getMessage());
            }

                return presenceState;

        }
    }

    /**
     * Starts the proxy process with a fixed app port and the same log mapping as the core. A
     * ProxyException with a negative code is rethrown; a non-negative code returns false, so the
     * caller carries on.
     */
    private static boolean initializeNtsProxy() throws ProxyException
    {
        logInfo("InitializeNTSProxy (start)");

        ProxyConfig localProxyConfig = new ProxyConfig();

        localProxyConfig.setBindport_app('\u235a');
        localProxyConfig.setNetwork_type('\000');
        localProxyConfig.setLoglevel(SystemPaths.logLevel == 4 ? (char)(SystemPaths.logLevel + '\001') : (char)SystemPaths.logLevel);
        localProxyConfig.setLogpath(SystemPaths.baseDir + File.separator + "Logs");
        try {
            proxyHandler.initialize(localProxyConfig);
        } catch (ProxyException e) {
            int errorCode = e.getErrorCode();
            if (errorCode < 0)
            {
                logError("Fail to initialize NTS Proxy" + errorCode);
                throw e;
            }

            return false;
        } finally {
            logInfo("InitializeNTSProxy (end)");
        }

        return true;
    }

    /**
     * True when no group is current or a different group, compared case-insensitively, is current.
     */
    private static boolean isOtherUser(String groupId)
    {
        try
        {
            if ((!currentGroupId.isEmpty()) && (currentGroupId.equalsIgnoreCase(groupId))) {
                return false;
            }
            return true; } catch (Exception e) {
            logErrorException(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Asks the native layer for its group list and checks for this id case-insensitively; an
     * IOException counts as not stored.
     */
    private static boolean isGroupStored(String groupId)
    {
        Vector groups = new Vector();
        try
        {
            SecLibManager networkInfo = SecLibManager.getInstance();
            networkInfo.getGroupList(groups);

            for (Iterator iterator = groups.iterator(); iterator.hasNext(); ) { String storedGroupId = (String) iterator.next();
                if (storedGroupId.equalsIgnoreCase(groupId))
                    return true;
            }
        } catch (IOException e) {
            return false;
        }

        return false;
    }

    /**
     * Summary of the current connection for callers: peerId, presenceServer, STUNServer and GUID,
     * where GUID is the current group id. Returns null when the core is down, no current
     * connection is stored or a key is missing.
     */
    public static JSONObject getCurrentConnectionInfo()
    {
        JSONObject currentConnection = null;
        JSONObject info = null;

        if (ntclManager.isInitialized()) {
            info = new JSONObject();
            try
            {
                // Locks the same monitor as the synchronized static methods, so the read does not
                // interleave with signIn or signOut2.
                synchronized (SignInManager.class) {
                    currentConnection = connectionStore.getConnection();
                }
                if (currentConnection != null) {
                    String presenceServer = currentConnection.getString("presenceServer");
                    String stunServer = currentConnection.getString("STUNServer");
                    info.put("peerId", currentConnection.getString("peerId"));
                    info.put("presenceServer", presenceServer);
                    info.put("STUNServer", stunServer);

                    info.put("GUID", currentGroupId);
                } else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return info;
    }

    /**
     * Lists the user's folders in a fixed order: file, music, photo and video save folders, then
     * each shared folder, then the default folder. Duplicates are kept, and an error returns
     * whatever was collected before it.
     */
    public static ArrayList getFolderPaths(String groupId)
    {
        ArrayList folderPaths = new ArrayList();
        UserInfo userInfo;
        JSONArray sharedFolders;
        try {
            userInfo = UserInfo.getExisting(groupId);

            if ((userInfo.getFolders() == null) || (userInfo.getFolders().isNull("folders")))
            {
                return folderPaths;
            }

            JSONObject folders = userInfo.getFolders().getJSONObject("folders");

            if (!folders.isNull("savefolders")) {
                JSONObject saveFolders = folders.getJSONObject("savefolders");
                if (!saveFolders.isNull("file"))
                    folderPaths.add(saveFolders.getString("file"));
                if (!saveFolders.isNull("music"))
                    folderPaths.add(saveFolders.getString("music"));
                if (!saveFolders.isNull("photo"))
                    folderPaths.add(saveFolders.getString("photo"));
                if (!saveFolders.isNull("video")) {
                    folderPaths.add(saveFolders.getString("video"));
                }
            }

            if (!folders.isNull("sharedfolders")) {
                if (!folders.getJSONObject("sharedfolders").isNull("folder")) {
                    sharedFolders = folders.getJSONObject("sharedfolders").getJSONArray("folder");
                    for (int i = 0; i < sharedFolders.length(); i++) {
                        folderPaths.add(sharedFolders.getString(i));
                    }
                }
                if (!folders.getJSONObject("sharedfolders").isNull("defaultfolder"))
                    folderPaths.add(folders.getJSONObject("sharedfolders").getString("defaultfolder")); }
        }
        catch (Exception e)
        {
            logErrorException(e.getMessage(), e);
        }
        return folderPaths;
    }

    /**
     * Requires a non-blank shared default folder and creates Pictures, Music, Videos (Movies
     * outside Windows) and Documents inside it. Stops and returns false at the first folder that
     * cannot be made; a settings object without a "folders" entry also returns false.
     */
    public static boolean ensureSharedFolders(JSONObject settings)
    {
        String defaultFolder = null;
        try {
            if (settings.getJSONObject("folders").isNull("sharedfolders")) {
                logError("no sharedfolders");
                return false;
            }
            if (settings.getJSONObject("folders").getJSONObject("sharedfolders").isNull("defaultfolder")) {
                logError("no defaultfolder");
                return false;
            }

            defaultFolder = settings.getJSONObject("folders").getJSONObject("sharedfolders").getString("defaultfolder");
            if ((defaultFolder == null) || (defaultFolder.trim().isEmpty())) {
                logError("DefaultFolder are null or empty ");
                return false;
            }
        } catch (JSONException e) {
            logError("JSon file is Invalid");
            return false;
        }
        try {
            String folderPath = defaultFolder + File.separator + "Pictures";
            String canonicalPath = new File(folderPath).getCanonicalPath();
            if (!ensureDirectory(canonicalPath)) {
                logError("Fail to make picture folder: " + canonicalPath);
                return false;
            }

            folderPath = defaultFolder + File.separator + "Music";
            canonicalPath = new File(folderPath).getCanonicalPath();
            if (!ensureDirectory(canonicalPath)) {
                logError("Fail to make music folder: " + canonicalPath);
                return false;
            }

            if (OS.getType() == OS.OSType.Windows) {
                folderPath = defaultFolder + File.separator + "Videos";
            } else {
                folderPath = defaultFolder + File.separator + "Movies";
            }
            canonicalPath = new File(folderPath).getCanonicalPath();
            if (!ensureDirectory(canonicalPath)) {
                logError("Fail to make video folder: " + canonicalPath);
                return false;
            }

            folderPath = defaultFolder + File.separator + "Documents";
            canonicalPath = new File(folderPath).getCanonicalPath();
            if (ensureDirectory(canonicalPath)) {
                return true;
            }
            logError("Fail to make files folder: " + canonicalPath);
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the path is already a directory or mkdirs creates it; a regular file at the path
     * makes mkdirs fail, which returns false.
     */
    private static boolean ensureDirectory(String path)
    {
        try {
            File directory = new File(path);
            if ((directory.exists()) && (directory.isDirectory())) {
                return true;
            }
            if (directory.mkdirs()) {
                return true;
            }
            return false;
        } catch (Exception e) { }
        return false;
    }

    /**
     * Case-insensitive exact match against the user's folder list with no path normalization, so
     * "C:\Share" matches "c:\share" but not "C:\Share\".
     */
    public static boolean isRootFolder(String path, String groupId)
    {
        logger.debug("isRoot Call");
        String lowerPath = path.toLowerCase();
        ArrayList folderPaths = getFolderPaths(groupId);

        for (Iterator iterator = folderPaths.iterator(); iterator.hasNext(); ) { String folder = (String) iterator.next();
            if (folder.toLowerCase().equals(lowerPath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Prefixes new session ids with this device's peer id so ids stay distinct between devices.
     */
    private static void refreshUserSettings()
    {
        String deviceId;
        if ((deviceId = getCurrentDeviceId()) != null) {
            SessionManager.setSessionIdPrefix(deviceId);

            ExternalSessions.setPrefix(deviceId);
        }
    }

    /**
     * Splits "host:port" on colons: "a.b:443" gives ["a.b", "443"], while "a.b" gives ["a.b", ""].
     * An address with more colons yields more parts, and the port is always the second one.
     */
    private static String[] splitHostPort(String address)
    {
        String[] parts = null;

        parts = address.split(":");
        if (parts.length < 2) {
            parts = new String[2];
            parts[0] = address;
            parts[1] = "";
            return parts;
        }
        return parts;
    }

    /**
     * Applies the stored wake-up mode once per process and syncs status with the manager. The flag
     * is set even when this PC cannot wake remotely, so the check is not repeated.
     */
    private static void initRemoteWakeup() {
        if (!remoteWakeupInitialized) {
            if (wakeupManager.isRemoteWakeUpPossible())
            {
                String remotewakeupmode = getRemoteWakeupMode();

                if (remotewakeupmode.equals("ON")) {
                    wakeupManager.enableRemoteWakeUp(true); } else
                    wakeupManager.enableRemoteWakeUp(false);
                wakeupManager.syncStatus(true);
            }

            remoteWakeupInitialized = true;
        }
    }

    public final int onNtsConnected()
    {
        setLoginStatus(LoginState.SIGNED_IN);
        return 0;
    }

    /**
     * Native failure callback: sets NTS_ERROR and starts a daemon thread that checks whether the
     * server address has changed.
     */
    public final int onNtsFailure(int errorCode)
    {
        setLoginStatus(LoginState.NTS_ERROR);

        Thread thread = new Thread(new ServerChangeChecker(this));
        thread.setName("checkNTS Server Address");
        thread.setDaemon(true);
        thread.start();

        return 0;
    }

    /**
     * Only logs the network change; no sign-in state is touched.
     */
    public void addressChanged()
    {
        logError("NIC changed -> wake up from the power saving mode or sleep to power saving mode");
    }

    /**
     * Whether the group is flagged for sync; a blank id or any error answers false.
     */
    public static boolean isSyncTarget(String groupId)
    {
        if ((groupId == null) || (groupId.isEmpty())) {
            return false;
        }
        try {
            return syncManager.isFlag(groupId); } catch (Exception e) {
        }
        return false;
    }

    public static void enableSync(String groupId)
    {
        if ((groupId == null) || (groupId.isEmpty())) {
            return;
        }
        syncManager.setFlag(groupId, true);
    }

    public static void disableSync(String groupId)
    {
        if ((groupId == null) || (groupId.isEmpty())) {
            return;
        }
        syncManager.clearFlag(groupId);
    }

}
