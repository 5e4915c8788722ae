/*
 * Keeps the program's sign-in state in one properties file: the current user id under "Currnet
 * User", that user's connection JSON under "Connection", a JSON array of active and inactive
 * groups under "info", and a JSON object of settings under "etc". A shared instance comes from
 * getInstance. The constructor opens the store, loads the current user and connection, rebuilds
 * the group maps from "info", then loads "etc" and fills in any server entries it lacks from the
 * connection. login and updateUser mark a group active, while logoutUser and invalidate remove it.
 * Every change is written straight back to the store, and each settings getter caches its value in
 * a field after the first read.
 */
package pcloud.media;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.system.PropertyStore;
import link.util.system.SystemPaths;
import sconnect.system.OS;

/**
 * 
 * Status file.
 * It manages active and inactive users, the connection info and other settings.
 * 
 */
public class StatusStore {

	private static Logger logger = LoggerFactory.getLogger(StatusStore.class);
	/**
	 * Set once by the static block below, before any instance is built.
	 */
	private static String statusFilePath;
	private PropertyStore store = null;
	/**
	 * Empty means no user is known yet, and getCurrentUser then reads the store again.
	 */
	private String currentUser = ""; // This is Active User
	/**
	 * Null means not loaded or not available, and getConnection then reads the store again.
	 */
	private JSONObject connection = null; // This is Active User's connection info
	/**
	 * Parsed form of the "etc" property. It stays null until it is loaded, or until a setter
	 * creates an empty object.
	 */
	private JSONObject settings = null;
	/**
	 * Maps group id to that group's connection JSONObject. It is saved under "info" together with
	 * the inactive map.
	 */
	private HashMap activeUsers = new HashMap();
	/**
	 * Maps group id to user id for groups that invalidate moved out of the active map.
	 */
	private HashMap inactiveUsers = new HashMap();

	static {
		// On Windows the file name has no leading dot. Elsewhere the leading dot hides the file in
		// normal listings.
		if (OS.getType() == OS.OSType.Windows) {
			statusFilePath = SystemPaths.appDataDir + File.separator + "status.properties";
		} else {
			statusFilePath = SystemPaths.appDataDir + File.separator + ".status.properties";
		}
	}
	
	private static StatusStore instance = null;
	/**
	 * Creates the shared instance on first use. The method is synchronized so that two first
	 * callers can't each build one.
	 */
	public static synchronized StatusStore getInstance() {
		if(instance==null) {
			instance = new StatusStore();
		}
		return instance;
	}

