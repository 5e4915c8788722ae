package com.solvalor.seclib;

/**
 * Input fields (group_id through server_type) and output fields (group_name onward) share one
 * object. Setters only overwrite, so a reused instance still carries the previous output until
 * each output field is set again. As in CoreConfig, nothing is validated and fields are
 * package-visible.
 */
public class GroupAuthConfig {

	String  		group_id;                           //!< group id
	String			peer_id;                            //!< Peer id of local peer itself
	String          instance_id;                        //!< Peer instance id of local peer itself
    /**
     * log_level is a bare int with no range defined in this class.
     */
    int             log_level;                          //!< Customer can config the log level for different situation
    String          log_path;                           //!< full path for log file

    /// field need input by user
    char            auth_type;                          //!< the authentication type of current instance, set by caller.
    String  		token;  	                        //!< access token or user ID
    String 		    token_secret;					    //!< token secret
    String          email;	           		            //!< user email
    String			appid;                  		    //!< application id
    String          app_secret;                         //!< app secret
    String          guid;                               //!< unique key

    /**
     * mcc and cc are stored separately, and no check ties one to the other.
     */
    int             mcc;                                //!< mcc for the SIM operator of device
    String          cc;		                            //!< cc for the device user choose
    char            fwk_target;                         //!< fwk_target: used by seclib to distinguish different framework Target
    char            server_type;                        //!< server type

    /// group details as output parameter
    String  		group_name;                         /// group name
    /**
     * lifetime counts days while expire_date is free text, and nothing keeps them consistent. For
     * example, lifetime 30 with any unrelated expire_date string is accepted.
     */
    int			    lifetime;                           /// group life by day.
    String          expire_date;                        /// group expire date.
    /**
     * service_num has no lower bound here, so 0 or a negative limit is stored as given.
     */
    int             service_num;                        /// service limit
    String          desc;                               /// group description for user understand
    /**
     * Unlike CoreConfig, proxy_port_instance sits in the output block here, so it is not among the
     * fields a caller supplies.
     */
    char            proxy_port_instance;                /// proxy port instance flag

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

    public String getInstance_id() {
        return instance_id;
    }

    public void setInstance_id(String instance_id) {
        this.instance_id = instance_id;
    }

    public int getLog_level() {
        return log_level;
    }

    public void setLog_level(int log_level) {
        this.log_level = log_level;
    }

    public String getLog_path() {
        return log_path;
    }

    public void setLog_path(String log_path) {
        this.log_path = log_path;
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

    public String getApp_secret() {
        return app_secret;
    }

    public void setApp_secret(String app_secret) {
        this.app_secret = app_secret;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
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

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public int getLifetime() {
        return lifetime;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public void setExpire_date(String expire_date) {
        this.expire_date = expire_date;
    }

    public int getService_num() {
        return service_num;
    }

    public void setService_num(int service_num) {
        this.service_num = service_num;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public char getProxy_port_instance() {
        return proxy_port_instance;
    }

    public void setProxy_port_instance(char proxy_port_instance) {
        this.proxy_port_instance = proxy_port_instance;
    }
}
