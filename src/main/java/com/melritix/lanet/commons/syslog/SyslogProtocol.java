/*
 * Transport choices for syslog, TCP or UDP, each carrying the lowercase name that getProtocolName
 * returns.
 */
package com.melritix.lanet.commons.syslog;

import java.io.Serializable;

public enum SyslogProtocol implements Serializable {

    TCP("tcp"), UDP("udp");
    private String protocolName;

    SyslogProtocol(String protocolName) {
        this.protocolName = protocolName;
    }

    public String getProtocolName() {
        return protocolName;
    }
}
