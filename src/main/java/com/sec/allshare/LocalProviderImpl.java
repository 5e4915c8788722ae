/*
 * Connects a Java API for a local media-sharing service to native methods. Each public method
 * first calls ServiceConnector.getProvider() and only calls native code when the result is
 * non-null; otherwise it returns a fallback such as null, an empty list, -1, 0, UNKNOWN or
 * SERVICE_NOT_CONNECTED. Integer codes from native calls are mapped onto Java enums, and Java
 * enums go the other way as their ordinal(), so constant order in MediaType and the sort enums is
 * part of the contract. Events flow back through localProviderResponseCallback, which decodes an
 * integer event code and forwards the payload to the single static listener installed by
 * setListener.
 */
package com.sec.allshare;

import com.sec.allshare.local.ClientInfo;
import com.sec.allshare.local.ILocalProviderEventListener;
import com.sec.allshare.local.LocalContent;
import com.sec.allshare.local.LocalProvider;
import com.sec.allshare.local.SearchCriteria;
import com.sec.allshare.local.SortCriteria;

import java.util.ArrayList;

public class LocalProviderImpl extends LocalProvider {


	/**
	 * Static natives need no instance, while the instance ones receive this object on the native
	 * side. The public wrappers below reach them only after the provider check.
	 */
	private native static void asfstart();
	private native static void asfstop();
	private native static void asfsetFriendlyName(String friendlyname) ;
	private native static void asfchangeShareFolder(String _From_folderPath, String _To_folderPath) ;
	private native static String asfgetScanningFolder();
	private native static void asfaddShareFolder(String folderPath) ;
	private native static void asfregisterresponsecallback(String asfname);
	private native static void asfremoveShareFolder(String folderPath) ;
	private native static int asfgetDMSState() ;
	private native static String[] asfgetShareFolderList();
	private native static String asfgetFriendlyName() ;
	private native void asfsetMediaDBPath(String path);
	private native int  asfgetMediaUpdateID(int type);
	private native static String [] asfgetBrowseChildrenList(String folderPath);
	private native static String [] asfgetMediaByType(int mediatype);
	private native static String [] asfgetSearchMedia(SearchCriteria searchCriteria, SortCriteria sortCriteria, int asfmedatype, int asfSortCap, int asfSortOrder);
	private native static LocalContentImpl asfgetMetaDataInfo(String filePath);
	private native static String asfgetDeviceUDN();
	private native static String asfgetDeviceID();
	private native Object [] asfgetClientList();
	private native int asfallowClient(ClientInfoImpl client) ;
	private native int asfallowedclientcount() ;
	private native void asfdenyClient(ClientInfoImpl client) ;
	private native void asfallowAllClient() ;
	private native void asfdenyAllClient() ;
	private native void asfsetDefaultAllowed() ;
	private native void asfsetDefaultDenied() ;
	private native int asfgetScanningState() ;
	private native String asfgetUploadFolder(int mediaType);
	private native void asfsetUploadFolder(int mediaType, String folderPath);
	private native void asfsetPlayed(String filepath);
	private native void asfsetPreference(String filepath, int preference);
	private native void asfaddTag(String filepath, String tagStr);
	private native void asfdelTag(String filepath, String tagStr);
	private native void asfrescan() ;
	private native void asfremoveClient(ClientInfoImpl client);
	private native void asfremoveAllClient();
	private native void asfrescanFolderPath(String folderPath);


	/**
	 * Static because localProviderResponseCallback is static and must reach it without an
	 * instance; all instances share one listener, and the last successful setListener call wins.
	 */
	private static ILocalProviderEventListener listener;

	/**
	 * Event kinds for the native callback: GetResponseEnumValue maps codes 0 to 19 onto these
	 * constants in declaration order (for example 7 becomes DMS_ON_SCANNING_STARTED), and any
	 * other code becomes DMS_ON_UNKNOWN.
	 */
	enum Enum_EventResponse {
		DMS_ON_STARTED,
		DMS_ON_STOPPED,
		DMS_ON_FRIENDLY_NAME_CHANGED,
		DMS_ON_NEW_CLIENT_ACCESSED,
		DMS_ON_CLIENT_INFO_CHANGED,
		DMS_ON_CLIENT_ALLOWED,
		DMS_ON_CLIENT_DENIED,
		DMS_ON_SCANNING_STARTED,
		DMS_ON_SCANNING_PROGRESS_CHANGED,
		DMS_ON_SCANNING_COMPLETED,
		DMS_ON_SHARE_FOLDER_ADDED,
		DMS_ON_SHARE_FOLDER_REMOVED,
		DMS_ON_UPLOAD_STARTED,
		DMS_ON_UPLOAD_PROGRESS_CHANGED,
		DMS_ON_UPLOAD_COMPLETED,
		DMS_ON_UPLOAD_INTERUPTED,
		DMS_ON_UPLOAD_FOLDER_CHANGED,
		DMS_ON_MEDIA_ADDED,
		DMS_ON_MEDIA_REMOVED,
		DMS_ON_MEDIA_UPDATED,
		DMS_ON_UNKNOWN
	}


