/*
 * Keeps one instance per group id in a static map and stores each instance's settings in a
 * per-group .conn file under SystemPaths.dataDir. The file is named by HashUtil.hash of the group
 * id, with a leading dot when the OS is not Windows, and holds a JSON object whose three sections
 * (folders, etc and first user id) are each passed through CryptoUtil. Callers get an instance
 * with getOrCreate and then call init with connection JSON, which reuses the current state,
 * reloads the file, or builds defaults from folders that TrayAgent reports, and then saves. Each
 * setter edits the in-memory JSON and rewrites the whole file through buildSaveData and
 * saveToFile, which writes nothing until connInfo is set. A separate shortcut properties file,
 * shared by all instances, holds default link data keyed by user id.
 */
package pcloud.media;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import link.util.agent.TrayAgent;
import link.util.crypto.CryptoUtil;
import link.util.crypto.HashUtil;
import link.util.system.FileUtil;
import link.util.system.SystemPaths;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pcloud.signin.NotSignedInException;
import pcloud.signin.SignInException;
import pcloud.signin.SignInManager;
import sconnect.system.OS;

public class UserInfo
  implements Serializable
{
  static Logger logger = LoggerFactory.getLogger(UserInfo.class);
  /**
   * Keyed by group id and guarded by the class lock, since only the static synchronized methods
   * touch it; an entry leaves only through removeUser.
   */
  private static final HashMap<String, UserInfo> userInfoMap = new HashMap();
  /**
   * Set once by the constructor and used as the map key; file paths are built from the groupId
   * inside connInfo instead.
   */
  public String groupId = "";
  /**
   * Null until init receives a non-null object; while it is null, saveToFile writes nothing and
   * getConnInfo returns an empty object. getUserId, getToken, getAuthType and getGroupId read it
   * directly, so they need init first.
   */
  private JSONObject connInfo = null;

  /**
   * Rejects a null or empty id and an id with no map entry by creating NotSignedInException, which
   * passes through the catch and sneakyThrow unchanged, so the caller receives it without this
   * method declaring it.
   */
  public static synchronized UserInfo getExisting(String groupId)
  {
    try {
      if (groupId == null || groupId.isEmpty()) {
        logger.error("Try to get the user info with empty groupId");
        throw NotSignedInException.create();
      }

      UserInfo userInfo = (UserInfo)userInfoMap.get(groupId);
      if (userInfo == null) {
        logger.error("Try to get the not-signed-in user info");
        throw NotSignedInException.create();
      }
      return userInfo;
    }
    catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Does no validation: HashMap accepts a null key, so a null group id gets its own entry. A new
   * instance has no connInfo and cannot save until init succeeds.
   */
  public static synchronized UserInfo getOrCreate(String groupId)
  {
    UserInfo userInfo = (UserInfo)userInfoMap.get(groupId);
    if (userInfo == null)
    {
      userInfo = new UserInfo(groupId);
      userInfoMap.put(groupId, userInfo);
    }
    return userInfo;
  }

  /**
   * The map entry is removed before connInfo is checked, so an instance that was never initialised
   * leaves the map but its file stays on disk.
   */
  public static synchronized void removeUser(String groupId)
  {
    UserInfo user = (UserInfo)userInfoMap.remove(groupId);

    if (user.connInfo == null) {
      logger.error("connInfo not initialized yet");
      return;
    }

    try
    {
      String path;
      // The file name comes from connInfo's groupId and is built the same way as in saveToFile, so
      // it points at the file that instance wrote.
      if (OS.getType() == OS.OSType.Windows)
        path = SystemPaths.dataDir + File.separator + HashUtil.hash(user.connInfo.getString("groupId")) + ".conn";
      else {
        path = SystemPaths.dataDir + File.separator + "." + HashUtil.hash(user.connInfo.getString("groupId")) + ".conn";
      }

      File delFile = new File(path);

      // saveToFile hides the file after every write, so the flag is cleared before the delete; the
      // result of delete is ignored.
      FileUtil.setHidden(delFile, false);
      delFile.delete();
    }
    catch (Exception e)
    {
      logger.error(e.getMessage(), e);
    }
  }

  private UserInfo(String groupId)
  {
    this.groupId = groupId;
  }

  /**
   * With a null argument it returns at once and changes nothing. If peerId and groupId match the
   * current connInfo, only the reference is replaced and nothing is saved. Otherwise the .conn
   * file for the new group is loaded, or defaults are built from TrayAgent, and the result is
   * saved. In every non-null case the default link check and the shortcut icon update follow.
   */
  public final synchronized void init(JSONObject connInfo) throws SignInException, IOException
  {
    try {
      if (connInfo == null) {
        return;
      }

      if (isSameConnInfo(connInfo))
      {
        this.connInfo = connInfo;
      }
      else {
        // On success the file's contents are now in folders, etc and firstUserId. On failure
        // loadConnFile has already deleted a bad file, so the defaults are rebuilt below.
        if (loadConnFile(connInfo.getString("groupId")))
        {
          this.connInfo = connInfo;
        }
        else
        {
          String userId = connInfo.getString("userId");
          // All state is cleared before the agent is queried, so if any folder lookup throws, the
          // instance keeps nothing from the previous group, and the null connInfo stops any save.
          this.connInfo = null;
          this.folders = null;
          this.etc = null;
          this.firstUserId = null;

          TrayAgent.get(userId).refresh();

          String photoFolder = TrayAgent.get(userId).getPhotoFolder();
          // The four folder lookups share one rule: a null or empty path raises SignInException
          // when the agent's last error is "read_registry_error", and IOException otherwise.
          if ((photoFolder == null) || (photoFolder.isEmpty())) {
            if (TrayAgent.get(userId).getLastError().equals("read_registry_error")) {
              throw SignInException.create("can't read Default Photo Folder registry.");
            }
            throw new IOException("Fail to create folder (can't connect to agent)");
          }

          String videoFolder = TrayAgent.get(userId).getVideoFolder();
          if ((videoFolder == null) || (videoFolder.isEmpty())) {
            if (TrayAgent.get(userId).getLastError().equals("read_registry_error")) {
              throw SignInException.create("can't read Default Video Folder registry.");
            }
            throw new IOException("Fail to create folder (can't connect to agent)");
          }

          String musicFolder = TrayAgent.get(userId).getMusicFolder();
          if ((musicFolder == null) || (musicFolder.isEmpty())) {
            if (TrayAgent.get(userId).getLastError().equals("read_registry_error")) {
              throw SignInException.create("can't read Default Music Folder registry.");
            }
            throw new IOException("Fail to create folder (can't connect to agent)");
          }

          String fileFolder = TrayAgent.get(userId).getFilesFolder();
          if ((fileFolder == null) || (fileFolder.isEmpty())) {
            if (TrayAgent.get(userId).getLastError().equals("read_registry_error")) {
              throw SignInException.create("can't read Default Files Folder registry.");
            }
            throw new IOException("Fail to create folder (can't connect to agent)");
          }

          // Builds the shape that changeFolders and makeFolderSettings read:
          // {"folders":{"savefolders":{music,file,photo,video},"sharedfolders":{"folder":[],"defaultfolder":path}}}.
          JSONObject savefolders = new JSONObject();
          savefolders.put("music", musicFolder);
          savefolders.put("file", fileFolder);
          savefolders.put("photo", photoFolder);
          savefolders.put("video", videoFolder);

          JSONObject sharedfolders = new JSONObject();
          sharedfolders.put("folder", new JSONArray());
          // The default folder is the agent's home folder, then a fixed subfolder name, then the
          // user id; for home H and user u1 it is H, separator, that name, separator, u1.
          sharedfolders.put("defaultfolder", TrayAgent.get(userId).getMyHomeFolder() + File.separator + "Media Hub" + File.separator + userId);

          JSONObject folders = new JSONObject();
          folders.put("savefolders", savefolders);
          folders.put("sharedfolders", sharedfolders);
          this.folders = new JSONObject();
          this.folders.put("folders", folders);

          this.etc = new JSONObject();

          // The first user id is set only when defaults are built; a loaded file keeps its stored
          // value.
          setFirstUserId(userId);

          // Assigned last so that the save just below can write; if an earlier step threw,
          // connInfo stays null.
          this.connInfo = connInfo;
        }
        JSONObject saveData = new JSONObject();
        // Runs after both a load and a rebuild, so a loaded file is rewritten with whatever
        // makeFolderSettings produced while loading.
        saveToFile(buildSaveData());
      }

      // getFirstUserId returns an empty string when no first user is stored, and then the user id
      // from the connection is used instead.
      String fUserId = getFirstUserId();
      if ((fUserId == null) || (fUserId.isEmpty())) {
        fUserId = connInfo.getString("userId");
      }

      // The link task runs on a daemon thread, so init does not wait for it and it does not keep
      // the JVM alive; it receives the current folders object.
      if (!isDefaultLinkSet(fUserId)) {
        Thread th = new Thread(new DefaultFolderLinkTask(this, this.folders));
        th.setName("MakeDefaultLink");
        th.setDaemon(true);
        th.start();
      }

      SignInManager.changeShortcutIcons();
    }
    catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private JSONObject folders = null;

  /**
   * Returns the live object, not a copy; a caller's changes affect this instance but reach disk
   * only at the next save.
   */
  public final synchronized JSONObject getFolders() {
    if (this.folders == null) {
      return new JSONObject();
    }
    return this.folders;
  }

  /**
   * The object is stored as given; a null argument is saved as an empty FOLDERS section and later
   * reads return an empty object.
   */
  public final synchronized void setFolders(JSONObject folders) {
    JSONObject folderSet = new JSONObject();
    this.folders = folders;
    JSONObject saveData = buildSaveData();
    saveToFile(saveData);
  }

  /**
   * Never returns null; on an empty instance it hands back a new object that is not kept.
   */
  private synchronized JSONObject getDefaultLinkData()
  {
    if (this.defaultLinkData == null) {
      return new JSONObject();
    }
    return this.defaultLinkData;
  }

  /**
   * Expects {"FIRSTUSERID":{"FirstUserId":id}}, the shape setFirstUserId builds; if the stored
   * JSON has another shape, getJSONObject throws JSONException to the caller.
   */
  public final synchronized String getFirstUserId()
  {
    if (this.firstUserId == null) {
      return "";
    }
    JSONObject firstUserIdObject = this.firstUserId.getJSONObject("FIRSTUSERID");
    return firstUserIdObject.getString("FirstUserId");
  }

  /**
   * Returns true when the default folder itself or a path containing it is in the list; an empty
   * list returns false with no save. The method touches this.folders at once, so a null folders
   * object throws inside the try, and the catch logs it and returns false.
   */
  public final synchronized boolean changeFolders(ArrayList<String> folderList)
  {
    if (folderList.size() == 0) {
      return false;
    }

    boolean ret = false;
    JSONObject savefolders = new JSONObject();
    JSONObject sharedfolders = new JSONObject();
    JSONArray folderArray = new JSONArray();
    String defaultFolder = "";

    String userId = "";
    try {
      // savefolders and sharedfolders are the live nested objects of this.folders, so the puts
      // below change the stored structure in place without reassigning it.
      if (!this.folders.isNull("folders")) {
        if (!this.folders.getJSONObject("folders").isNull("savefolders")) {
          savefolders = this.folders.getJSONObject("folders").getJSONObject("savefolders");
        }
        if (!this.folders.getJSONObject("folders").isNull("sharedfolders")) {
          sharedfolders = this.folders.getJSONObject("folders").getJSONObject("sharedfolders");
          if (!sharedfolders.isNull("folder")) {
            folderArray = sharedfolders.getJSONArray("folder");
          }
          if (!sharedfolders.isNull("defaultfolder")) {
            defaultFolder = sharedfolders.getString("defaultfolder");
          }
        }
      }

      // A null user id means connInfo has no userId value; the method then stops before any change
      // is saved.
      userId = getUserId();
      if (userId == null)
      {
        logger.error("userID is null");
        return false;
      }

      TrayAgent.get(userId).refresh();

      // An exact match re-reads all agent folders, rebuilds the default path and starts
      // UserFolderLinkTask. Otherwise each listed path that contains the default path as a
      // substring is recreated if missing; for default /d/u1, a listed /d/u1/photos that was
      // deleted is created again.
      if (folderList.contains(defaultFolder))
      {
        logger.info("Default folder is changed.");
        savefolders.put("file", TrayAgent.get(userId).getFilesFolder());
        savefolders.put("music", TrayAgent.get(userId).getMusicFolder());
        savefolders.put("photo", TrayAgent.get(userId).getPhotoFolder());
        savefolders.put("video", TrayAgent.get(userId).getVideoFolder());
        sharedfolders.put("defaultfolder", TrayAgent.get(userId).getMyHomeFolder() + File.separator + "Media Hub" + File.separator + userId);
        ret = true;
        Thread th = new Thread(new UserFolderLinkTask(this));
        th.setName("MakeDefaultLink");
        th.setDaemon(true);
        th.start();
      }
      else {
        for (String folderName : folderList) {
          // This is a substring test. When no defaultfolder is stored, defaultFolder stays an
          // empty string, which every path contains, so every listed folder counts as changed.
          if (folderName.contains(defaultFolder))
          {
            logger.info("folder is changed.");
            File newFolder = new File(folderName);
            if (!newFolder.exists()) {
              newFolder.mkdirs();
            }
            ret = true;
          }
        }
      }
      // Each listed path is dropped from the shared array, including the default folder and its
      // subfolders; the rebuilt array replaces "folder".
      JSONArray folders = new JSONArray();
      for (int i = 0; i < folderArray.length(); i++) {
        String folderName = folderArray.getString(i);
        if (!folderList.contains(folderName)) {
          folders.put(folderName);
        }
      }

      sharedfolders.put("folder", folders);

      // The structure is saved in both branches; ret reports only whether a default-folder path
      // matched.
      JSONObject saveData = buildSaveData();
      saveToFile(saveData);
    }
    catch (Exception e) {
      logger.error(e.getMessage(), e);
    }

    return ret;
  }

  private JSONObject etc = null;

  /**
   * Zero removes the stored date, and when none is stored it returns without writing. Any other
   * value is stored and the file is rewritten.
   */
  public final synchronized void setVersionUncheckDate(long getUncheckDate)
  {
    JSONObject saveData = new JSONObject();

    if (this.etc == null) {
      this.etc = new JSONObject();
    }

    if (getUncheckDate == 0L) {
      if (this.etc.has("VersionUncheckDate"))
        this.etc.remove("VersionUncheckDate");
      else
        return;
    }
    else {
      try {
        this.etc.put("VersionUncheckDate", getUncheckDate);
      }
      catch (JSONException e)
      {
        logger.error(e.getMessage(), e);
      }
    }

    saveData = buildSaveData();
    saveToFile(saveData);
  }

  /**
   * No stored date means a check is due. With a stored date, a zero now returns false. An elapsed
   * time strictly above versionCheckInterval clears the date, saves, and returns true; for a
   * stored 1000, now 1000+43200001 is due and now 1000+43200000 is not.
   */
  public final synchronized boolean isVersionCheckDue(long now)
  {
    if ((this.etc == null) || (!this.etc.has("VersionUncheckDate")))
    {
      return true; }
    long uncheckDate = this.etc.getLong("VersionUncheckDate");
    if (now == 0L)
      return false;

    if (now - uncheckDate > versionCheckInterval) {
      this.etc.remove("VersionUncheckDate");

      JSONObject saveData = buildSaveData();
      saveToFile(saveData);

      return true;
    }

    return false;
  }

  /**
   * Caches the etc value after the first successful read; setAllowFolderTraverse updates the cache
   * and etc together.
   */
  private String allowFolderTraverse = null;

  /**
   * Returns "ON" when no value is stored, and "OFF" when getString throws for the stored value.
   */
  public final synchronized String getAllowFolderTraverse()
  {
    if ((this.etc == null) || (!this.etc.has("AllowFolderTraverse")))
    {
      return "ON";
    }

    if (this.allowFolderTraverse == null) {
      try {
        this.allowFolderTraverse = this.etc.getString("AllowFolderTraverse");
      }
      catch (JSONException e) {
        logger.error(e.getMessage(), e);
        return "OFF";
      }
    }
    return this.allowFolderTraverse;
  }

  public final synchronized void setAllowFolderTraverse(String allow)
  {
    JSONObject saveData = new JSONObject();

    if (this.etc == null) {
      this.etc = new JSONObject();
    }
    try
    {
      this.etc.put("AllowFolderTraverse", allow);

      this.allowFolderTraverse = allow;
    }
    catch (JSONException e) {
      logger.error(e.getMessage(), e);
    }

    saveData = buildSaveData();
    saveToFile(saveData);
  }

  /**
   * Holds the inner link object, whose keys are user ids, once loadDefaultLink or setDefaultLink
   * fills it.
   */
  private JSONObject defaultLinkData = null;

  /**
   * While the field is null, getDefaultLinkData returns a fresh empty object with no
   * "DefaultFolderLink" key, so an empty object comes back; after it is filled, the stored inner
   * object is returned as is.
   */
  public final synchronized JSONObject getDefaultLink()
  {
    if (this.defaultLinkData == null) {
      try {
        JSONObject getData = getDefaultLinkData();
        if (getData.isNull("DefaultFolderLink")) {
          return new JSONObject();
        }

        this.defaultLinkData = getData.getJSONObject("DefaultFolderLink");
      } catch (JSONException e) {
        logger.error(e.getMessage(), e);
        return new JSONObject();
      }
    }
    return this.defaultLinkData;
  }

  /**
   * Puts data under key in the link object and writes it, wrapped as {"DefaultFolderLink":{...}},
   * to the shared shortcut file. The file is written only when connInfo is set and the user id is
   * not empty. isDefaultLinkSet looks entries up by user id.
   */
  public final synchronized void setDefaultLink(String data, String key)
  {
    JSONObject linkObj = new JSONObject();
    BufferedWriter write = null;
    try {
      linkObj = getDefaultLinkData();
      if ((linkObj != null) && (!linkObj.isNull(key))) {
        linkObj.remove(key);
      }

      linkObj.put(key, data);
      // Memory is updated before the file write, so a failed write leaves memory ahead of the
      // shortcut file.
      this.defaultLinkData = linkObj;

      JSONObject saveDefaultLink = new JSONObject();
      saveDefaultLink.put("DefaultFolderLink", linkObj);
      if (this.connInfo == null) {
        logger.error("connInfo not initialized yet");
      }
      else {
        File folder = new File(SystemPaths.dataDir);

        if (!folder.exists()) {
          folder.mkdirs();
        }

        try {
          if ((getUserId() != null) && (!getUserId().isEmpty())) {
            String path;
            if (OS.getType() == OS.OSType.Windows)
              path = SystemPaths.dataDir + File.separator + "MediaHubShortCut.properties";
            else {
              path = SystemPaths.dataDir + File.separator + ".MediaHubShortCut.properties";
            }

            File ConfFile = new File(path);
            ConfFile.createNewFile();
            // The hidden flag is cleared before the overwrite and set again after it, as
            // saveToFile does for .conn files.
            FileUtil.setHidden(ConfFile, false);
            write = new BufferedWriter(new FileWriter(path, false));

            write.write(saveDefaultLink.toString());
            write.flush();
            write.close();

            FileUtil.setHidden(ConfFile, true);
          }
        }
        catch (Exception e) {
          logger.error(e.getMessage(), e);
        }
        finally {
          try {
            if (write != null)
              write.close();
          }
          catch (Exception e) {
            logger.error(e.getMessage(), e);
          }
        }
      }
    }
    catch (JSONException e)
    {
      logger.error(e.getMessage(), e);
    }

    // buildSaveData holds no link data, so this only rewrites the .conn file with the current
    // folders, etc and first user id.
    JSONObject saveData = buildSaveData();
    saveToFile(saveData);
  }

  /**
   * Shape {"FIRSTUSERID":{"FirstUserId":id}}; setFirstUserId builds it and loadFromFile restores
   * it.
   */
  private JSONObject firstUserId = null;

  /**
   * Writes all three keys, with an empty string for a null section. A checked crypto or JSON error
   * is logged and the partly built object is returned; if encrypting ETC fails, for example, only
   * FOLDERS is present.
   */
  private JSONObject buildSaveData()
  {
    JSONObject saveData = new JSONObject();
    try
    {
      if (this.folders != null) {
        saveData.put("FOLDERS", CryptoUtil.getInstance().encrypt(this.folders.toString()));
      }
      else {
        saveData.put("FOLDERS", "");
      }
      if (this.etc != null) {
        saveData.put("ETC", CryptoUtil.getInstance().encrypt(this.etc.toString()));
      }
      else {
        saveData.put("ETC", "");
      }
      if (this.firstUserId != null) {
        saveData.put("FIRSTUSERID", CryptoUtil.getInstance().encrypt(this.firstUserId.toString()));
      }
      else
        saveData.put("FIRSTUSERID", "");
    }
    catch (UnsupportedEncodingException e)
    {
      logger.error(e.getMessage(), e);
    }
    catch (IllegalBlockSizeException e) {
      logger.error(e.getMessage(), e);
    } catch (BadPaddingException e) {
      logger.error(e.getMessage(), e);
    } catch (JSONException e) {
      logger.error(e.getMessage(), e);
    }

    return saveData;
  }

  /**
   * Overwrites the whole file, not appending. It does nothing without connInfo or a non-empty
   * groupId in it, and it logs any error instead of throwing, so callers cannot tell a write
   * failed.
   */
  private void saveToFile(JSONObject saveData)
  {
    BufferedWriter write = null;
    File folder;
    if (this.connInfo == null) {
      logger.error("connInfo not initialized yet");
      return;
    }

    folder = new File(SystemPaths.dataDir);

    if (!folder.exists()) {
      folder.mkdirs();
    }
    try
    {
      if ((getGroupId() == null) || (getGroupId().isEmpty())) return;

      String path;
      if (OS.getType() == OS.OSType.Windows)
        path = SystemPaths.dataDir + File.separator + HashUtil.hash(getGroupId()) + ".conn";
      else {
        path = SystemPaths.dataDir + File.separator + "." + HashUtil.hash(getGroupId()) + ".conn";
      }

      File ConfFile = new File(path);
      ConfFile.createNewFile();
      FileUtil.setHidden(ConfFile, false);

      write = new BufferedWriter(new FileWriter(path, false));
      write.write(saveData.toString());
      write.flush();
      write.close();

      FileUtil.setHidden(ConfFile, true);
    }
    catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
    finally {
      try {
        if (write != null)
          write.close();
      }
      catch (Exception e) {
        logger.error(e.getMessage(), e);
      }
    }
  }

  /**
   * Joins the file's lines without separators and parses them as one JSON object. Any exception
   * reaches loadConnFile, which deletes the file. A missing FIRSTUSERID is fetched from
   * SignInManager by group, and a missing or empty ETC leaves etc unchanged.
   */
  private void loadFromFile(String path, String groupId) throws Exception
  {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(path));
      StringBuilder buf = new StringBuilder();
      String str = reader.readLine();
      while (str != null) {
        buf.append(str);
        str = reader.readLine();
      }
      JSONObject jobj = new JSONObject(buf.toString());

      String firstUserIdData;
      if (jobj.has("FIRSTUSERID")) {
        firstUserIdData = CryptoUtil.getInstance().decrypt(jobj.getString("FIRSTUSERID"));
        if ((firstUserIdData != null) && (!firstUserIdData.isEmpty()))
          this.firstUserId = new JSONObject(firstUserIdData);
      }
      else {
        setFirstUserId(SignInManager.getUserIdByGroup(groupId));
      }
      if (jobj.has("FOLDERS")) {
        String folderData = CryptoUtil.getInstance().decrypt(jobj.getString("FOLDERS"));
        if ((folderData != null) && (!folderData.isEmpty()))
          this.folders = new JSONObject(folderData);
        String firstUserId;
        // The agent lookups in makeFolderSettings need a user, so the group's user from
        // SignInManager stands in when no first user is stored.
        if ((firstUserId = getFirstUserId()) == null || firstUserId.isEmpty())
          firstUserId = SignInManager.getUserIdByGroup(groupId);

        // May replace the folders just set. An empty FOLDERS value reaches new JSONObject("")
        // there and throws, which fails the whole load.
        makeFolderSettings(folderData, firstUserId);
      }
      String etcsData;
      if ((jobj.has("ETC")) && ((etcsData = CryptoUtil.getInstance().decrypt(jobj.getString("ETC"))) != null) && (!etcsData.isEmpty()))
      {
        this.etc = new JSONObject(etcsData);
      }

      logger.info("Folders:" + this.folders);
      logger.info("ETC:" + this.etc);
      logger.info("FirstUserId:" + this.firstUserId);
    }
    catch (UnsupportedEncodingException e)
    {
      throw e;
    }
    finally {
      try {
        reader.close();
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /**
   * Accepts the link data either as a nested object or as a string that holds JSON; otherwise
   * defaultLinkData is left as it was.
   */
  private void loadDefaultLink(String path) throws Exception {
    JSONObject jobj = null;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(path));
      StringBuilder buf = new StringBuilder();
      String str = reader.readLine();
      while (str != null) {
        buf.append(str);
        str = reader.readLine();
      }
      jobj = new JSONObject(buf.toString());

      if (jobj.optJSONObject("DefaultFolderLink") != null) {
        this.defaultLinkData = jobj.getJSONObject("DefaultFolderLink");
      } else if ((jobj.has("DefaultFolderLink")) && ((str = jobj.optString("DefaultFolderLink")) != null) && (!str.isEmpty())) {
        this.defaultLinkData = new JSONObject(str);
      }
      logger.info("LINKPATH:" + this.defaultLinkData);
    }
    catch (UnsupportedEncodingException e)
    {
      throw e;
    }
    finally {
      try {
        reader.close();
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /**
   * Changes a folder structure only when sharedfolders exists without a defaultfolder. It re-reads
   * the save folders from the agent and moves the old save paths and shared entries outside the
   * new default path into the shared list; with default /h/x/u1, the old /x/Docs is kept and
   * /h/x/u1/Music is dropped. An empty old save path does not contain the default path, so an
   * empty string is added to the list.
   */
  private void makeFolderSettings(String foldersJson, String userId) throws Exception
  {
    JSONObject jsonObject = new JSONObject(foldersJson);
    if (jsonObject.getJSONObject("folders").isNull("sharedfolders"))
    {
      return;
    }
    JSONObject sharedfoldersObject = jsonObject.getJSONObject("folders").getJSONObject("sharedfolders");
    if (!sharedfoldersObject.isNull("defaultfolder"))
    {
      return;
    }
    String filePath = "";
    String musicPath = "";
    String photoPath = "";
    String videoPath = "";
    JSONObject sharedfolders = new JSONObject();
    JSONArray folderArray = new JSONArray();

    if (!jsonObject.isNull("folders")) {
      if (!jsonObject.getJSONObject("folders").isNull("savefolders")) {
        JSONObject savefoldersObject = jsonObject.getJSONObject("folders").getJSONObject("savefolders");

        if (!savefoldersObject.isNull("file")) filePath = savefoldersObject.getString("file");
        if (!savefoldersObject.isNull("music")) musicPath = savefoldersObject.getString("music");
        if (!savefoldersObject.isNull("photo")) photoPath = savefoldersObject.getString("photo");
        if (!savefoldersObject.isNull("video")) videoPath = savefoldersObject.getString("video");
      }
      if (!jsonObject.getJSONObject("folders").isNull("sharedfolders"))
      {
        sharedfolders = jsonObject.getJSONObject("folders").getJSONObject("sharedfolders");
        if (!sharedfolders.isNull("folder")) {
          folderArray = sharedfolders.getJSONArray("folder");
        }
      }
    }
    TrayAgent.get(userId).refresh();

    // wait until the tray agent reports the photo folder; the failure is logged only a few times
    String photoFolder = null;
    try
    {
      // The loop ends only when a non-empty photo folder arrives, polling every 10000 ms and
      // ignoring interrupts; the counter limits logging alone. init holds the instance lock for
      // the whole wait.
      int retry = 5;
      while (true) {
        if (((photoFolder = TrayAgent.get(userId).getPhotoFolder()) != null) && (!photoFolder.isEmpty())) {
          logger.error("[makeFoldersetting] : connect to Tray Agent");
          break;
        }
        try {
          Thread.sleep(10000L);
          if (retry > 0) {
            logger.error("[makeFoldersetting] : can not connect to Tray Agent");
            retry--;
          }
        } catch (InterruptedException ignored) {
        }
      }
    } catch (Exception ignored) {
    }
    // These three are read after the photo folder arrives and, unlike init, are not checked for
    // emptiness.
    String videoFolder = TrayAgent.get(userId).getVideoFolder();
    String musicFolder = TrayAgent.get(userId).getMusicFolder();
    String fileFolder = TrayAgent.get(userId).getFilesFolder();

    JSONObject libFolder = new JSONObject();
    libFolder.put("music", musicFolder);
    libFolder.put("file", fileFolder);
    libFolder.put("photo", photoFolder);
    libFolder.put("video", videoFolder);

    String syncPath = TrayAgent.get(userId).getMyHomeFolder() + File.separator + "Media Hub" + File.separator + userId;

    if ((syncPath == null) || (syncPath.isEmpty())) {
      if (TrayAgent.get(userId).getLastError().equals("read_registry_error")) {
        throw SignInException.create("can't read MyHome registry.");
      }
      throw new IOException("Fail to create folder (can't connect to agent)");
    }

    sharedfolders.put("defaultfolder", syncPath);

    JSONArray folders = new JSONArray();
    if (!filePath.contains(syncPath)) {
      folders.put(filePath);
    }
    if (!musicPath.contains(syncPath)) {
      folders.put(musicPath);
    }
    if (!photoPath.contains(syncPath)) {
      folders.put(photoPath);
    }
    if (!videoPath.contains(syncPath)) {
      folders.put(videoPath);
    }
    for (int i = 0; i < folderArray.length(); i++) {
      String folderName = folderArray.getString(i);
      if (!folderName.contains(syncPath)) {
        folders.put(folderName);
      }

    }

    sharedfolders.put("folder", folders);

    JSONObject folder = new JSONObject();
    folder.put("savefolders", libFolder);
    folder.put("sharedfolders", sharedfolders);
    this.folders = new JSONObject();
    this.folders.put("folders", folder);
  }

  /**
   * Falls back to dataDir plus separator plus userId when the agent reports no home folder; for
   * user u1 that is dataDir, separator, u1.
   */
  public static String getDefaultFolderPath(String userId) {
    String path = TrayAgent.get(userId).getMyHomeFolder();
    if ((path == null) || (path.isEmpty())) {
      path = SystemPaths.dataDir + File.separator + userId;
    }
    return path;
  }

  /**
   * Returns the live connection object, so a caller's changes alter this instance's connInfo.
   */
  public final synchronized JSONObject getConnInfo()
  {
    if (this.connInfo == null) {
      return new JSONObject();
    }
    return this.connInfo;
  }

  /**
   * Changes only memory; the new value reaches disk at the next save.
   */
  private void setFirstUserId(String firstUserId) {
    JSONObject obj = new JSONObject();
    obj.put("FirstUserId", firstUserId);
    this.firstUserId = new JSONObject();
    this.firstUserId.put("FIRSTUSERID", obj);
  }

  /**
   * Returns false without touching state when no regular file exists. A file that fails to load is
   * deleted, so the next init rebuilds defaults instead of failing again.
   */
  private boolean loadConnFile(String groupId)
  {
    boolean ret = false;
    String confFilePath;
    if (OS.getType() == OS.OSType.Windows)
      confFilePath = SystemPaths.dataDir + File.separator + HashUtil.hash(groupId) + ".conn";
    else
      confFilePath = SystemPaths.dataDir + File.separator + "." + HashUtil.hash(groupId) + ".conn";
    File confFile;
    if (!(confFile = new File(confFilePath)).isFile()) {
      return ret;
    }
    try
    {
      loadFromFile(confFilePath, groupId);
      ret = true;
    }
    catch (Exception e) {
      logger.error(e.getMessage(), e);
      confFile.delete();
    }
    return ret;
  }

  /**
   * True only when the shared shortcut file loads and its link data holds a non-null entry for
   * userId. A load failure deletes that file, which every group shares.
   */
  private boolean isDefaultLinkSet(String userId)
  {
    boolean ret = false;
    String confFilePath;
    if (OS.getType() == OS.OSType.Windows)
      confFilePath = SystemPaths.dataDir + File.separator + "MediaHubShortCut.properties";
    else
      confFilePath = SystemPaths.dataDir + File.separator + ".MediaHubShortCut.properties";
    File confFile;
    if (!(confFile = new File(confFilePath)).isFile()) {
      return ret;
    }
    try
    {
      loadDefaultLink(confFilePath);
      // Looks up the instance stored under this.groupId; for an instance from getOrCreate that is
      // normally this one.
      UserInfo user = getExisting(this.groupId);
      JSONObject linkInfo;
      // getDefaultLink never returns null, so this tests isNull(userId), which is also true for a
      // key mapped to JSON null.
      if (((linkInfo = user.getDefaultLink()) != null) && (linkInfo.isNull(userId))) {
        return ret;
      }
      ret = true;
    }
    catch (Exception e) {
      logger.error(e.getMessage(), e);
      confFile.delete();
    }
    return ret;
  }

  /**
   * Compares only peerId and groupId, ignoring case; a missing key makes getString throw, which
   * counts as a different connection.
   */
  private boolean isSameConnInfo(JSONObject connInfo)
  {
    boolean rc;
    try
    {
      if (connInfo == null) {
        rc = false;
      }
      else if (this.connInfo == null) {
        rc = false;
      }
      else
      {
        if (!this.connInfo.getString("peerId").equalsIgnoreCase(connInfo.getString("peerId")))
        {
          rc = false;
        }
        else if (!this.connInfo.getString("groupId").equalsIgnoreCase(connInfo.getString("groupId")))
        {
          rc = false;
        }
        else {
          rc = true;
        }
      }
    }
    catch (Exception e) {
      logger.error(e.getMessage(), e);
      rc = false;
    }

    return rc;
  }

  /**
   * Returns null when the key is absent or holds JSON null; saveToFile then writes nothing.
   */
  private synchronized String getGroupId()
  {
    if (this.connInfo.isNull("groupId")) return null;
    return this.connInfo.getString("groupId");
  }

  public final synchronized String getUserId()
  {
    if (this.connInfo.isNull("userId")) return null;
    return this.connInfo.getString("userId");
  }

  public final synchronized String getToken()
  {
    if (this.connInfo.isNull("token")) return null;
    return this.connInfo.getString("token");
  }

  /**
   * Character.MAX_VALUE marks a missing value; the int cast keeps the low 16 bits, so a stored 65
   * gives 'A'.
   */
  public final synchronized char getAuthType()
  {
    return this.connInfo.isNull("authType") ? Character.MAX_VALUE : (char)this.connInfo.getInt("authType");
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }

  /**
   * Read only by isVersionCheckDue, where the elapsed time must be strictly greater than this
   * value.
   */
  private static long versionCheckInterval = 43200000L;
  private static final long serialVersionUID = 6348142395906437937L;
}
