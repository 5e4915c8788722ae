package com.solvalor.seclib;

/**
 * Settings for the library core. Nothing is validated: null strings, zero or negative timeouts and
 * arbitrary char codes are stored as given. Fields are package-visible, so same-package code can
 * read them without the getters. Unset fields keep Java defaults: 0, char zero or null.
 */
public class CoreConfig {

    String  		group_id;                       /** group id */
    String			peer_id;                        /** Peer id of local peer itself */
    String          instance_id;                    /** Peer instance id of local peer itself */

    String          presence_domain;                /** presence server domain */
    String          stun_domain;                    /** stun server domain */

    /**
     * Ports are Java char, an unsigned 16-bit type covering 0 to 65535, the same range as TCP/UDP
     * ports. Callers holding an int must cast, and anything above 65535 is silently truncated,
     * e.g. (char) 65536 gives 0 and (char) 65537 gives 1.
     */
    char            service_port;                   /** peer internal service port */
    char            presence_port;                  /** presence server port */
    char            stun_port;                      /** stun port used by stun server */

    int             log_level;                      /** Customer can config the log level for different situation */
    /**
     * The timeouts are whole seconds as ints, so fractions cannot be expressed. No minimum is
     * enforced here, so 0 or a negative value passes through unchanged.
     */
    int				ctimeout_sec_tcp;               /** The timeout value for the library to connect to presence server via TCP */
    int				ctimeout_sec_udp;               /** The timeout value for the library to connect to presence server via UDP */
    int				ctimeout_sec_turn;              /** The timeout value for the library to connect to presence server via TURN service */
    int             ctimeout_sec_plain_udp;         /** The timeout value for the library to connect to peer using plain UDP. */

    String          log_path;                       /** full path for log file */

    /**
     * auth_type is only stored here. Any char is accepted and no allowed codes are defined in this
     * class.
     */
    char            auth_type;                      /** the authentication type of current instance, set by caller. */

    String  		token;  	                    /** access token or user ID */
    String 		    token_secret;					/** token secret */

    String          email;			                // user email
    String			appid;                  		// application id
    String          guid;                           // unique key

    String app_secret;          //!< app secret

    /**
     * Despite sharing the char type with the port fields, this is a flag and not a port number.
     */
    char            proxy_port_instance;                // 0 means do NOT need instance port, otherwise means 1

    /**
     * mcc is numeric and cc is text. They are set independently, and nothing here checks that they
     * agree.
     */
    int             mcc;                                /// mcc for the SIM operator of device
    String          cc;		                        /// cc for the device user choose

    /**
     * fwk_target and server_type accept any of the 65536 char values. This class defines no set of
     * valid codes.
     */
    char            fwk_target;                         /// fwk_target: used by seclib to distinguish different framework Target
    char            server_type;                        /// server type

    public String getInstance_id() {
        return instance_id;
    }

    public void setInstance_id(String instance_id) {
        this.instance_id = instance_id;
    }

    public String getLog_path() {
        return log_path;
    }

    public void setLog_path(String log_path) {
        this.log_path = log_path;
    }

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

    public String getPresence_domain() {
        return presence_domain;
    }

    public void setPresence_domain(String presence_domain) {
        this.presence_domain = presence_domain;
    }

    public String getStun_domain() {
        return stun_domain;
    }

    public void setStun_domain(String stun_domain) {
        this.stun_domain = stun_domain;
    }

    public char getService_port() {
        return service_port;
    }

    public void setService_port(char service_port) {
        this.service_port = service_port;
    }

    public char getPresence_port() {
        return presence_port;
    }

    public void setPresence_port(char presence_port) {
        this.presence_port = presence_port;
    }

    public char getStun_port() {
        return stun_port;
    }

    public void setStun_port(char stun_port) {
        this.stun_port = stun_port;
    }

    public String getApp_secret() {
        return app_secret;
    }

    public void setApp_secret(String app_secret) {
        this.app_secret = app_secret;
    }

    public int getLog_level() {
        return log_level;
    }

    public void setLog_level(int log_level) {
        this.log_level = log_level;
    }

    public int getCtimeout_sec_tcp() {
        return ctimeout_sec_tcp;
    }

    public void setCtimeout_sec_tcp(int ctimeout_sec_tcp) {
        this.ctimeout_sec_tcp = ctimeout_sec_tcp;
    }

    public int getCtimeout_sec_udp() {
        return ctimeout_sec_udp;
    }

    public void setCtimeout_sec_udp(int ctimeout_sec_udp) {
        this.ctimeout_sec_udp = ctimeout_sec_udp;
    }

    public int getCtimeout_sec_turn() {
        return ctimeout_sec_turn;
    }

    public void setCtimeout_sec_turn(int ctimeout_sec_turn) {
        this.ctimeout_sec_turn = ctimeout_sec_turn;
    }

    public int getCtimeout_sec_plain_udp() {
        return ctimeout_sec_plain_udp;
    }

    public void setCtimeout_sec_plain_udp(int ctimeout_sec_plain_udp) {
        this.ctimeout_sec_plain_udp = ctimeout_sec_plain_udp;
    }

    public char getAuth_type() {
        return auth_type;
    }

    public void setAuth_type(char auth_type) {
        this.auth_type = auth_type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken_secret() {
        return token_secret;
    }

    public void setToken_secret(String token_secret) {
        this.token_secret = token_secret;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public char getProxy_port_instance() {
        return proxy_port_instance;
    }

    /**
     * The parameter is named proxyport_instance but writes proxy_port_instance.
     */
    public void setProxy_port_instance(char proxyport_instance) {
        this.proxy_port_instance = proxyport_instance;
    }

    public int getMcc() {
        return mcc;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public char getFwk_target() {
        return fwk_target;
    }

    public void setFwk_target(char fwk_target) {
        this.fwk_target = fwk_target;
    }

    public char getServer_type() {
        return server_type;
    }

    public void setServer_type(char server_type) {
        this.server_type = server_type;
    }
}