	public LocalProviderImpl() {}

	/**
	 * When getProvider() returns null, the native start is skipped silently, with no exception or
	 * return value to tell the caller. The void wrappers below follow the same pattern.
	 */
	public void start(){

		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfstart();
		}

	}

	public void stop(){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfstop();
		}
	}

	/**
	 * Native state code 0 means ON and 1 means OFF. Any other code, such as 5, and the no-provider
	 * case both yield UNKNOWN, so UNKNOWN alone does not tell which happened.
	 */
	public LocalProviderState getDMSState(){
		LocalProviderState localprovidertate = LocalProviderState.UNKNOWN;
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			int DmsState = asfgetDMSState();
			switch(DmsState) {
			case 0:
				localprovidertate = LocalProviderState.ON;
				break;
			case 1:
					localprovidertate = LocalProviderState.OFF;
			break;
			default :
				localprovidertate = LocalProviderState.UNKNOWN;
				break;
			}
		}
		return localprovidertate;
	}

	public void setFriendlyName(java.lang.String friendlyname){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfsetFriendlyName(friendlyname);
		}
	}

	/**
	 * Returns null when no provider is available, which callers must treat differently from a real
	 * name; getDeviceUDN and getDeviceID behave the same way.
	 */
	public String getFriendlyName(){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		String friendlyName = null;
		if (serviceProvider != null) {
			friendlyName = asfgetFriendlyName();
		}
		return friendlyName;
	}
	public String getDeviceUDN(){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		String deviceUDN = null;
		if (serviceProvider != null) {
			deviceUDN = asfgetDeviceUDN();
		}
		return deviceUDN;

	}

	public String getDeviceID(){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		String device_id = null;
		if (serviceProvider != null) {
			device_id = asfgetDeviceID();
		}
		return device_id;
	}

	public void addShareFolder(java.lang.String folderPath){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfaddShareFolder(folderPath);
		}
	}
	public void changeShareFolder(java.lang.String fromPath, java.lang.String toPath){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfchangeShareFolder(fromPath, toPath);
		}
	}
	public void removeShareFolder(java.lang.String folderPath){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfremoveShareFolder(folderPath);
		}
	}

	public String getScanningFolder(){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		String scanning_folder = null ;
		if (serviceProvider != null) {
			scanning_folder = asfgetScanningFolder();
		}
		return scanning_folder;
	}

	/**
	 * Always returns a new list, never null: it is empty both when there is no provider and when
	 * the native side returns a null array; otherwise the entries are copied in native order.
	 */
	public ArrayList<java.lang.String> getShareFolderList(){
		ArrayList<String> existingFolderList = new ArrayList<String>();
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			String[] retFolderList = asfgetShareFolderList();
			if(retFolderList == null)
			return existingFolderList;
			for(String folderPath : retFolderList){
				existingFolderList.add(folderPath);
			}
		}
		return existingFolderList;
	}

	/**
	 * Scanning state codes are 0 STARTED, 1 ON_PROGRESS and 2 COMPLETED; any other code, or no
	 * provider, gives UNKNOWN.
	 */
	public ScanningState getScanningState(){

		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			int state = asfgetScanningState();
				switch(state) {
				case 0:
					return ScanningState.STARTED;
				case 1:
					return ScanningState.ON_PROGRESS;
				case 2:
					return ScanningState.COMPLETED;
				default :
					return ScanningState.UNKNOWN;
			}
		}
		return ScanningState.UNKNOWN;

	}

	/**
	 * The media type crosses to native code as its ordinal, for example ITEM_VIDEO is sent as 2. A
	 * null mediaType throws NullPointerException, but only when a provider is present.
	 */
	public java.lang.String getUploadFolder(MediaType mediaType ){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		String upload_folder = null ;
		if (serviceProvider != null) {
			upload_folder = asfgetUploadFolder(mediaType.ordinal());
		}
		return upload_folder;
	}

	public void setUploadFolder(MediaType mediaType, java.lang.String folderPath){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfsetUploadFolder(mediaType.ordinal(), folderPath);
		}
	}

	public void setPlayed(java.lang.String filepath){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfsetPlayed(filepath);
		}

	}
	/**
	 * The preference int is passed through unchecked, so any range rule is left to the native
	 * side.
	 */
	public void setPreference(java.lang.String filepath, int preference){

		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfsetPreference(filepath,preference);
		}

	}
	public void addTag(java.lang.String filepath, java.lang.String tagStr){

		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfaddTag(filepath,tagStr);
		}

	}
	public void delTag(java.lang.String filepath, java.lang.String tagStr){

		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfdelTag(filepath,tagStr);
		}
	}

	/**
	 * Same empty-list-on-null contract as getShareFolderList, with the folder path handed
	 * unchanged to the native browse call.
	 */
	public ArrayList<java.lang.String> browseChildren(java.lang.String folderPath){
		ArrayList<String> browseFolderList = new ArrayList<String>();
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			String[] retFolderList = asfgetBrowseChildrenList(folderPath);
			if(retFolderList == null)
			return browseFolderList;
			for(String strFolderPath : retFolderList){
				browseFolderList.add(strFolderPath);
			}
		}
		return browseFolderList;
	}

	/**
	 * The native side builds and returns the LocalContentImpl itself; the result is null when
	 * there is no provider or when native code returns null.
	 */
	public LocalContent browseMeta(java.lang.String filepath){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		LocalContentImpl localContent = null;
		if (serviceProvider != null) {
			localContent = asfgetMetaDataInfo(filepath);
		}
		return localContent;
	}

	/**
	 * Without a provider, the listener is not stored and the callback is not registered, so any
	 * previously set listener stays active. The registered string is the name of the static method
	 * localProviderResponseCallback below, so the two must be kept in sync.
	 */
	public void setListener(ILocalProviderEventListener listener){


		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			this.listener = listener;
			asfregisterresponsecallback("localProviderResponseCallback");
		}

	}

	static class eventResponseThread extends Thread {
		Enum_EventResponse enumValue;
		Object obj;

		public eventResponseThread(Enum_EventResponse enumValue, Object eventObj) {
			this.enumValue = enumValue;
			this.obj = eventObj;
		}

		public void run() {
		}
	}

	/**
	 * Decodes the event code before checking for a listener and returns early if none is set. Each
	 * branch casts obj to the payload type its event carries, so a payload of the wrong type
	 * throws ClassCastException. DMS_ON_UNKNOWN matches no branch and is dropped.
	 */
	private static void localProviderResponseCallback(int IntenumValue, Object obj) {

		Enum_EventResponse enumValue = GetResponseEnumValue(IntenumValue);
		if(listener == null) return;

		if(enumValue == Enum_EventResponse.DMS_ON_STARTED){
			listener.onStarted();
		}else if(enumValue == Enum_EventResponse.DMS_ON_STOPPED){
			listener.onStopped();
		}else if(enumValue == Enum_EventResponse.DMS_ON_SCANNING_STARTED){
			// The three scanning events carry a ScanningInfoImpl.
			ScanningInfoImpl scanObj = ( ScanningInfoImpl ) obj;
			listener.onScanningStarted( scanObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_SCANNING_PROGRESS_CHANGED){
			ScanningInfoImpl scanObj = ( ScanningInfoImpl ) obj;
			listener.onScanningProgressChanged( scanObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_SCANNING_COMPLETED){
			ScanningInfoImpl scanObj = ( ScanningInfoImpl ) obj;
			listener.onScanningCompleted( scanObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_NEW_CLIENT_ACCESSED){
			// The four client events carry a ClientInfoImpl.
			ClientInfoImpl clientObj = ( ClientInfoImpl ) obj;
			listener.onNewClientAccessed( clientObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_CLIENT_INFO_CHANGED){
			ClientInfoImpl clientObj = ( ClientInfoImpl ) obj;
			listener.onClientInfoChanged( clientObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_CLIENT_ALLOWED){
			ClientInfoImpl clientObj = ( ClientInfoImpl ) obj;
			listener.onClientAllowed( clientObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_CLIENT_DENIED){
			ClientInfoImpl clientObj = ( ClientInfoImpl ) obj;
			listener.onClientDenied( clientObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_FRIENDLY_NAME_CHANGED){
			// The friendly-name and share-folder events carry a plain String.
			String friendlyName = (String)obj;
			listener.onFriendlyNameChanged( friendlyName);

		}else if(enumValue == Enum_EventResponse.DMS_ON_SHARE_FOLDER_ADDED){
			String folderPath = (String)obj;
			listener.onShareFolderAdded( folderPath);
		}else if(enumValue == Enum_EventResponse.DMS_ON_SHARE_FOLDER_REMOVED){
			String folderPath = (String)obj;
			listener.onShareFolderRemoved( folderPath);
		}else if(enumValue == Enum_EventResponse.DMS_ON_UPLOAD_STARTED){
			// The five upload events carry an UploadInfoImpl.
			UploadInfoImpl uploadObj = (UploadInfoImpl)obj;
			listener.onUploadStarted( uploadObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_UPLOAD_PROGRESS_CHANGED){
			UploadInfoImpl uploadObj = (UploadInfoImpl)obj;
			listener.onUploadProgressChanged( uploadObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_UPLOAD_COMPLETED){
			UploadInfoImpl uploadObj = (UploadInfoImpl)obj;
			listener.onUploadCompleted( uploadObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_UPLOAD_INTERUPTED){
			UploadInfoImpl uploadObj = (UploadInfoImpl)obj;
			listener.onUploadInterupted( uploadObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_UPLOAD_FOLDER_CHANGED){
			UploadInfoImpl uploadObj = (UploadInfoImpl)obj;
			listener.onUploadFolderChanged( uploadObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_MEDIA_ADDED){
			// The three media events carry a MediaUpdateInfoImpl.
			MediaUpdateInfoImpl mediaObj = (MediaUpdateInfoImpl)obj;
			listener.onMediaAdded( mediaObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_MEDIA_REMOVED){
			MediaUpdateInfoImpl mediaObj = (MediaUpdateInfoImpl)obj;
			listener.onMediaRemoved( mediaObj);
		}else if(enumValue == Enum_EventResponse.DMS_ON_MEDIA_UPDATED){
			MediaUpdateInfoImpl mediaObj = (MediaUpdateInfoImpl)obj;
			listener.onMediaUpdated( mediaObj);
		}
	}

	/**
	 * Codes are matched one by one, not through values(), so adding a constant to
	 * Enum_EventResponse has no effect until a case for it is added here.
	 */
	private static Enum_EventResponse GetResponseEnumValue(int intValue){
		switch(intValue){
		case 0:
			return Enum_EventResponse.DMS_ON_STARTED;
		case 1:
			return Enum_EventResponse.DMS_ON_STOPPED ;
		case 2:
			return Enum_EventResponse.DMS_ON_FRIENDLY_NAME_CHANGED;
		case 3:
			return Enum_EventResponse.DMS_ON_NEW_CLIENT_ACCESSED ;
		case 4:
			return Enum_EventResponse.DMS_ON_CLIENT_INFO_CHANGED;
		case 5:
			return Enum_EventResponse.DMS_ON_CLIENT_ALLOWED;
		case 6:
			return Enum_EventResponse.DMS_ON_CLIENT_DENIED;
		case 7:
			return Enum_EventResponse.DMS_ON_SCANNING_STARTED ;
		case 8:
			return Enum_EventResponse.DMS_ON_SCANNING_PROGRESS_CHANGED ;
		case 9:
			return Enum_EventResponse.DMS_ON_SCANNING_COMPLETED;
		case 10:
			return Enum_EventResponse.DMS_ON_SHARE_FOLDER_ADDED;
		case 11:
			return Enum_EventResponse.DMS_ON_SHARE_FOLDER_REMOVED;
		case 12:
			return Enum_EventResponse.DMS_ON_UPLOAD_STARTED;
		case 13:
			return Enum_EventResponse.DMS_ON_UPLOAD_PROGRESS_CHANGED;
		case 14:
			return Enum_EventResponse.DMS_ON_UPLOAD_COMPLETED;
		case 15:
			return Enum_EventResponse.DMS_ON_UPLOAD_INTERUPTED;
		case 16:
			return Enum_EventResponse.DMS_ON_UPLOAD_FOLDER_CHANGED;
		case 17:
			return Enum_EventResponse.DMS_ON_MEDIA_ADDED;
		case 18:
			return Enum_EventResponse.DMS_ON_MEDIA_REMOVED;
		case 19:
			return Enum_EventResponse.DMS_ON_MEDIA_UPDATED;
		default:
			return Enum_EventResponse.DMS_ON_UNKNOWN;
		}
	}

	/**
	 * Native result 0 maps to SUCCESS, 7 to INVALID_ARGUMENT and 9 to FULL. Code 1 and every
	 * unlisted code, such as 3, map to FAIL, and having no provider gives SERVICE_NOT_CONNECTED.
	 */
	public ERROR allowClient(ClientInfo client){

		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			// The client must be a ClientInfoImpl; any other ClientInfo implementation throws
			// ClassCastException here. denyClient and removeClient have the same requirement.
			int retValue = asfallowClient((ClientInfoImpl)client);
			switch(retValue) {
			case 0:
					return ERROR.SUCCESS;
			case 1:
				return ERROR.FAIL;
			case 7:
				return ERROR.INVALID_ARGUMENT;
			case 9:
				return ERROR.FULL;
			default :
				return ERROR.FAIL;
			}
		}
		return ERROR.SERVICE_NOT_CONNECTED;

	}

	public void denyClient(ClientInfo client){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfdenyClient((ClientInfoImpl)client);
		}

	}

	public void denyAllClient(){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfdenyAllClient();
		}
	}

	public void rescan(){
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			asfrescan();
		}
	}

	/**
	 * Returns -1 as a sentinel when no provider is available; otherwise it returns whatever the
	 * native call gives for the type's ordinal, for example 0 for ITEM_IMAGE.
	 */
	public int getMediaUpdateID(MediaType type){

		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			int mediaType = type.ordinal();
			return asfgetMediaUpdateID(mediaType);
		}
		return -1;
	}

	/**
	 * Each element of the native array is cast to ClientInfoImpl, so a native element of any other
	 * type throws ClassCastException. A null array gives an empty list.
	 */
	public ArrayList<ClientInfo> getClientList(){
		ArrayList<ClientInfo> clientList = new ArrayList<ClientInfo>();
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null){
		Object[]cList = asfgetClientList();
			if(cList == null)
			return clientList;

			for( Object cinfo :cList){
				ClientInfoImpl newobj = (ClientInfoImpl)cinfo;
				clientList.add( newobj );
			}
		}
		return clientList;

	}

	/**
	 * Queries by the MediaType ordinal and copies the returned paths into a new list, which is
	 * empty on null or when there is no provider.
	 */
	public ArrayList<java.lang.String> browseMedia(MediaType mediaType ){
		ArrayList<String> browseFolderList = new ArrayList<String>();
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			String[] retFolderList = asfgetMediaByType(mediaType.ordinal());
			if(retFolderList == null)
			return browseFolderList;
			for(String strFolderPath : retFolderList){
				browseFolderList.add(strFolderPath);
			}
		}
		return browseFolderList;
	}

	/**
	 * Both criteria objects are passed whole, together with three ordinals taken from them: media
	 * type, sort cap and sort order. A null criteria object, or a null enum inside one, throws
	 * NullPointerException when a provider is present.
	 */
	public ArrayList<java.lang.String> searchMedia(SearchCriteria searchCriteria, SortCriteria sortCriteria){

		ArrayList<String> searchMediaList = new ArrayList<String>();

		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null) {
			int mediaType = searchCriteria.getMediaType().ordinal();
			int cap = 0;
			int order = 0;
			cap = sortCriteria.getSortCap().ordinal();
			order = sortCriteria.getSortOrder().ordinal();
			String[] retSearchMediaList = asfgetSearchMedia(searchCriteria, sortCriteria,mediaType, cap, order);
			if(retSearchMediaList == null)
			return searchMediaList;
			for(String strMedia : retSearchMediaList){
				searchMediaList.add(strMedia);
			}
		}
		return searchMediaList;

	}

	/**
	 * Returns 0 when no provider is available, which cannot be told apart from a real count of
	 * zero.
	 */
	public int getAllowedClientCount(){
		int count = 0;
		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null){
			count = asfallowedclientcount();
		}
		return count;
	}
	public void removeClient(ClientInfo client){

		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null){
			asfremoveClient((ClientInfoImpl)client);
		}
	}
	public void removeAllClient(){

		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null){
			asfremoveAllClient();
		}
	}
	/**
	 * Overload of rescan() that passes one folder path to a separate native call, instead of
	 * calling the parameterless native rescan.
	 */
	public void rescan(java.lang.String folderPath){

		ServiceProvider serviceProvider = ServiceConnector.getProvider();
		if (serviceProvider != null){
			asfrescanFolderPath(folderPath);
		}
	}



}
