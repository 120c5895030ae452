/*
 * Immutable key for an LACP port, pairing an actor system's MAC with a port number. Equality uses
 * both fields, and the hash is computed once in the constructor since both fields are final.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class LacpPortId implements Serializable {

    private final MacAddress actorSystemId;
    private final int actorPortNumber;
    private final int hashCode;

    public LacpPortId(final MacAddress actorSystemId, final int actorPortNumber) {
        ValidationUtils.checkNull(actorSystemId);

        this.actorSystemId = actorSystemId;
        this.actorPortNumber = actorPortNumber;
        // Runs after both fields are assigned because generateHashCode reads them; the cached
        // value is what hashCode returns on every call.
        this.hashCode = generateHashCode();
    }

    public MacAddress getActorSystemId() {
        return actorSystemId;
    }

    public int getActorPortNumber() {
        return actorPortNumber;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final LacpPortId other = (LacpPortId) obj;

        // Requires the same class via getClass, so an instance of a subclass never equals a plain
        // LacpPortId.
        return (this.getActorSystemId().equals(other.getActorSystemId()) && (this.getActorPortNumber() == other.getActorPortNumber()));
    }

    private int generateHashCode() {
        int hash = 5;

        hash = 89 * hash + Objects.hashCode(this.actorSystemId);
        hash = 89 * hash + (this.actorPortNumber ^ (this.actorPortNumber >>> 32));

        return hash;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        // The MAC is printed in dash format, matching IpToMacMappingEntry.toString.
        return "LacpPortId["
            + "actorSystemId=" + getActorSystemId().format(MacAddress.Format.DASH)
            + ", actorPort=" + getActorPortNumber()
            + "]";
    }
}
