/*
 * Holds the two v3 passwords, one for authentication and one for encryption. Either may be null.
 * The masked toString hides the values but still shows which passwords are set.
 */
package com.melritix.lanet.commons.core.snmp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable public final class Snmp3Credentials extends SnmpCredentials {

    private final String authPassword;
    private final String encPassword;

    /**
     * Neither password is checked, so null or empty values are stored as given.
     */
    public Snmp3Credentials(String authPassword, String encPassword) {
        this.authPassword = authPassword;
        this.encPassword = encPassword;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public String getEncPassword() {
        return encPassword;
    }

    @Override
    public SnmpVersion getSnmpVersion() {
        return SnmpVersion.V3;
    }

    /**
     * A null password prints as "null" rather than "****", so a reader can tell an absent password
     * from a set one.
     */
    @Override
    public String toString() {
        // passwords are masked so they do not end up in logs
        return "Snmp3Credentials[authPassword=" + (authPassword == null ? null : "****")
                + ",encPassword=" + (encPassword == null ? null : "****") + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Snmp3Credentials)) {
            return false;
        }

        final Snmp3Credentials sc = (Snmp3Credentials) o;

        // Objects.equals treats two null passwords as equal.
        return Objects.equals(authPassword, sc.authPassword)
                && Objects.equals(encPassword, sc.encPassword);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for null, so credentials with both passwords null hash to 0.
        return Objects.hashCode(authPassword) ^ Objects.hashCode(encPassword);
    }
}
