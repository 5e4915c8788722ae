/*
 * Mutable settings holder passed to the native startProxy_i and returned by getProxyConfig.
 */
package com.solvalor.seclib.proxy;

public class ProxyConfig {
    /**
     * Char fields hold unsigned 16-bit values from 0 to 65535; unset ones stay zero and logpath
     * stays null.
     */
    char bindport_instance;
    char network_type;
    char loglevel;
    String logpath;

    /**
     * The bindport_app accessors read and write the bindport_instance field.
     */
    public char getBindport_app() {
        return bindport_instance;
    }

    public void setBindport_app(char bindport_app) {
        this.bindport_instance = bindport_app;
    }

    public char getNetwork_type() {
        return network_type;
    }

    public void setNetwork_type(char network_type) {
        this.network_type = network_type;
    }

    public char getLoglevel() {
        return loglevel;
    }

    public void setLoglevel(char loglevel) {
        this.loglevel = loglevel;
    }

    public String getLogpath() {
        return logpath;
    }

    public void setLogpath(String logpath) {
        this.logpath = logpath;
    }
}
