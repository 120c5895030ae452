/*
 * Immutable, serializable event value that says whether DNS resolution of addresses was switched
 * on or off. The constructor rejects a null type, so getType never returns null.
 */
package com.melritix.lanet.commons.core.dns;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * DNS resolution of addresses was turned on or off.
 */
@Immutable
public final class DnsSettingsManagerEvent implements Serializable {

    public enum Type {
        DNS_RESOLUTION_ENABLED,
        DNS_RESOLUTION_DISABLED
    }

    private final Type type;

    public DnsSettingsManagerEvent(Type type) {
        // Failing here keeps every event tied to one of the two states for callers that switch on
        // getType.
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "DnsSettingsManagerEvent[type=" + type + "]";
    }
}
