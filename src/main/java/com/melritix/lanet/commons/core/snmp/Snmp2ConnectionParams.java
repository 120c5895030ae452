/*
 * Pairs a validated port with a v2c community string and gives both value semantics. The community
 * string is compared in equals but is never printed by toString.
 */
package com.melritix.lanet.commons.core.snmp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable public final class Snmp2ConnectionParams extends SnmpConnectionParams {

    private final String communityString;

    public Snmp2ConnectionParams(int port, String communityString) {
        // The superclass rejects a port of zero or less before the community string is checked.
        super(port);

        // Only null is rejected, so an empty community string is accepted.
        if (communityString == null) {
            throw new IllegalArgumentException("communityString = null");
        }

        this.communityString = communityString;
    }

    public String getCommunityString() {
        return communityString;
    }

    @Override
    public SnmpVersion getSnmpVersion() {
        return SnmpVersion.V2C;
    }

    @Override
    public String toString() {
        // the community string is a secret and is not printed
        return "Snmp2ConnectionParams[port=" + port + ",communityString=****]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Snmp2ConnectionParams)) {
            return false;
        }

        final Snmp2ConnectionParams scp = (Snmp2ConnectionParams) o;

        // Equal ports and equal community strings give equal hashes, which keeps hashCode
        // consistent with this test.
        return port == scp.port
                && Objects.equals(communityString, scp.communityString);
    }

    @Override
    public int hashCode() {
        return port ^ Objects.hashCode(communityString);
    }
}
