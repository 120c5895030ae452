/*
 * Holds an IPv4 address together with SNMP v3 connection parameters (port, security name, auth and
 * encryption protocol) and the v3 passwords. The seven-argument constructor builds both parts and
 * passes them to the validating constructor. Its getters forward to those two objects. getSettings
 * and Snmp3ConnectionSettings.getConnectionInfo convert back and forth, and address is the only
 * difference between the two.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable public final class Snmp3ConnectionInfo extends SnmpConnectionInfo {

    private final Snmp3ConnectionParams params;
    private final Snmp3Credentials credentials;

    public Snmp3ConnectionInfo(Ipv4Address address, int port,
                               String securityName, SnmpAuthProtocol authProtocol, SnmpEncProtocol encProtocol,
                               String authPassword, String encPassword) {

        // Parameter validation runs first. Snmp3Credentials checks nothing, so null passwords are
        // accepted and survive into the object.
        this(address, new Snmp3ConnectionParams(port, securityName, authProtocol, encProtocol),
                new Snmp3Credentials(authPassword, encPassword));
    }

    public Snmp3ConnectionInfo(Ipv4Address address, Snmp3ConnectionParams params, Snmp3Credentials credentials) {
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
    public Snmp3ConnectionSettings getSettings() {
        // The new settings object shares this object's params and credentials, so
        // getConnectionInfo(getAddress()) on it yields an object equal to this one.
        return new Snmp3ConnectionSettings(params, credentials);
    }

    @Override
    public SnmpVersion getSnmpVersion() {
        return SnmpVersion.V3;
    }

    @Override
    public Snmp3ConnectionParams getParams() {
        return params;
    }

    @Override
    public Snmp3Credentials getCredentials() {
        return credentials;
    }

    @Override
    public int getPort() {
        return params.getPort();
    }

    public String getSecurityName() {
        return params.getSecurityName();
    }

    public SnmpAuthProtocol getAuthProtocol() {
        return params.getAuthProtocol();
    }

    public SnmpEncProtocol getEncProtocol() {
        return params.getEncProtocol();
    }

    /**
     * This can return null, because Snmp3Credentials stores whatever password was given.
     */
    public String getAuthPassword() {
        return credentials.getAuthPassword();
    }

    public String getEncPassword() {
        return credentials.getEncPassword();
    }

    @Override
    public String toString() {
        // Passwords appear as "****" or null through Snmp3Credentials.toString. The security name
        // is printed in full.
        return "Snmp3ConnectionInfo[address=" + address + ",params=" + params + ",credentials=" + credentials + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Snmp3ConnectionInfo)) {
            return false;
        }

        final Snmp3ConnectionInfo sci = (Snmp3ConnectionInfo) o;

        return Objects.equals(address, sci.address)
                && Objects.equals(params, sci.params)
                && Objects.equals(credentials, sci.credentials);
    }

    @Override
    public int hashCode() {
        // XOR is order-independent and only needs to match equals, which compares the same three
        // fields.
        return Objects.hashCode(address) ^ Objects.hashCode(params) ^ Objects.hashCode(credentials);
    }
}
