package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Cisco Express Forwarding is on ("ip cef"); distributed is set for "ip cef distributed". A model
 * with CEF off holds no Cef at all.
 */
@Immutable
public final class Cef implements Serializable {

    private final boolean distributed;

    public Cef(boolean distributed) {
        this.distributed = distributed;
    }

    public boolean isDistributed() {
        return distributed;
    }

    @Override
    public String toString() {
        return "Cef[distributed=" + distributed + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Cef)) {
            return false;
        }
        return distributed == ((Cef) o).distributed;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(distributed);
    }
}
