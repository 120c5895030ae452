/*
 * A Frame Relay service port that ties a required map class name to the interface direction kept
 * by ServicePort. Both setters return this when the value is unchanged, and otherwise a new
 * instance with the other value carried over. Equality and hashing cover both values.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * "Frame Relay" Service Port.
 */
@Immutable
public final class FrameRelayServicePort extends ServicePort {

    private final String mapClassName;

    /**
     * The superclass is built first; then a null map class name throws IllegalArgumentException.
     * interfaceDirection is not checked here.
     */
    public FrameRelayServicePort(String mapClassName, InterfaceDirection interfaceDirection) {
        super(ServicePort.Type.FRAME_RELAY, interfaceDirection);
        if (mapClassName == null) {
            throw new IllegalArgumentException("mapClassName is null");
        }

        this.mapClassName = mapClassName;
    }

    public String getMapClassName() {
        return this.mapClassName;
    }

    /**
     * Passing null differs from the non-null current name, so it reaches the constructor, which
     * throws.
     */
    public FrameRelayServicePort setMapClassName(String mapClassName) {
        if (Objects.equals(this.mapClassName, mapClassName)) {
            return this;
        }

        return new FrameRelayServicePort(mapClassName, this.interfaceDirection);
    }

    /**
     * Overridden with the concrete return type, so callers keep getMapClassName without a cast.
     */
    @Override
    public FrameRelayServicePort setInterfaceDirection(InterfaceDirection interfaceDirection) {
        if (Objects.equals(this.interfaceDirection, interfaceDirection)) {
            return this;
        }

        return new FrameRelayServicePort(this.mapClassName, interfaceDirection);
    }

    @Override
    public String toString() {
        return "FrameRelayServicePort[mapClassName=" + this.mapClassName
                + ",interfaceDirection=" + this.interfaceDirection + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof FrameRelayServicePort)) {
            return false;
        }

        FrameRelayServicePort s = (FrameRelayServicePort) o;
        // interfaceDirection is compared with Objects.equals, so two null directions count as
        // equal.
        return Objects.equals(this.mapClassName, s.mapClassName)
                && Objects.equals(this.interfaceDirection, s.interfaceDirection);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.mapClassName)
                ^ Objects.hashCode(this.interfaceDirection);
    }
}
