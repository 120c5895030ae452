/*
 * Wraps one Mapping as a dynamic buffer limiting setting and carries no other state. Equality,
 * hashing and the printed form all come from that mapping, which passes checkNull once at
 * construction.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Dynamic buffer limiting ("dbl") set on the class of a policy, identified by that mapping.
 */
@Immutable
public final class Dbl implements Serializable {

    private final Mapping mapping;

    public Dbl(Mapping mapping) {
        ValidationUtils.checkNull(mapping);
        this.mapping = mapping;
    }

    public Mapping getMapping() {
        return mapping;
    }

    @Override
    public String toString() {
        return "Dbl[mapping=" + mapping + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Dbl)) {
            return false;
        }
        // Two Dbl objects over equal mappings are equal, and hashCode returns the mapping's hash
        // to match.
        return mapping.equals(((Dbl) o).mapping);
    }

    @Override
    public int hashCode() {
        return mapping.hashCode();
    }
}
