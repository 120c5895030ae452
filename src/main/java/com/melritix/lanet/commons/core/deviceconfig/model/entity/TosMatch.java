/*
 * Immutable top-talkers match on one flow header field. The Service enum picks how the value is
 * read (ToS, DSCP or precedence), and the constructor checks the value against that service's
 * range before storing it. The enum also maps display names back to constants for parsing.
 * Equality and hashing combine the match type, service and value.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Filtering match on the Type Of Service header of Flows. The following values ranges are
 * supported
 * - ToS is between [0, 255]
 * - DSCP is between [0, 63]
 * - precedence is between [0, 7]
 */
@Immutable
public final class TosMatch extends FlowTopTalkersMatch {

    public enum Service implements Labeled {
        TOS("ToS"),
        DSCP("DSCP"),
        PRECEDENCE("Precedence");

        private String name;

        Service(String name) {
            this.name = name;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        /**
         * Matches display labels ignoring case, so "dscp" and "Precedence" both resolve. Null or
         * unknown names fall through the loop and throw IllegalArgumentException.
         */
        public static Service getServiceByName(String name) {

            for(Service s : Service.values()) {
                if(s.name.equalsIgnoreCase(name)) {
                    return s;
                }
            }

            throw new IllegalArgumentException(name +" unknown");
        }
    }

    private final Service service;
    private final int value;

    public TosMatch(Service service, int value) {
        super(Type.TOS);

        if(service == null)
            throw new IllegalArgumentException("service is null");

        // Each branch enforces its own inclusive range. For example, 63 passes for DSCP but 64
        // fails, while 64 is still valid for ToS.
        if(service == Service.TOS) {

                if(value < 0 || value > 255)
                    throw new IllegalArgumentException("value is out of range for ToS");

        } else if(service == Service.DSCP) {
            if(value < 0 || value > 63)
                throw new IllegalArgumentException("value is out of range for dscp case");

        } else if(service == Service.PRECEDENCE) {
            if(value < 0 || value > 7)
                throw new IllegalArgumentException("value is out of range for precedence case");
        }

        this.service = service;
        this.value = value;
    }

    public Service getService() {
        return service;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "TosMatch[" +
                "Type=" + getType() +
                ",service=" + service +
                ",value=" + value +
                ']';
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;

        if(! (obj instanceof TosMatch))
            return false;

        final TosMatch other = (TosMatch) obj;

        // Service is compared by reference, which is enough because each enum constant exists only
        // once.
        return getType().equals(other.getType()) &&
                getService() == other.getService() &&
                value == other.value;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode on the boxed int gives back the value itself. So for DSCP 46 the hash
        // is the type's hash XOR the service's hash XOR 46.
        return Objects.hashCode(getType()) ^ Objects.hashCode(service) ^ Objects.hashCode(value);
    }
}
