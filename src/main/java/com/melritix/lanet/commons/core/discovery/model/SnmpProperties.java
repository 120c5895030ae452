/*
 * Immutable pair of SNMP status flags, recording whether the connection test finished and whether
 * the device was identified, with value-based equals, hashCode and toString over both.
 */
package com.melritix.lanet.commons.core.discovery.model;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class SnmpProperties implements Serializable {

    private final boolean isConnectionTestFinished;
    private final boolean isIdentified;

    /**
     * Sets the default state: test not finished and device not identified.
     */
    public SnmpProperties() {
        isConnectionTestFinished = false;
        isIdentified = false;
    }

    public SnmpProperties(final boolean isConnectionTestFinished, final boolean isIdentified) {
        this.isConnectionTestFinished = isConnectionTestFinished;
        this.isIdentified = isIdentified;
    }

    /**
     * Is device snmp-identified.
     *
     * @return is snmp available and identified
     */
    public boolean isIdentified() {
        return isIdentified;
    }

    public boolean isConnectionTestFinished() {
        return isConnectionTestFinished;
    }

    @Override
    public String toString() {
        // Uses the runtime simple class name, for example
        // SnmpProperties[isConnectionTestFinished=true, isIdentified=false].
        return getClass().getSimpleName() +
                "[isConnectionTestFinished=" + isConnectionTestFinished + ", " +
                "isIdentified=" + isIdentified + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The instanceof check lets a subclass instance compare equal when both flags match.
        // hashCode uses the same two fields, so equal objects share a hash.
        if (!(o instanceof SnmpProperties)) {
            return false;
        }

        SnmpProperties that = (SnmpProperties) o;
        return isConnectionTestFinished == that.isConnectionTestFinished && isIdentified == that.isIdentified;
    }

    @Override
    public int hashCode() {
        return Objects.hash(isConnectionTestFinished, isIdentified);
    }
}
