/*
 * Immutable endpoint settings for one neighbor: address, port, duplex flag and ttl. Each set*
 * method returns a new instance through the four-argument constructor, so every change passes the
 * same checks and the receiver is left unchanged.
 */
package com.melritix.lanet.commons.core.node;

import net.jcip.annotations.Immutable;

@Immutable
public final class NeighborConfig {

    /**
     * Defaults applied by the two-argument constructor: duplex on, with a ttl of 100.
     */
    private static final boolean DEFAULT_DUPLEX = true;
    private static final int DEFAULT_TTL = 100;

    private final String address;
    private final int port;
    private final boolean duplex;
    private final int ttl;

    public NeighborConfig(final String address, final int port) {
        this(address, port, DEFAULT_DUPLEX, DEFAULT_TTL);
    }

    /**
     * The rules are a non-null address (an empty string is allowed), a port from 0 to 65535
     * inclusive and a ttl of zero or more. A violation throws IllegalArgumentException, and duplex
     * is not checked.
     */
    public NeighborConfig(final String address, final int port, final boolean duplex, final int ttl) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port is out of range");
        }
        if (ttl < 0) {
            throw new IllegalArgumentException("ttl is negative");
        }

        this.address = address;
        this.port = port;
        this.duplex = duplex;
        this.ttl = ttl;
    }

    public String getAddress() {
        return this.address;
    }

    /**
     * Passing null throws IllegalArgumentException from the constructor instead of storing it.
     */
    public NeighborConfig setAddress(final String address) {
        return new NeighborConfig(address, this.port, this.duplex, this.ttl);
    }

    public int getPort() {
        return this.port;
    }

    /**
     * A port such as 70000 or -1 throws here, not at a later use.
     */
    public NeighborConfig setPort(final int port) {
        return new NeighborConfig(this.address, port, this.duplex, this.ttl);
    }

    public boolean isDuplex() {
        return this.duplex;
    }

    public NeighborConfig setDuplex(final boolean duplex) {
        return new NeighborConfig(this.address, this.port, duplex, this.ttl);
    }

    public int getTtl() {
        return this.ttl;
    }

    /**
     * A negative ttl throws, and zero is accepted.
     */
    public NeighborConfig setTtl(final int ttl) {
        return new NeighborConfig(this.address, this.port, this.duplex, ttl);
    }
}
