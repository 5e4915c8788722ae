package com.solvalor.seclib;

import java.util.Vector;

/**
 * JNI is used to access native methods
 */
public class SecLibJNI {
	
    /**
     * Created eagerly. The callback methods below are instance methods, so native code needs an
     * object of this class to invoke them.
     */
    private static SecLibJNI instance_ = new SecLibJNI();

    /**
     * A default handler is installed at class load, so callbacks have a target before
     * registerCallback is called.
     */
    private static SecLibCallbacks callback_ = new SecLibCallbacksDefaultImpl();

    /**
     * Holds the value last returned by presDisconnNotify, and -1 until the first disconnect
     * notification.
     */
    private static int retry_flag_ = -1;
    
    static {
        // Loaded during class initialisation. If the library is missing, initialisation fails with
        // UnsatisfiedLinkError and every later use of the class fails.
        System.loadLibrary("scone_stub");
    }
    
    private SecLibJNI() {}

    /**
     * Always returns the same instance, created at class initialisation.
     */
    public synchronized static SecLibJNI getInstance() {
    	return SecLibJNI.instance_;
    }
        
    /**
     * This function is used to create group id by group server.
     * 
     * \param [in,out] 	group_auth_config     		see GroupAuthConfig
     */
    public native int scaCreateGID(GroupAuthConfig group_auth_config);

    /**
     * This function is used to refresh an existing group.
     *
     * \param [in,out] 	group_auth_config     		see GroupAuthConfig
     */
    public native int scaRefreshGID(GroupAuthConfig group_auth_config);
    
    /**
     * This function is used to delete a certain group id by group server.
     *
     * \param [in,out] 	group_auth_config     		see GroupAuthConfig
     */
    public native int scaDeleteGID(GroupAuthConfig group_auth_config);
    
    //!< Initialize the internal environment.
	public native int initializeCore(CoreConfig core_cfg);
	
	//!< Close internal modules and release resources.
	public native void terminateCore();

	//!< Get user defined value based on the config name.
    public native int getConfig(String config_name, CoreConfig core_config);

    //!< Get internal SDK operating status
    public native int getStatus();

    //!< Get whether SDK has logged in on server
    public native boolean getIsLoggedin();

	/**
	 * Replaces the handler for every later native callback; the argument is stored as given.
	 */
	public static void registerCallback(SecLibCallbacks callback) {
		SecLibJNI.callback_ = callback;
    }
    
    // The following private methods are invoked from native code and forward to the registered callback.
	private int groupPeerStatusNotify(final PeerInfo p_peer_info) {
        return SecLibJNI.callback_.groupPeerStatusNotify(p_peer_info);
    }

    /**
     * conn_type is a 16-bit Java char and is passed through unchanged.
     */
    private int peerConnNotify (final PeerInfo peer_info, int conn_id, char conn_type) {
        return SecLibJNI.callback_.peerConnNotify(peer_info, conn_id, conn_type);
    }

    private int presDisconnNotify(int error_code) {
        // The handler's result is both recorded in retry_flag_ and returned to native code.
        SecLibJNI.retry_flag_ = SecLibJNI.callback_.presDisconnNotify(error_code);
        return SecLibJNI.retry_flag_;
    }

    private void presConnNotify() {
        SecLibJNI.callback_.presConnNotify();
    }

    private void smsNotify(final String src_peer_id, final String src_group_id, final String sms_text, final int sms_length) {
    	SecLibJNI.callback_.smsNotify(src_peer_id, src_group_id, sms_text, sms_length);
    }

    private void smsNotifyEx(final String src_peer_id, final String src_group_id, final String src_instance_id,
                             final String sms_text, final int sms_length) {
    	SecLibJNI.callback_.smsNotifyEx(src_peer_id, src_group_id, src_instance_id, sms_text, sms_length);
    }

    private void netChangedNotify(char network_type) {
        SecLibJNI.callback_.netChangedNotify(network_type);
    }

    private int terminateNotify() {
    	return SecLibJNI.callback_.terminateNotify();
    }

	
	//!< Return peer list of a group.
    public native int getGroupPeerList(String group_id, Vector<PeerInfo> peer_list);

    //!< Return peer list of a peer's instances.
    public native int getInstancePeerList(String peer_id, String group_id, Vector<PeerInfo> peer_list);

    //!< Get peer's information by group id, peer id and instance id
    public native int getPeerInfo(String group_id, String peer_id, String instance_id, PeerInfo peer_info);

    //!< Return list of local peers.
	public native int getLocalPeerList(Vector<PeerInfo> peer_list);

    //!< Return connection list of a remote peer.
    public native int getConnList(String remote_peer_id, Vector<ConnInfo> conn_list);

    /**
     * Initiate a connection to a remote peer.
     * \param [in]  remote_peer_id                  remote peer ID
     * \param [in]  group_id                        remote peer group ID
     * \param [in]  peer_instance                   remote peer instance
     * \param [out] conn_info                       The connection data structure that contains information for the connection
     */
    public native int connect  (String remote_peer_id, String group_id, String peer_instance, ConnInfo conn_info);
    /**
     * Initiate a UDP connection to a remote peer.
     * \param [in]  remote_peer_id                  remote peer ID
     * \param [in]  group_id                        remote peer group ID
     * \param [in]  peer_instance                   remote peer instance
     * \param [out] conn_info                       The connection data structure that contains information for the UDP connection
     */
    public native int connect_udp(String remote_peer_id, String group_id, String peer_instance, ConnInfo conn_info);

    /**
     * Initiate a connection to a remote peer with connection type
     * \param [in]  remote_peer_id                  remote peer ID
     * \param [in]  group_id                        remote peer group ID
     * \param [in]  peer_instance                   remote peer instance
     * \param [in]  conn_type                       connection type
     * \param [out] conn_info                       The connection data structure that contains information for the connection
     */
    public native int connect_ex(String remote_peer_id, String group_id, String peer_instance, char conn_type, ConnInfo conn_info);

    //!< Close one established connection.
    public native int close(int conn_id, int timeout);

    //!< Send data on a connection.
    public native int send(int conn_id, byte[] data, int data_length, boolean is_sync, int timeout);

    //!< Receives data from the spec. connection.
    public native int recv(int connid, byte[] expected_buf, int buf_length, int timeout);

    //!< Send sms to remote groups.
    public native int sendSMS(String dst_group_id, String dst_peer_id, String sms_text, int sms_length);

    //!< Send sms to remote groups with instance id.
    public native int sendSMS_ex(String dst_group_id, String dst_peer_id, String dst_instance_id, String sms_text, int sms_length);

    //!< Add peer to a new group.
    public native int addGroup(GroupAuthConfig group_config);

    //!< Add peer to a new group with instance id.
    public native int addGroup_ex(GroupAuthConfig group_config, String instance_id, char login_presence);

    //!< Remove peer from spec group.
    public native int removeGroup(final String group_id);

    //!< Get group ID lists that the peer has currently joined.
    public native int getGroupList(Vector<String> group_list);

    //!< Get core version.
    public native String getVersion();

    //!< Gets device type.
    public native int getDeviceType();

    //!< Gets operating system type.
    public native int getOSType();
    
}
