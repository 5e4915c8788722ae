package com.sec.allshare.local;

import com.sec.allshare.ERROR;
import com.sec.allshare.MediaType;

import java.util.ArrayList;

/**
 * The Class LocalProvider provides most of APIs for Local Content Management.
 * 
 * 
 */
public abstract class LocalProvider {

    /**
     * Protected so instances come only from subclasses; applications obtain one through
     * ServiceProvider.getLocalProvider. The nested enum constant names, including INTERUPTED,
     * which matches onUploadInterupted, are public API. Renaming one breaks callers and any code
     * that stores a state by name(). Each state enum ends with UNKNOWN, so a switch over a state
     * needs a branch for it.
     */
    protected LocalProvider() {

    }
    
    /** States of the LocalProvider = ON:OFF:UNKNOWN. */
    public enum LocalProviderState {
        /** LocalProvider is ON */
        ON,

        /** LocalProvider is OFF */
        OFF,

        /** LocalProvider state is unknown */
        UNKNOWN
    }
    
    /** States of the content scanning = STARTED:ON_PROGRESS:COMPLETED:UNKNOWN. */
    public enum ScanningState {
        /** Scanning process has started */
        STARTED,

        /** Scanning process is on progress */
        ON_PROGRESS,

        /** Scanning process has completed */
        COMPLETED,

        /** Scanning process state is unknown */
        UNKNOWN;
    }

    /** States of an upload = STARTED:ON_PROGRESS:INTERUPTED:COMPLETED:UNKNOWN. */
    public enum UploadState {
        /** Uploading process has started */
        STARTED,

        /** Uploading process is on progress */
        ON_PROGRESS,

        /** Uploading process has interrupted */
        INTERUPTED,

        /** Uploading process has completed */
        COMPLETED,

        /** Uploading process state is unknown */
        UNKNOWN;
    }    
    

    /** Gets the LocalProvider state.
     * @return LocalProviderState
     */
    public abstract LocalProviderState getDMSState();
    
    /** Starts the LocalProvider service.
     * Start the Local Content Sharing processing.
     */
    public abstract void start();
    
    /** Stops the LocalProvider service.
     * Stop the Local Content Sharing processing.
     */
    public abstract void stop();

    /**
     * Sets the friendly name of the device to be displayed in the outbound device list.
     * 
     * @param name the friendly name of local content providing device.
     */
    public abstract void setFriendlyName(String name);
    
    /**
     * Gets the friendly name.
     * It returns the friendly name of the device set previously by {@link #setFriendlyName(String)}
     * 
     * @return String
     */
    public abstract String getFriendlyName();

    /**
     * Gets the unique device name for UPnP.
     *
     * @return String - Unique Dev Name
     */
    public abstract String getDeviceUDN();

    /**
     * Gets the 12digit unique device id.
     *
     * @return String
     */
    public abstract String getDeviceID();


    /**
     * Gets the list of current Local Client device List.
     * From the list, the application can notify the additional permission information if necessary.
     *      
     * @return List of ClientInfo
     */
    public abstract ArrayList<ClientInfo> getClientList();

    /**
     * Get the number of cliens which are allowed by the configuration application.
     *
     */
    public abstract int getAllowedClientCount();

    /**
     * Send the indication that the local client is allowed by the desicion of configuration application.
     * @return  ERROR - specifies if allowClient was successful or not, for more information about ERROR see
     * {@link ERROR}
     */
    public abstract ERROR allowClient(ClientInfo client);

    /**
     * Send the indication that the local client is denied by the desicion of configuration application.
     *
     */
    public abstract void denyClient(ClientInfo client);

    /** Remove an allowed client from the client list.
     */
    public abstract void removeClient(ClientInfo clientinfo);

    /** Remove all allowed client from the client list.
     *
     */
    public abstract void removeAllClient();

    /**
     * Deny all client which are pre-allowed by the configuration application
     */
    public abstract void denyAllClient();


