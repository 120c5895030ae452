package com.melritix.lanet.commons.core.security.authc.ldap;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * Outcome of an LDAP settings test. Each constant's label is the message shown to the user through
 * getDisplayName. Changing a label changes that text, while the constant names stay the values
 * code and serialized data refer to.
 */
public enum LdapAuthenticationTestResult implements Labeled, Serializable {
    /**
     * LDAP Was Unable to Connect to the Given LDAP host.
     */
    NO_CONNECTION("Could not establish a connection to the LDAP server"),
    /**
     * LDAP Connected but There is an Authentication Error.
     */
    AUTHENTICATION_FAILED("Connection established, but the user DN or password is invalid"),
    /**
     * LDAP Connected, and Authentication was accepted, but there was no Base DN.
     */
    INVALID_PATH("Connection established, but the Base DN path could not be found"),
    /** 
     * Unhandled error occurred when connecting to LDAP server.
     */
    OTHER("An unhandled error occurred when connecting to the LDAP server"),
    /** 
     * The test query succeeded.
     */
    SUCCESS("LDAP Server settings validated"),
    /** 
     * Insufficient settings provided to make attempt on test query for LDAP configuration.
     */
    SETTINGS_NOT_PROVIDED("Insufficient settings provided to complete test");

    private final String label;

    LdapAuthenticationTestResult(String label) {
        this.label = label;
    }

    @Override
    public String getDisplayName() {
        return this.label;
    }

}
