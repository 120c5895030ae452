/*
 * An immutable pairing of a DLCI number with a map class name. Setters return this when the value
 * is unchanged and otherwise a new instance with the other value kept; equals and hashCode use
 * both values.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Frame Relay Config object
 */

@Immutable
public class FrameRelay implements Serializable {

    private final int dlci;

    private final String mapClassName;

    /**
     * Neither value is validated; mapClassName may be null, and equals and hashCode handle that
     * through Objects.
     */
    public FrameRelay(int dlci, String mapClassName) {
        this.dlci = dlci;
        this.mapClassName = mapClassName;
    }

    /**
     * @return the dlci
     */
    public int getDlci() {
        return this.dlci;
    }

    public FrameRelay setDlci(int dlci) {
        // Returning the same instance lets callers detect a no-op with ==.
        if (this.dlci == dlci) {
            return this;
        }

        return new FrameRelay(dlci, this.mapClassName);
    }

    /**
     * @return the mapClassName
     */
    public String getMapClassName() {
        return this.mapClassName;
    }

    public FrameRelay setMapClassName(String mapClassName) {
        // Objects.equals lets a null name count as unchanged when the current name is also null.
        if (Objects.equals(this.mapClassName, mapClassName)) {
            return this;
        }

        return new FrameRelay(this.dlci, mapClassName);
    }

    @Override
    public String toString() {
        return "FrameRelay[dlci=" + dlci + ",mapClassName=" + mapClassName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof FrameRelay)) {
            return false;
        }

        FrameRelay fr = (FrameRelay) o;
        return (this.dlci == fr.dlci) && Objects.equals(this.mapClassName, fr.mapClassName);
    }

    @Override
    public int hashCode() {
        // For example, DLCI 100 with a null map class gives 100 ^ 0 = 100.
        return (dlci ^ Objects.hashCode(mapClassName));
    }
}