	public StatusStore() {
		try {
			store = new PropertyStore(statusFilePath, true);
			// These calls fill the currentUser and connection fields from the store as a side
			// effect of their lazy loading.
			String user = this.getCurrentUser();
			JSONObject conn = this.getConnection();
			
			restoreState();
			// restoreState never touches settings, so on construction "etc" is loaded here. If it
			// is empty or missing, settings stays null and every settings getter returns its
			// default.
			if (settings == null && store != null){
				String etcData = store.getProperty("etc", true);
				if (etcData == null || etcData.isEmpty()) {
					settings = null;
				}
				else {
					settings = new JSONObject(etcData);

					// Only runs when a connection was loaded. Each key that "etc" lacks is copied
					// from the connection, and the file is rewritten once at the end. If the
					// connection lacks a needed key, getString throws and the empty catch ends the
					// copying there: the later keys are not copied and nothing is saved.
					if (connection != null){
						boolean isSet = false;
						try{
							// Copy settings missing from the stored connection info.
							if (!settings.has("peerId")){
								String peerId = connection.getString("peerId");
								settings.put("peerId", peerId);
								isSet = true;
							}
							if (!settings.has("StorageGateway")){
								String storageGateway = connection.getString("StorageGateway");
								settings.put("StorageGateway", storageGateway);
								isSet = true;
							}
							if (!settings.has("UserPortal")){
								String userPortal = connection.getString("UserPortal");
								settings.put("UserPortal", userPortal);
								isSet = true;
							}
							if (!settings.has("VersionServer")){
								String versionServer = connection.getString("VersionServer");
								settings.put("VersionServer", versionServer);
								isSet = true;
							}
							if (!settings.has("CodecServer")){
								String codecServer = connection.getString("CodecServer");
								settings.put("CodecServer", codecServer);
								isSet = true;
							}
							
							if (isSet) store.setProperty("etc", settings.toString(), "", true);
						} catch(Exception e){
						}
					}	
				}

			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Rebuilds activeUsers and inactiveUsers from the "info" array. Entries with "activeId" go to
	 * the active map with their "Connection" object, and any other entry must carry "inactiveId"
	 * and "userId". A bad entry is logged and skipped, so the remaining entries still load.
	 */
	private void restoreState() {
		if (store != null){
			String infoStr = store.getProperty("info", true);
			// With no saved group list, the stored connection, if any, is registered as active
			// under its own "groupId", which also writes a fresh "info".
			if (infoStr == null || infoStr.isEmpty()){
				JSONObject conn = getConnection();
				if (conn != null){
					// If the connection has no "groupId", getString throws out to the
					// constructor's catch. The rest of the constructor, including loading "etc",
					// is then skipped.
					addActiveUser(conn.getString("groupId"), conn);
				}
				return;
			}
			
			// A malformed "info" string also throws to the constructor's catch, leaving both maps
			// empty and settings unloaded.
			JSONArray contents = new JSONArray(infoStr);
			for (int i = 0; i < contents.length(); i++) {
				try {
					JSONObject obj = contents.getJSONObject(i);
					if (obj.has("activeId")) {
						activeUsers.put(obj.getString("activeId"), obj.getJSONObject("Connection"));
					} else {
						inactiveUsers.put(obj.getString("inactiveId"), obj.getString("userId"));
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}
	/**
	 * Logs a user out: clears the current user if it matches and removes the group from the active list.
	 * @param userId
	 * @param groupId
	 */
	public final synchronized void logoutUser(final String userId, final String groupId) {
		// The match ignores case. The connection is replaced with an empty object, not null, so
		// the stored "Connection" becomes "{}" and getConnection returns that empty object.
		if (userId.equalsIgnoreCase(this.currentUser)) {
			this.setCurrentUser("");
			this.setConnection(new JSONObject());
		}

		// Passing false drops the group without recording it in the inactive map.
		invalidate(userId, groupId, false);
	}

	/**
	 * Clear all data.
	 */
	public final synchronized void clearAll() {
		try {
			// Clear All active users
			this.currentUser = "";
			// The cached field and the stored value are cleared together, so a later
			// getCurrentUser does not reload the old user.
			store.setProperty("Currnet User", "", "", true);

			this.connection = null;
			store.setProperty("Connection", "", "", true);

			activeUsers.clear();
			inactiveUsers.clear();

			// Only the user data is cleared. The settings under "etc" and their cached fields are
			// kept.
			store.setProperty("info", "", "", true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	

	/**
	 * Login a user with userId, groupId, peerId and connection info.
	 * 
	 * @param userId
	 * @param groupId
	 * @param peerId
	 * @param conn
	 * @return false if no connection info is set.
	 */
	public final synchronized boolean login(String userId, String groupId, String peerId, JSONObject conn) {
		// The connection is set before the null check below. setConnection leaves the field null
		// if conn is null, because toString throws, or if the store write fails.
		this.setCurrentUser(userId);
		this.setConnection(conn);
		// If peerId is null, setPeerId throws inside its own try, logs, and saves nothing.
		this.setPeerId(peerId);
		
		if (this.connection == null) {
			return false;
		}

		//update settings values
		try{
			// Each server entry is copied separately, so a key missing from the connection skips
			// only that one setter.
			this.setStorageGateway(this.connection.getString("StorageGateway"));
		}catch(JSONException e){
			//escape
		}
		try{
			this.setUserPortal(this.connection.getString("UserPortal"));
		}catch(JSONException e){
			//escape
		}
		try{
			this.setVersionServer(this.connection.getString("VersionServer"));
		}catch(JSONException e){
			//escape
		}
		try{
			this.setCodecServer(this.connection.getString("CodecServer"));
		}catch(JSONException e){
			//escape
		}
		
		// Registering the group also takes it out of the inactive map and saves "info".
		this.addActiveUser(groupId, conn);
		
		return true;
	}

	/**
	 * Update a user information. Update currentUser connection and add to activeUsers.
	 * 
	 * @param userId
	 * @param groupId
	 * @param conn
	 */
	public final synchronized void updateUser(String userId, String groupId, JSONObject conn) {
		// The match is exact and case-sensitive. For any other user, only the active map entry
		// changes, not the current connection.
		if (userId.equals(this.currentUser)) {
			this.setConnection(conn);
		}
		this.addActiveUser(groupId, conn);
	}
	
	/**
	 * Get a currentUser Id, loading it from the store if not set.
	 */
	public final String getCurrentUser() {
		// The store is read whenever the field is empty, so an empty stored value is read again on
		// every call.
		if (currentUser.isEmpty() && store != null) {
			currentUser = store.getProperty("Currnet User", true);
		}
		
		return currentUser;
	}

	/**
	 * Set a currentUser Id.
	 * 
	 * @param userId
	 */
	private void setCurrentUser(String userId) {
		// An unchanged id skips the write. If the write fails, the field is reset to empty so it
		// does not keep a value the store did not accept.
		if (userId.equals(this.currentUser)) {
			return;
		}
		
		try {
			store.setProperty("Currnet User", userId, "", true);
			this.currentUser = userId;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			this.currentUser = "";
		}
	}

	/**
	 * Get a currentUser Connection info.
	 * @return if no current user, return null
	 */
	public final JSONObject getConnection() {
		// The value is cached after the first non-empty read. A missing or empty stored value
		// leaves the field null and is read again on the next call.
		if (connection == null && store != null) {
			String data = store.getProperty("Connection", true);
			if (data == null || data.isEmpty()) {
				connection = null;
			} else {
				// Stored text that is not valid JSON makes this throw a JSONException to the
				// caller.
				connection = new JSONObject(data);
			}
		}

		return connection;
	}

	/**
	 * Set a currentUser connection info.
	 * 
	 * @param conn
	 */
	private void setConnection(JSONObject conn) {
		try {
			// The store is written before the field is cached, so memory only changes after a
			// successful write.
			store.setProperty("Connection", conn.toString(), "", true);
			this.connection = conn;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			this.connection = null;
		}
	}
	
	/**
	 * Add a user to activeUsers list.
	 * 
	 * @param groupId
	 * @param conn
	 */
	private void addActiveUser(String groupId, JSONObject conn) {
		try {
			// A null or empty group id is logged and rejected without touching either map.
			if (groupId == null || groupId.isEmpty()) {
				logger.error("GroupId is null in addUser");
				return;
			}

			// Remove a user from inactiveUser list.
			this.inactiveUsers.remove(groupId);
			// Add to active user first
			this.activeUsers.put(groupId, conn);
						
			// Save to file
			store.setProperty("info", this.toJsonUsers().toString(), "", true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Removes the groupId from the active list. If it was active and inactiveUserAdd is set,
	 * moves it to the inactive list with the userId.
	 * 
	 * @param userId
	 * @param groupId
	 * @param inactiveUserAdd
	 */
	synchronized public final void invalidate(String userId, String groupId, boolean inactiveUserAdd) {
		try {
			if (groupId == null || groupId.isEmpty()) {
				logger.error("GroupId is null in removeUser");
				return;
			}
			
			logger.info("Remove a user from the active list - "+userId);

			// A group moves to the inactive map only if it was active with a non-null connection;
			// otherwise it is just removed. "info" is rewritten either way.
			JSONObject conn = (JSONObject) activeUsers.remove(groupId);
			if (conn != null && inactiveUserAdd) {
				inactiveUsers.put(groupId, userId);
			}
			
			// Save to file
			store.setProperty("info", toJsonUsers().toString(), "", true);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the stored connection for a group id, or null if that group is not active.
	 */
	public final JSONObject getConnection(String activeId) {
		return (JSONObject) this.activeUsers.get(activeId);
	}
	
	synchronized public final String getInactiveUserId(String groupId) {
		return (String) inactiveUsers.get(groupId);
	}
	
	/**
	 * Returns a new list, so callers can change it without touching the map. The order follows
	 * HashMap iteration and is not fixed.
	 */
	synchronized public final ArrayList getGroupIds() {
		Object[] userIds = this.activeUsers.keySet().toArray();
		ArrayList<String> list = new ArrayList<String>();
		for(int i=0;i<userIds.length;i++) {
			list.add((String)userIds[i]);
		}
		return list;
	}
	
	/**
	 * Same as getGroupIds, but for the group ids kept in the inactive map.
	 */
	synchronized public final ArrayList getInactiveUserIds() {
		Object[] userIds = this.inactiveUsers.keySet().toArray();
		ArrayList<String> list = new ArrayList<String>();
		for(int i=0;i<userIds.length;i++) {
			list.add((String)userIds[i]);
		}
		return list;
	}
	
	/**
	 * Converts all active/inactive user info to JSONArray 
	 * @return: JSONArray of users info.
	 */
	private JSONArray toJsonUsers() {
		// Active entries come first as activeId plus Connection, then inactive ones as inactiveId
		// plus userId. restoreState tells them apart by whether activeId is present. A null
		// connection drops the Connection key, because JSONObject.put with null removes the key,
		// so that entry fails to load later and is logged.
		JSONArray ary = new JSONArray();
		
		Object[] userIds = this.activeUsers.keySet().toArray();
		for(int i=0;i<userIds.length;i++) {
			String userId = (String)userIds[i];
			JSONObject obj = new JSONObject();
			obj.put("activeId", userId);
			obj.put("Connection", this.activeUsers.get(userId));
			ary.put(obj);
		}
		
		userIds = this.inactiveUsers.keySet().toArray();
		for(int i=0;i<userIds.length;i++) {
			String userId = (String) userIds[i];
			JSONObject obj = new JSONObject();
			obj.put("inactiveId", userId);
			obj.put("userId", this.inactiveUsers.get(userId));
			ary.put(obj);
		}
		
		return ary;
	}
	/**
	 * Powersave related functions.
	 */
	private String powersave = null;
	/**
	 * Every settings getter below follows this pattern. It reads the key once, caches it in the
	 * field, and returns the default ("ON" here) when settings is null, the key is absent, or
	 * getString fails.
	 */
	public final synchronized String getPowersave(){
		if (this.settings != null && this.settings.has("powersave")) {
			if (this.powersave == null){
				try {
					this.powersave = this.settings.getString("powersave");
					return this.powersave;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return "ON";
				}
			}
			else{
				return this.powersave;
			}
		}
		else {
			return "ON";
		}
		
	}
	
	public final synchronized void setPowersave(String power) {
		if (this.settings == null) {
			this.settings = new JSONObject();
		}
		
		try {
			// The comparison ignores case, so changing only the case, e.g. "on" to "ON", is not
			// saved. Before the getter has cached a value the field is null, so the first call
			// always writes. A null argument throws here and is logged.
			if (power.equalsIgnoreCase(this.powersave)) {
				return;
			}
			this.settings.put("powersave", power);
			this.powersave = power;
			store.setProperty("etc", this.settings.toString(), "", true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * peerId related functions.
	 */
	private String peerId = null;
	public final synchronized String getPeerId() {
		if (this.settings != null && this.settings.has("peerId")) {
			if (this.peerId == null){
				try {
					this.peerId = this.settings.getString("peerId");
					return this.peerId;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return "";
				}
			}
			else{
				return peerId;
			}
			
		}
		else {
			return "";
		}
	}
	
	/**
	 * Only login calls this. The same equals check as the public setters skips writing an
	 * unchanged peer id.
	 */
	private synchronized void setPeerId(String peerId) {
		if (this.settings == null) {
			this.settings = new JSONObject();
		}
		
		try {
			if (peerId.equals(this.peerId)) {
				return;
			}
			this.settings.put("peerId", peerId);
			this.peerId = peerId;
			store.setProperty("etc", this.settings.toString(), "", true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * showUserAgentPopup related functions.
	 */
	private String showUserAgentPopup = null;
	/**
	 * The setting is stored in JSON as a boolean but cached as "ON" or "OFF". A missing key or a
	 * failed read counts as true.
	 */
	public final synchronized boolean isShowUserAgentPopup() {
		if (this.settings != null && this.settings.has("showUserAgentPopup")) {
			if (this.showUserAgentPopup == null){
				try {
					//boolean -> string
					if (this.settings.getBoolean("showUserAgentPopup")){
						this.showUserAgentPopup = "ON";
					}
					else{
						this.showUserAgentPopup = "OFF";
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return true;
				}
			}
			//string -> boolean
			if (this.showUserAgentPopup.equals("ON")){
				return true;
			}
			else{
				return false;
			}
			
		}
		else {
			return true;
		}		
	}
	
	public final synchronized void setShowUserAgentPopup(boolean show) {
		String popup;
		if (show){
			popup = "ON";
		}
		else{
			popup = "OFF";
		}
		
		if (this.settings == null) {
			this.settings = new JSONObject();
		}
		
		try {
			if (popup.equals(this.showUserAgentPopup)) {
				return;
			}
			// The JSON keeps the boolean, while the field keeps the string form that
			// isShowUserAgentPopup compares against.
			this.settings.put("showUserAgentPopup", show);
			this.showUserAgentPopup = popup;
			store.setProperty("etc", this.settings.toString(), "", true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * pcType related functions.
	 */
	private String pcType = null;
	public final synchronized String getPcType() {
		if (this.settings != null && this.settings.has("pcType")) {
			if (this.pcType == null){
				try {
					this.pcType = this.settings.getString("pcType");
					return this.pcType;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return "pc";
				}
			}
			else{
				return this.pcType;
			}
			
		}
		else {
			return "pc";
		}
	}
	
	/**
	 * true stores "spc pc" and false stores "pc". The getter also returns "pc" when nothing is
	 * stored.
	 */
	public final synchronized void setPcType(boolean isSpc) {
		if (this.settings == null) {
			this.settings = new JSONObject();
		}
		
		try {
			StringBuilder str = new StringBuilder();
			if (isSpc)
				str.append("spc pc");
			else 
				str.append("pc");
			
			String value = str.toString();
			if (value.equals(this.pcType)) {
				return;
			}
			
			this.settings.put("pcType", value);
			this.pcType = value;
			store.setProperty("etc", this.settings.toString(), "", true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * remoteWakeup related functions.
	 */
	private String remoteWakeup = null;
	/**
	 * Defaults to "OFF" when nothing is stored, unlike powersave, which defaults to "ON".
	 */
	public final synchronized String getRemoteWakeup(){
		if (this.settings != null && this.settings.has("remoteWakeup")) {
			if (this.remoteWakeup == null){
				try {
					this.remoteWakeup = this.settings.getString("remoteWakeup");
					return this.remoteWakeup;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return "OFF";
				}
			}
			else{
				return this.remoteWakeup;
			}
			
		}
		else {
			return "OFF";
		}
		
	}
	
	public final synchronized void setRemoteWakeup(String wakeup) {
		if (this.settings == null) {
			this.settings = new JSONObject();
		}
		
		try {
			// The comparison ignores case, as in setPowersave, so a value differing only in case
			// is not saved.
			if (wakeup.equalsIgnoreCase(this.remoteWakeup)) {
				return;
			}
			this.settings.put("remoteWakeup", wakeup);
			this.remoteWakeup = wakeup;
			store.setProperty("etc", this.settings.toString(), "", true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * storageGateway related functions.
	 */
	private String storageGateway = null;
	/**
	 * Returns an empty string when no gateway is stored.
	 */
	public final synchronized String getStorageGateway() {
		if (this.settings != null && this.settings.has("StorageGateway")) {
			if (this.storageGateway == null){
				try {
					this.storageGateway = this.settings.getString("StorageGateway");
					return this.storageGateway;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return "";
				}
			}
			else{
				return this.storageGateway;
			}
			
		}
		else {
			return "";
		}
	}
	
	/**
	 * Only login calls this, with the connection's "StorageGateway" value. An equal value skips
	 * the write.
	 */
	private synchronized void setStorageGateway(String storageGateway) {
		if (this.settings == null) {
			this.settings = new JSONObject();
		}
		
		try {
			if (storageGateway.equals(this.storageGateway)) {
				return;
			}
			this.settings.put("StorageGateway", storageGateway);
			this.storageGateway = storageGateway;
			store.setProperty("etc", this.settings.toString(), "", true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * userPortal related functions.
	 */
	private String userPortal = null;
	/**
	 * The fallback is a fixed portal address, not the empty string used by the other server
	 * getters.
	 */
	public final synchronized String getUserPortal() {
		if (this.settings != null && this.settings.has("UserPortal")) {
			if (this.userPortal == null){
				try {
					this.userPortal = this.settings.getString("UserPortal");
					return this.userPortal;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return "http://portal.example";
				}
			}
			else{
				return this.userPortal;
			}
			
		}
		else {
			return "http://portal.example";
		}
	}
	
	/**
	 * Only login calls this. An equal value skips the write, and any other value rewrites the
	 * whole "etc" object.
	 */
	private synchronized void setUserPortal(String userPortal) {
		if (this.settings == null) {
			this.settings = new JSONObject();
		}
		
		try {
			if (userPortal.equals(this.userPortal)) {
				return;
			}
			this.settings.put("UserPortal", userPortal);
			this.userPortal = userPortal;
			store.setProperty("etc", this.settings.toString(), "", true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * versionServer related functions.
	 */
	private String versionServer = null;
	/**
	 * Returns an empty string when no version server is stored.
	 */
	public final synchronized String getVersionServer() {
		if (this.settings != null && this.settings.has("VersionServer")) {
			if (this.versionServer == null){
				try {
					this.versionServer = this.settings.getString("VersionServer");
					return this.versionServer;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return "";
				}
			}
			else{
				return this.versionServer;
			}
			
		}
		else {
			return "";
		}
	}
	
	private synchronized void setVersionServer(String versionServer) {
		if (this.settings == null) {
			this.settings = new JSONObject();
		}
		
		try {
			if (versionServer.equals(this.versionServer)) {
				return;
			}
			this.settings.put("VersionServer", versionServer);
			this.versionServer = versionServer;
			store.setProperty("etc", this.settings.toString(), "", true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * codecServer related functions.
	 */
	private String codecServer = null;
	/**
	 * Returns an empty string when no codec server is stored.
	 */
	public final synchronized String getCodecServer() {
		if (this.settings != null && this.settings.has("CodecServer")) {
			if (this.codecServer == null){
				try {
					this.codecServer = this.settings.getString("CodecServer");
					return this.codecServer;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return "";
				}
			}
			else{
				return this.codecServer;
			}
			
		}
		else {
			return "";
		}
	}
	
	/**
	 * Only login calls this. A null value throws at equals and is logged without changing
	 * settings.
	 */
	private synchronized void setCodecServer(String codecServer) {
		if (this.settings == null) {
			this.settings = new JSONObject();
		}
		
		try {
			if (codecServer.equals(this.codecServer)) {
				return;
			}
			this.settings.put("CodecServer", codecServer);
			this.codecServer = codecServer;
			store.setProperty("etc", this.settings.toString(), "", true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
