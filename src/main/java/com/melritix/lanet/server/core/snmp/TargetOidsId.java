/*
 * Immutable key pairing a target IP address with a non-empty list of OIDs. Equality and hashing
 * use both, so the same address with a different OID list is a different key, while toString shows
 * only the address.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.snmp.Oid;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class TargetOidsId {

    private final IpAddress targetAddress;
    private final ImmutableList<Oid> oids;

    public TargetOidsId(IpAddress targetAddress, ImmutableList<Oid> oids) {
        ValidationUtils.checkNull(targetAddress);
        // Rejects an empty OID list at construction, so every key names at least one OID.
        ValidationUtils.checkEmptyCollection(oids);
        this.targetAddress = targetAddress;
        this.oids = oids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof TargetOidsId)) {
            return false;
        }

        TargetOidsId that = (TargetOidsId) o;
        return Objects.equals(targetAddress, that.targetAddress) &&
                Objects.equals(oids, that.oids);
    }

    @Override
    public int hashCode() {
        return Objects.hash(targetAddress, oids);
    }

    @Override
    public String toString() {
        // Two keys for one address with different OIDs print the same, so this text cannot tell
        // them apart.
        return targetAddress.format();
    }
}
