/*
 * Holds one controller's hostname, username and password, checking each with
 * ValidationUtils.checkNull in the constructor and returning them through plain getters.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * Connection settings of one APIC-EM / DNA Center controller. The hostname, username and password
 * are required.
 */
@Immutable
public class ApicEmConfiguration {
    private final String hostname;
    private final String username;
    private final char[] password;

    /**
     * All three checks run before any field is assigned, so an object is only built once each
     * argument has passed its check.
     */
    public ApicEmConfiguration(String hostname, String username, char[] password) {
        ValidationUtils.checkNull(hostname);
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(password);
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    public String getHostname() {
        return hostname;
    }

    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        return password;
    }
}
