package com.sec.allshare.local;

/**
 * The listener interface for receiving Local provider events.
 * The class that is interested in processing a Local provider
 * event implements this interface, and the object created
 * with that class is registered with the component using the
 * component's LocalProvider setListener method. When
 * the Local provider event occurs, that object's appropriate
 * method is invoked.
 * 
 * @see LocalProvider#setListener(ILocalProviderEventListener)
 */
public interface ILocalProviderEventListener {

    /** This method is invoked when the Local Server instance has started successfully */
    void onStarted();

    /** This method is invoked when the Local Server instance has stopped successfully */
    void onStopped();

    /** This method is used to notify listener when a new name of the device is set. */
    void onFriendlyNameChanged(String name);

    /** This method is invoked when there is an attempt to access the Local Server contents */
    void onNewClientAccessed(ClientInfo clinfo);

    /** This method is invoked when there is a client permission info changed */
    void onClientInfoChanged(ClientInfo clinfo);

    /** This method is invoked when a client is allowed by the authorization application */
    void onClientAllowed(ClientInfo clinfo);

    /** This method is invoked when a client is denied by the authorization application */
    void onClientDenied(ClientInfo clinfo);

    /** This method is invoked when the Local Provider object starts scanning new contents */
    void onScanningStarted(ScanningInfo scninfo);

    /** This method is invoked to indicate a percentage of scanning completed */
    void onScanningProgressChanged(ScanningInfo scninfo );

    /** This method is invoked when the Local Provider object finishes scanning new contents */
    void onScanningCompleted(ScanningInfo scninfo);

    /**This method is invoked when a new share Folder is set from the outside applications */
    void onShareFolderAdded(String filePath);

    /** This method is invoked when an old share Folder is removed from the outside applications */
    void onShareFolderRemoved(String filePath);

    /** This method is invoked when the Local Provider object starts receiving new content */
    void onUploadStarted(UploadInfo upinfo);

    /** This method is invoked to indicate a percentage of content received. */
    void onUploadProgressChanged(UploadInfo upinfo);

    /** This method is invoked when the Local Provider object finishes receiving new content */
    void onUploadCompleted(UploadInfo upinfo);

    /** This method is invoked when Local Server fails to receive a content */
    void onUploadInterupted(UploadInfo upinfo);

    /** This method is invoked when an upload target Folder is changed */
    void onUploadFolderChanged(UploadInfo upinfo);

    /** This method is invoked when some new contents are inserted to DB */
    void onMediaAdded (MediaUpdateInfo medinfo);

    /** This method is invoked when some contents are removed from DB */
    void onMediaRemoved (MediaUpdateInfo medinfo);

    /** This method is invoked when some contents are updated on DB */
    void onMediaUpdated (MediaUpdateInfo medinfo);

}
