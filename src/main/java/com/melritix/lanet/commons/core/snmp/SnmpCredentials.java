/*
 * Serves as the package-restricted base for version-specific SNMP credentials.
 */
package com.melritix.lanet.commons.core.snmp;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable public abstract class SnmpCredentials implements Serializable {

    SnmpCredentials() {
    }

    public abstract SnmpVersion getSnmpVersion();
}
