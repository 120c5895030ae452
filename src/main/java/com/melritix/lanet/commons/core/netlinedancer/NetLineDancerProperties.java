/*
 * Immutable, serializable holder of the address, port and account used to reach a Net LineDancer
 * server. Only the address goes through validation; the other fields are stored as given.
 */
package com.melritix.lanet.commons.core.netlinedancer;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

/**
 * Where the Net LineDancer server is reached (address and HTTPS port) and the account used on it.
 */
public final class NetLineDancerProperties implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable for as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String serverIp;
    private final int port;
    private final String username;
    private final String password;

    public NetLineDancerProperties(String serverIp, int port, String username, String password) {
        // The address is the only argument validated; port, username and password are accepted
        // without any check.
        ValidationUtils.checkEmptyString(serverIp);
        this.serverIp = serverIp;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
