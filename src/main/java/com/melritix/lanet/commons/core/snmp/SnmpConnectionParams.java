/*
 * Serves as the common base for SNMP parameter objects and holds a port that must be positive.
 */
package com.melritix.lanet.commons.core.snmp;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable public abstract class SnmpConnectionParams implements Serializable {

    protected final int port;

    SnmpConnectionParams(int port) {
        // For example, port 0 or -1 throws and 161 is accepted. No upper bound is checked, so
        // 70000 also passes.
        if (port <= 0) {
            throw new IllegalArgumentException("port is non-positive");
        }

        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public abstract SnmpVersion getSnmpVersion();
}
