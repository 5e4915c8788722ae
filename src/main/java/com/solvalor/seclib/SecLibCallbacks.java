package com.solvalor.seclib;

/**
 * Implemented by the caller to receive library events. Every method is abstract, so adding one
 * breaks each implementer that has no body for it; extending SecLibCallbacksDefaultImpl avoids
 * that. The int results go back to the caller of the callback, and presDisconnNotify's result is
 * its retry flag. Message handling must cover both smsNotify and smsNotifyEx.
 */
public interface SecLibCallbacks {

    /**
     * Notifies caller when a peer in the same group is changing its status, can be used to show peer list on UI.
     *
     * \param [in]  p_peer_info                     peer information, see PeerInfo
     */
    int groupPeerStatusNotify(final PeerInfo p_peer_info);

    /**
     * Notifies caller when a remote peer is connected.
     *
     * \param [in]  peer_info                       peer information, see PeerInfo
     * \param [in]  conn_id                         connection id, caller can use this id to send and recv data on the connection
     * \param [in]  conn_type                       connection type
     */
    int peerConnNotify (final PeerInfo peer_info, int conn_id, char conn_type);

    /**
     * Notifies caller when disconnected from presence server.
     * \param [in]  error_code                      error code
     * \return retry flag passed back to the native library.
     */
    int presDisconnNotify(int error_code);

    /**
     * Notifies caller when connected to presence server.
     */
    void presConnNotify();

    /**
     * SMS notify message callback.
     * \param [in]  src_peer_id					    source peer id
     * \param [in]  src_group_id                    source group id
     * \param [in]  sms_text                        sms text
     * \param [in]  sms_length                      sms text length
     */
    void smsNotify(String src_peer_id, String src_group_id, String sms_text, int sms_length);

    /**
     * SMS extension notify message callback.
     * \param [in]  src_peer_id					    source peer id
     * \param [in]  src_group_id                    source group id
     * \param [in]  src_instance_id                 source instance id
     * \param [in]  sms_text                        sms text
     * \param [in]  sms_length                      sms text length
     */
    void smsNotifyEx(String src_peer_id, String src_group_id, String src_instance_id, String sms_text, int sms_length);

    /**
     * Device network status changed notify callback.
     * \param [in] network_type:                    newest network type
     */
    void netChangedNotify(char network_type);

    /**
     * Notifies caller when the library is about to terminate.
     */
    int terminateNotify();
}
