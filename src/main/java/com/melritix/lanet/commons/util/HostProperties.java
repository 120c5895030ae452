/*
 * Value holding a host's name, common name and blacklist flag; equals and hashCode use all three
 * fields, so instances with equal values act as the same key in hashed sets and maps.
 */
package com.melritix.lanet.commons.util;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Reports on the properties of a given host.
 *
 */
@Immutable
public class HostProperties {
    private final String name;
    private final String commonName;
    private final boolean isBlacklisted;

    public HostProperties(final String name, final String commonName, final boolean isBlacklisted) {
        this.name = name;
        this.commonName = commonName;
        this.isBlacklisted = isBlacklisted;
    }

    public String getName() {
        return name;
    }

    public String getCommonName() {
        return commonName;
    }

    public boolean isBlacklisted() {
        return isBlacklisted;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also rejects null, and lets a subclass instance with the same three
        // fields compare equal.
        if (!(obj instanceof HostProperties)) return false;
        final HostProperties props = (HostProperties) obj;

        // Objects.equals allows null names, and two null names count as equal.
        return Objects.equals(props.name, this.name) &&
                Objects.equals(props.commonName, this.commonName) &&
                props.isBlacklisted == this.isBlacklisted;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping equal instances in the same
        // hash bucket.
        return Objects.hash(name, commonName, isBlacklisted);
    }

    @Override
    public String toString() {
        String msg = "HostProperties=[name=" + name + ", commonName=" + commonName;
        msg += ", isBlacklisted=" + isBlacklisted + "]";
        return msg;
    }
}