    /** Adds a folder to local share folder list.
     * The newly added content is scanned & update DMS Content Directory Database.
     * @param filePath file path
     */
    public abstract void addShareFolder(String filePath);
    
    /** Removes a folder from local share folder list.
     * The newly removed content is scanned & update DMS Content Directory Database.
     * @param filePath file path
     */
    public abstract void removeShareFolder(String filePath);
    
    /** Gets current scanning folder path
    * @return String - current scanning folder path
    */
    public abstract String getScanningFolder();

    /** Change share folder with a new one, with a single function call
    * @param deleteObjectID - old folder to be removed
    * @param newAddObjectID - new folder to be added
    */
    public abstract void changeShareFolder(String deleteObjectID, String newAddObjectID);

    /** Gets the list of all current share Folder.
     * @return ArrayList {@code <}String{@code >} - List of share folder. */
    public abstract ArrayList<String> getShareFolderList();
    
    /** Gets the content Scanning State.
    * @return ScanningState - current scanning state value */
    public abstract ScanningState getScanningState();
    
    /** Gets the current upload Folder (for uploaded content).
     * @param type
     *      It should be a single type. "ITEM_UNKNOWN" type is not supported.
     * @return String - current upload folder str */
    public abstract String getUploadFolder(MediaType type);


    /**
     * Sets the default upload location on device. "ITEM_UNKNOWN" type is not supported.
     * @param type
     *      It should be a single type. "ITEM_UNKNOWN" type is not supported.
     * @param filePath The directory change to.
     */
    public abstract void setUploadFolder(MediaType type, String filePath);
    
    /** Marks content as played. */
    public abstract void setPlayed(String filePath);

    /** Set content preference value.
     * @param filePath
     * 			Full path of the file
     * @param pref
     * 			User preference value of the content (larger is better).
     */
    public abstract void setPreference(String filePath, int pref);

    /** Adds a user tag to the specified file path.
     * @param filePath
     *         Full path of the file
     * @param tag
     *         Tag information
     */
    public abstract void addTag(String filePath, String tag);


    /** Delete a user tag(s) by filePath and tag
     * @param filePath
     *         Full path of the file.
     * @param tag
     *         Tag information
     */
    public abstract void delTag(String filePath, String tag);

    /** Gets list of children content objects under the given object ID.
     * @param objectId
     *          It is used to specify a directory path.
     * @return ArrayList {@code <}String{@code >} - list of media objects */
    public abstract ArrayList<String> browseChildren(String objectId);
    
    
    /** Gets the list of local content by MediaType.
     * @param mediaType
     *      It should be a single type. "ITEM_UNKNOWN" type is not supported.
     * @return ArrayList {@code <}String{@code >} - list of media objects */
    public abstract ArrayList<String> browseMedia(MediaType mediaType);

    /** Searches local content by the given criteria.
     * @param searchcriteria
     *      Search criteria.
     * @param sortriteria
     *      Sort criteria.
     * @return ArrayList {@code <}String{@code >} - list of media objects */
    public abstract ArrayList<String> searchMedia(SearchCriteria searchcriteria, SortCriteria sortriteria);

    /** Get the LocalContent object with the metaData.
     * @param objectId
     *      ObjectID is the full path of the local content.
     * @return LocalContent
     * @see LocalContent
     */
    public abstract LocalContent browseMeta(String objectId);
    
    /** 
     * This api returns the UID that changes the contents list in the device. 
     * @return latest UID
     */
    public abstract int getMediaUpdateID(MediaType mediaType);
    
    /**
     * Rescans the shared content.
     */
    public abstract void rescan();

    /** Rescans only the specified folder. */
    public abstract void rescan(String folderPath);

    /**
     * Used to set the listener object which will be notifying other events.
     * @param l
     *            the ILocalProviderEventListener object
     * @see ILocalProviderEventListener
     */
    public abstract void setListener(ILocalProviderEventListener l);
}
