/*
 * Link from a source to a destination end point, with a flag marking it bidirectional. equals
 * matches the same source and destination. equalsReverse matches a connection whose ends are
 * swapped, so callers can detect the same pair stated the other way round.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

public class IpSlaSystemTestConnection implements Serializable {

    private final IpSlaSystemTestEndPoint source;
    private final IpSlaSystemTestEndPoint destination;
    private final boolean bidirectional;


    public IpSlaSystemTestConnection(IpSlaSystemTestEndPoint source,
                                     IpSlaSystemTestEndPoint destination,
                                     boolean isBidirectional) {

        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(destination);
        this.source = source;
        this.destination = destination;
        bidirectional = isBidirectional;
    }


    public IpSlaSystemTestEndPoint getSource() {
        return source;
    }

    public IpSlaSystemTestEndPoint getDestination() {
        return destination;
    }

    public boolean isBidirectional() {
        return bidirectional;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }
        final IpSlaSystemTestConnection other = (IpSlaSystemTestConnection) obj;
        return Objects.equals(source, other.getSource()) &&
                Objects.equals(destination, other.getDestination()) &&
                (bidirectional == other.isBidirectional());
    }

    /**
     * Example: A to B and B to A with the same flag are not equal but are equal in reverse; in
     * both methods the flag must match.
     */
    public boolean equalsReverse(Object obj) {
        if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }
        final IpSlaSystemTestConnection other = (IpSlaSystemTestConnection) obj;
        return Objects.equals(source, other.getDestination()) &&
                Objects.equals(destination, other.getSource()) &&
                (bidirectional == other.isBidirectional());
    }

    /**
     * Source and destination are mixed in order, so the hash agrees with equals but not with
     * equalsReverse; swapped connections can hash differently.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 71 * hash + ((source != null) ? source.hashCode() : 0);
        hash = 71 * hash + ((destination != null) ? destination.hashCode() : 0);
        hash = 71 * hash + (bidirectional ? 1 : 0);
        return hash;
    }
}
