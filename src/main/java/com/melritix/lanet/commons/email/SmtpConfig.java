/*
 * Immutable, serializable value that holds SMTP server settings: host, port, optional credentials
 * and a security mode. The constructor rejects a null host, a null security mode and any port
 * outside the valid range, but leaves username and password unchecked. equals and hashCode cover
 * all five fields, so two configs built from the same settings behave as the same key in
 * hash-based collections.
 */
package com.melritix.lanet.commons.email;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/** Represents an SMTP server configuration. */
@Immutable
public final class SmtpConfig implements Serializable {

    private final String serverAddress;
    private final int serverPort;
    /**
     * Username and password are not validated and may be null.
     */
    private final String username;
    private final String password;
    private final SmtpSecurity smtpSecurity;

    public SmtpConfig(String serverAddress, int serverPort, String username, String password, SmtpSecurity smtpSecurity) {
        if (serverAddress == null) {
            throw new IllegalArgumentException("serverAddress is null");
        }

        // Accepted ports run from 0 to 65535 inclusive; any other value throws.
        if (serverPort < 0 || serverPort > 65535) {
            throw new IllegalArgumentException("not a valid port number: " + serverPort);
        }

        if (smtpSecurity == null) {
            throw new IllegalArgumentException("smtpSecurity is null");
        }

        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.username = username;
        this.password = password;
        this.smtpSecurity = smtpSecurity;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public SmtpSecurity getSmtpSecurity() {
        return smtpSecurity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SmtpConfig)) {
            return false;
        }

        SmtpConfig sc = (SmtpConfig) o;
        // Objects.equals makes each comparison null-tolerant, so two configs that both have null
        // credentials still compare equal.
        return Objects.equals(serverAddress, sc.serverAddress)
                && serverPort == sc.serverPort
                && Objects.equals(username, sc.username)
                && Objects.equals(password, sc.password)
                && Objects.equals(smtpSecurity, sc.smtpSecurity);
    }

    @Override
    public int hashCode() {
        // XOR of the field hashes; the port enters as its raw value, e.g. port 25 is XORed in as
        // 25. Equal configs always produce equal hashes.
        return Objects.hashCode(serverAddress)
                ^ serverPort
                ^ Objects.hashCode(username)
                ^ Objects.hashCode(password)
                ^ Objects.hashCode(smtpSecurity);
    }
}
