/*
 * Holds an IPv4 address together with SNMP v2c connection parameters (port and community string)
 * and the field-less v2c credentials singleton, and rejects null for each. The shorter
 * constructors feed into the three-argument one. Because they build the parameter object as an
 * argument, a bad port or a null community string fails before the superclass checks the address.
 * getSettings drops the address, and Snmp2ConnectionSettings.getConnectionInfo(address) rebuilds
 * an equal object from those settings.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable public final class Snmp2ConnectionInfo extends SnmpConnectionInfo {

    private final Snmp2ConnectionParams params;
    private final Snmp2Credentials credentials;

    public Snmp2ConnectionInfo(Ipv4Address address, int port, String communityString) {
        this(address, new Snmp2ConnectionParams(port, communityString));
    }

    public Snmp2ConnectionInfo(Ipv4Address address, Snmp2ConnectionParams params) {
        this(address, params, Snmp2Credentials.getInstance());
    }

    public Snmp2ConnectionInfo(Ipv4Address address, Snmp2ConnectionParams params, Snmp2Credentials credentials) {
        super(address);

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
    public Snmp2ConnectionSettings getSettings() {
        // Each call builds a new settings object that shares this object's params and credentials
        // instances.
        return new Snmp2ConnectionSettings(params, credentials);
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
        // The community string stays hidden here because Snmp2ConnectionParams.toString masks it.
        return "Snmp2ConnectionInfo[address=" + address + ",params=" + params + ",credentials=" + credentials + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Snmp2ConnectionInfo)) {
            return false;
        }

        final Snmp2ConnectionInfo sci = (Snmp2ConnectionInfo) o;

        return Objects.equals(address, sci.address)
                && Objects.equals(params, sci.params)
                && Objects.equals(credentials, sci.credentials);
    }

    @Override
    public int hashCode() {
        // Every Snmp2Credentials returns the same constant hash, so this hash varies only with
        // address and params.
        return Objects.hashCode(address) ^ Objects.hashCode(params) ^ Objects.hashCode(credentials);
    }
}
