/*
 * Carries v2c parameters and credentials without an address, so the same settings can be applied
 * to many hosts. getConnectionInfo turns them into a Snmp2ConnectionInfo for one address. The
 * int/String and params-only constructors chain into the two-argument one, and the params-only
 * constructor fills in the shared Snmp2Credentials instance.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable public final class Snmp2ConnectionSettings extends SnmpConnectionSettings {
    private final Snmp2ConnectionParams params;
    private final Snmp2Credentials credentials;

    /**
     * Invalid port or null community string throws from the Snmp2ConnectionParams constructor
     * before this object exists.
     */
    public Snmp2ConnectionSettings(int port, String communityString) {
        this(new Snmp2ConnectionParams(port, communityString));
    }

    public Snmp2ConnectionSettings(Snmp2ConnectionParams params) {
        this(params, Snmp2Credentials.getInstance());
    }

    public Snmp2ConnectionSettings(Snmp2ConnectionParams params, Snmp2Credentials credentials) {
        if (params == null) {
            throw new IllegalArgumentException("params is null");
        }
        if (credentials == null) {
            throw new IllegalArgumentException("credentials is null");
        }

        this.params = params;
        this.credentials = credentials;
    }

    @Override
    public Snmp2ConnectionInfo getConnectionInfo(Ipv4Address address) {
        // A null address makes the SnmpConnectionInfo constructor throw IllegalArgumentException.
        return new Snmp2ConnectionInfo(address, params, credentials);
    }

    @Override
    public SnmpVersion getSnmpVersion() {
        return SnmpVersion.V2C;
    }

    @Override
    public Snmp2ConnectionParams getParams() {
        return params;
    }

    @Override
    public Snmp2Credentials getCredentials() {
        return credentials;
    }

    @Override
    public int getPort() {
        return params.getPort();
    }

    public String getCommunityString() {
        return params.getCommunityString();
    }

    @Override
    public String toString() {
        return "Snmp2ConnectionSettings[params=" + params + ", credentials=" + credentials + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Snmp2ConnectionSettings)) return false;
        final Snmp2ConnectionSettings that = (Snmp2ConnectionSettings) o;
        // Both fields are non-null by construction, so calling equals on them directly cannot
        // throw a NullPointerException.
        return params.equals(that.params) && credentials.equals(that.credentials);
    }

    @Override
    public int hashCode() {
        // The other classes here combine hashes with XOR, but this one uses Objects.hash. Only
        // consistency with equals matters, so that is enough.
        return Objects.hash(params, credentials);
    }
}
