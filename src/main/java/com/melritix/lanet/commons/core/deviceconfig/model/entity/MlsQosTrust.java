/*
 * Immutable wrapper around one Trust value. Equality and hash depend only on that value, which the
 * constructor does not check, so it may be null.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Objects;

public final class MlsQosTrust implements Serializable {
    
    public enum Trust implements Labeled {
        COS("CoS"),
        DSCP("DSCP"),
        PRECEDENCE("Precedence"),
        DEVICE("Device"),
        TRUST("Trust");

        private String name;

        Trust(String name) {
            this.name = name;
        }

        @Override
        public String getDisplayName() {
            return name;
        }
        
        /**
         * Looks a constant up by its display label, not by its constant name, ignoring case: "cos"
         * or "CoS" yields COS. A null or unmatched name throws IllegalArgumentException, since
         * equalsIgnoreCase returns false for null.
         */
        public static Trust getTrustByName(String name) {
            for (Trust s : Trust.values()) {
                if (s.name.equalsIgnoreCase(name)) {
                    return s;
                }
            }
            throw new IllegalArgumentException(name + " unknown");
        }
    }

    private final Trust trust;

    public MlsQosTrust(Trust trust) {
        this.trust = trust;
    }
    
    public Trust getTrust() {
        return trust;
    }
    
    @Override
    public String toString() {
        return "MlsQosTrust[trust=" + trust + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MlsQosTrust)) {
            return false;
        }
        MlsQosTrust other = (MlsQosTrust) obj;
        // Enum constants are singletons, so == compares them fully, and two instances that both
        // hold null also compare equal.
        return (this.getTrust() == other.getTrust());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(trust);
    }
}
