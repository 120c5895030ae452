/*
 * A value with no fields: every Drop equals every other Drop and each hashes to 1, so any two
 * instances are interchangeable.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;

public final class Drop implements Serializable {
    @Override
    public String toString() {
        return "Drop";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof Drop) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 1;
    }
}
