package com.melritix.lanet.commons.nbar.custom;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A port or port range an NBAR protocol is mapped to. A single port has a negative end port.
 */
@Immutable
public final class PortRange implements Serializable {

    private static final int NO_END_PORT = -1;

    private final int startPort;
    private final int endPort;

    public PortRange(int port) {
        this(port, NO_END_PORT);
    }

    public PortRange(int startPort, int endPort) {
        this.startPort = startPort;
        this.endPort = endPort;
    }

    public int getStartPort() {
        return startPort;
    }

    /**
     * @return the last port of the range, or a negative number for a single port
     */
    public int getEndPort() {
        return endPort;
    }

    /**
     * "80" for a single port, "1000-1010" for a range.
     */
    @Override
    public String toString() {
        return endPort < 0 ? Integer.toString(startPort) : startPort + "-" + endPort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PortRange)) {
            return false;
        }
        PortRange other = (PortRange) o;
        return startPort == other.startPort && endPort == other.endPort;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startPort, endPort);
    }
}
