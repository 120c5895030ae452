package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;

/**
 * Stateless marker that "mls qos" is enabled on a switch; any two MlsQos instances are equal. A
 * model with it disabled holds no MlsQos.
 */
public final class MlsQos implements Serializable {
    @Override
    public String toString() {
        return "MlsQos";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MlsQos;
    }

    @Override
    public int hashCode() {
        // A fixed hash is consistent with every MlsQos being equal.
        return 1;
    }
}
