/*
 * Carries v3 parameters and passwords without an address, for reuse across hosts.
 * getConnectionInfo pairs them with an address to produce a Snmp3ConnectionInfo that shares the
 * same params and credentials objects. The six-argument constructor builds both parts and then
 * applies the null checks in the two-argument one. The extra getters forward to those parts.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable public final class Snmp3ConnectionSettings extends SnmpConnectionSettings {

    private final Snmp3ConnectionParams params;
    private final Snmp3Credentials credentials;

    public Snmp3ConnectionSettings(int port, String securityName, SnmpAuthProtocol authProtocol,
                                   SnmpEncProtocol encProtocol, String authPassword, String encPassword) {

        // Passwords are not checked here or in Snmp3Credentials, so null passwords are accepted.
        this(new Snmp3ConnectionParams(port, securityName, authProtocol, encProtocol),
                new Snmp3Credentials(authPassword, encPassword));
    }

    public Snmp3ConnectionSettings(Snmp3ConnectionParams params, Snmp3Credentials credentials) {
        // These checks matter only for the two-argument constructor. The six-argument path always
        // passes newly built objects.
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
    public Snmp3ConnectionInfo getConnectionInfo(Ipv4Address address) {
        // A null address throws IllegalArgumentException from the SnmpConnectionInfo constructor.
        return new Snmp3ConnectionInfo(address, params, credentials);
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
     * This may be null, since Snmp3Credentials stores its arguments unchecked.
     */
    public String getAuthPassword() {
        return credentials.getAuthPassword();
    }

    public String getEncPassword() {
        return credentials.getEncPassword();
    }

    @Override
    public String toString() {
        // Secrets stay out of this string because Snmp3Credentials.toString masks the passwords.
        return "Snmp3ConnectionSettings[params=" + params + ",credentials=" + credentials + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Snmp3ConnectionSettings)) {
            return false;
        }

        final Snmp3ConnectionSettings scs = (Snmp3ConnectionSettings) o;

        // Both fields are compared, so settings that differ only in a password are not equal.
        return Objects.equals(params, scs.params)
                && Objects.equals(credentials, scs.credentials);
    }

    @Override
    public int hashCode() {
        // XOR of the two field hashes, consistent with the two-field equals above.
        return Objects.hashCode(params) ^ Objects.hashCode(credentials);
    }
}
