/*
 * Names the categories of logs, each constant carrying a lowercase string name that getLogType
 * returns, separate from the constant's own name.
 */
package com.melritix.lanet.server.node;

import java.io.Serializable;

public enum LogType implements Serializable {
    SERVER("server"),
    NODE("node"),
    SYSTEM("system"),
    HEAPDUMP("heapdump"),
    TCPDUMP("tcpdump"),
    MONGODB("mongodb"),
    INFLUXDB("influxdb"),
    WEB("web");

    private String logType;

    LogType(String logTypeName) {
        logType = logTypeName;
    }

    public String getLogType() {
        return logType;
    }
}
