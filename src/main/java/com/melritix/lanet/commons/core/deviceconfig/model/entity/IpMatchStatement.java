/*
 * Adds an IPv4-only flag to the match statement base, passing the type and match flag to
 * MatchStatement and exposing the flag through isIpv4Only.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

/**
 * IP-specific version of MatchStatement base entity.
 */
public abstract class IpMatchStatement extends MatchStatement {

    private final boolean ipv4Only;

    protected IpMatchStatement(Type type, boolean match, boolean ipv4Only) {
        super(type, match);
        this.ipv4Only = ipv4Only;
    }

    public boolean isIpv4Only() {
        return ipv4Only;
    }
}
