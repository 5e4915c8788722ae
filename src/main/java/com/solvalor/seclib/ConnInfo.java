/*
 * Mutable holder for one connection's id, type code and remote peer id, filled as an output by
 * SecLibJNI's connect calls and listed by getConnList.
 */
package com.solvalor.seclib;

public class ConnInfo {

    /**
     * The id that SecLibJNI's send, recv and close take.
     */
    int			conn_id;
    char        conn_type;              /** connection type */
    String      remote_peer_id;         /// remote peer id

    public int getConn_id() {
        return conn_id;
    }

    public void setConn_id(int conn_id) {
        this.conn_id = conn_id;
    }

    public char getConn_type() {
        return conn_type;
    }

    public void setConn_type(char conn_type) {
        this.conn_type = conn_type;
    }

    public String getRemote_peer_id() {
        return remote_peer_id;
    }

    public void setRemote_peer_id(String remote_peer_id) {
        this.remote_peer_id = remote_peer_id;
    }
}
