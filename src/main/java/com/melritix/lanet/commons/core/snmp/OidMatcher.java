package com.melritix.lanet.commons.core.snmp;

/**
 * Result of testing one OID. OidPattern's implementation throws from get unless matches() is true.
 */
public interface OidMatcher {

    /**
     * Test whether if the OID follows the pattern.
     */
    boolean matches();

    /**
     * Get the value of a wildcard. The wildcards starts at 1.
     */
    int get(int index) throws IllegalStateException;

}
