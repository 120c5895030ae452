/*
 * Represents v2c credentials, which carry no data of their own, so one shared instance serves
 * every caller through getInstance.
 */
package com.melritix.lanet.commons.core.snmp;

import net.jcip.annotations.Immutable;

@Immutable public final class Snmp2Credentials extends SnmpCredentials {

    private static final Snmp2Credentials INSTANCE = new Snmp2Credentials();

    private Snmp2Credentials() {
    }

    public static Snmp2Credentials getInstance() {
        return INSTANCE;
    }

    @Override
    public SnmpVersion getSnmpVersion() {
        return SnmpVersion.V2C;
    }

    @Override
    public String toString() {
        return "Snmp2Credentials[]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Snmp2Credentials)) {
            return false;
        }

        // With no fields to compare, any two Snmp2Credentials objects count as equal.
        return true; // no fields
    }

    @Override
    public int hashCode() {
        // A fixed hash matches the rule above that all instances are equal.
        return 297421545;
    }
}
