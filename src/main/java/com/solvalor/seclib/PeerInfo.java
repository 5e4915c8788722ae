/*
 * Mutable record of one peer: its group, peer and instance ids, status, local and NAT-mapped
 * addresses, NAT and network type codes, and a firewall flag. SecLibJNI fills it through
 * getPeerInfo and the peer-list calls, and passes it to the registered callbacks'
 * groupPeerStatusNotify and peerConnNotify. Fields are package-private, so code in this package
 * can read or write them without the accessors.
 */
package com.solvalor.seclib;

public class PeerInfo {

    String			group_id;               /** group id */
    String			peer_id;                /** peer id */
    /**
     * Status, NAT type and network type are raw short codes, and this class stores them without
     * checking their values.
     */
    short           peer_status;            /** peer status */

    String			local_ip;               /** local address */
    /**
     * Ports here are held as int, while CoreConfig stores its ports as char, and this class does
     * no conversion between the two.
     */
    int				service_port;           /** internal service port */
    String			mapped_ip;              /** IP of the socket as mapped on NAT router. */
    int				mapped_port;            /** port of the socket as mapped on NAT router. */

    short           nat_type;               /** NAT type */
    boolean         is_fw;                  //!< Peer with firewall enable
    short			network_type;           /** network type of peer */
    String          instance_id;            //!< instance id of spec peer


    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getPeer_id() {
        return peer_id;
    }

    public void setPeer_id(String peer_id) {
        this.peer_id = peer_id;
    }

    public short getPeer_status() {
        return peer_status;
    }

    public void setPeer_status(short peer_status) {
        this.peer_status = peer_status;
    }

    public String getLocal_ip() {
        return local_ip;
    }

    public void setLocal_ip(String local_ip) {
        this.local_ip = local_ip;
    }

    public int getService_port() {
        return service_port;
    }

    public void setService_port(int service_port) {
        this.service_port = service_port;
    }

    public String getMapped_ip() {
        return mapped_ip;
    }

    public void setMapped_ip(String mapped_ip) {
        this.mapped_ip = mapped_ip;
    }

    public int getMapped_port() {
        return mapped_port;
    }

    public void setMapped_port(int mapped_port) {
        this.mapped_port = mapped_port;
    }

    public short getNat_type() {
        return nat_type;
    }

    public void setNat_type(short nat_type) {
        this.nat_type = nat_type;
    }

    /**
     * isfw and setfw break the get/set naming used by every other field in this class, so callers
     * must use these exact names.
     */
    public boolean isfw() {
        return is_fw;
    }

    public void setfw(boolean is_fw) {
        this.is_fw = is_fw;
    }

    public short getNetwork_type() {
        return network_type;
    }

    public void setNetwork_type(short network_type) {
        this.network_type = network_type;
    }

    public String getInstance_id() {
        return instance_id;
    }

    public void setInstance_id(String instance_id) {
        this.instance_id = instance_id;
    }
}
