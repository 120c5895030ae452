/*
 * Holds the non-secret v3 settings: a validated port, a security name and the auth and encryption
 * protocols, each required non-null. equals and hashCode cover all four values, and toString
 * prints them all.
 */
package com.melritix.lanet.commons.core.snmp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable public final class Snmp3ConnectionParams extends SnmpConnectionParams {

    private final String securityName;
    private final SnmpAuthProtocol authProtocol;
    private final SnmpEncProtocol encProtocol;

    public Snmp3ConnectionParams(int port, String securityName, SnmpAuthProtocol authProtocol, SnmpEncProtocol encProtocol) {
        // The port check in the superclass runs before any of the null checks below.
        super(port);

        // Only null is rejected, so an empty security name passes.
        if (securityName == null) {
            throw new IllegalArgumentException("securityName = null");
        }
        if (authProtocol == null) {
            throw new IllegalArgumentException("authProtocol = null");
        }
        if (encProtocol == null) {
            throw new IllegalArgumentException("encProtocol = null");
        }

        this.securityName = securityName;
        this.authProtocol = authProtocol;
        this.encProtocol = encProtocol;
    }

    public String getSecurityName() {
        return securityName;
    }

    public SnmpAuthProtocol getAuthProtocol() {
        return authProtocol;
    }

    public SnmpEncProtocol getEncProtocol() {
        return encProtocol;
    }

    @Override
    public SnmpVersion getSnmpVersion() {
        return SnmpVersion.V3;
    }

    /**
     * Unlike the v2c community string, the security name is not masked here.
     */
    @Override
    public String toString() {
        return "Snmp3ConnectionParams[port=" + port + ",securityName=" + securityName
                + ",authProtocol=" + authProtocol + ",encProtocol=" + encProtocol + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Snmp3ConnectionParams)) {
            return false;
        }

        final Snmp3ConnectionParams scp = (Snmp3ConnectionParams) o;

        // Enum constants are singletons, so Objects.equals on the protocols reduces to an identity
        // check.
        return port == scp.port
                && Objects.equals(securityName, scp.securityName)
                && Objects.equals(authProtocol, scp.authProtocol)
                && Objects.equals(encProtocol, scp.encProtocol);
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares. For example, two objects with port 161
        // and equal names and protocols hash the same.
        return port ^ Objects.hashCode(securityName) ^ Objects.hashCode(authProtocol) ^ Objects.hashCode(encProtocol);
    }
}
