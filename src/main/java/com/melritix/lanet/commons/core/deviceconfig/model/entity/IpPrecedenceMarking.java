/*
 * Describes a marking that sets an IP precedence value, with two boolean flags, includeIp and
 * isTunnel. The superclass type is always IP_PRECEDENCE. The three constructors differ only in how
 * many flags they take, and they default the missing ones to false. Setters return this when the
 * value is unchanged and otherwise copy the other two fields into a new instance through the full
 * constructor.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.util.Objects;

/**
 * Immutable entity that represents a marking specification with a Cisco type-of-service bit value.
 */
public final class IpPrecedenceMarking extends Marking {

    private final IpPrecedence ipPrecedence;

    private final boolean includeIp;

    private final boolean isTunnel;

    public IpPrecedenceMarking(IpPrecedence ipPrecedence) {
        super(Type.IP_PRECEDENCE);
        if (ipPrecedence == null) {
            throw new IllegalArgumentException("ipPrecedence is null");
        }
        this.ipPrecedence = ipPrecedence;
        this.includeIp = false;
        // The shorter constructors default both flags to false, so new IpPrecedenceMarking(p)
        // equals new IpPrecedenceMarking(p, false, false).
        this.isTunnel = false;
    }

    public IpPrecedenceMarking(IpPrecedence ipPrecedence, boolean includeIp) {
        super(Type.IP_PRECEDENCE);
        if (ipPrecedence == null) {
            throw new IllegalArgumentException("ipPrecedence is null");
        }
        this.ipPrecedence = ipPrecedence;
        this.includeIp = includeIp;
        this.isTunnel = false;
    }

    public IpPrecedenceMarking(IpPrecedence ipPrecedence, boolean includeIp, boolean isTunnel) {
        super(Type.IP_PRECEDENCE);
        if (ipPrecedence == null) {
            throw new IllegalArgumentException("ipPrecedence is null");
        }
        this.ipPrecedence = ipPrecedence;
        this.includeIp = includeIp;
        this.isTunnel = isTunnel;
    }

    public IpPrecedence getIpPrecedence() {
        return ipPrecedence;
    }

    public boolean isIncludeIp() {
        return includeIp;
    }

    public boolean isTunnel() {
        return isTunnel;
    }

    public IpPrecedenceMarking setIpPrecedence(IpPrecedence ipPrecedence) {
        if (Objects.equals(this.ipPrecedence, ipPrecedence)) {
            return this;
        }
        // Goes through the full constructor, so setIpPrecedence(null) on an existing marking
        // throws IllegalArgumentException.
        return new IpPrecedenceMarking(ipPrecedence, includeIp, isTunnel);
    }

    public int getIpPrecedenceValue() {
        // Delegates to IpPrecedence.getValue; ipPrecedence cannot be null here because every
        // constructor rejects it.
        return ipPrecedence.getValue();
    }

    public IpPrecedenceMarking setIncludeIp(boolean includeIp) {
        if (this.includeIp == includeIp) {
            return this;
        }
        return new IpPrecedenceMarking(ipPrecedence, includeIp, isTunnel);
    }

    public IpPrecedenceMarking setIsTunnel(boolean isTunnel) {
        if (this.isTunnel == isTunnel) {
            return this;
        }
        // Keeps ipPrecedence and includeIp, changing only the tunnel flag.
        return new IpPrecedenceMarking(ipPrecedence, includeIp, isTunnel);
    }

    @Override
    public String toString() {
        return "IpPrecedenceMarking[ipPrecedence=" + ipPrecedence + ", includeIp=" + includeIp + ", isTunnel=" + isTunnel + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IpPrecedenceMarking)) {
            return false;
        }
        IpPrecedenceMarking i = (IpPrecedenceMarking) o;
        // The superclass type is not compared because every instance is built with
        // Type.IP_PRECEDENCE.
        return Objects.equals(ipPrecedence, i.ipPrecedence) && includeIp == i.includeIp && isTunnel == i.isTunnel;
    }

    @Override
    public int hashCode() {
        // Objects.hash runs over the same three fields that equals compares, so equal markings
        // always hash alike.
        return Objects.hash(ipPrecedence, includeIp, isTunnel);
    }
}
