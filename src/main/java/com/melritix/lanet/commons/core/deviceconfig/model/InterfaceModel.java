/*
 * Groups an interface entity with its optional PPP multilink and frame-relay settings into one
 * value that never changes after construction. Only the interface is required; either of the other
 * two parts may be null, meaning that part is absent. Each setter returns this when the value is
 * unchanged and otherwise builds a new model that carries the other two parts over. Equality and
 * hash codes use all three parts.
 */
package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents an immutable aggregate interface model.
 */
@Immutable
public final class InterfaceModel implements Serializable {
    private final Interface interfac;
    private final PppMultilink pppMultilink;
    private final FrameRelay frameRelay;

    public InterfaceModel(Interface interfac, PppMultilink pppMultilink, FrameRelay frameRelay) {
        if (interfac == null)
            throw new IllegalArgumentException("interfac is null");
        this.interfac = interfac;
        this.pppMultilink = pppMultilink;
        this.frameRelay = frameRelay;
    }

    public Interface getInterface() {
        return interfac;
    }

    /**
     * A null interface is not equal to the stored one, so it reaches the constructor and throws
     * IllegalArgumentException.
     */
    public InterfaceModel setInterface(Interface interfac) {
        if (Objects.equals(this.interfac, interfac))
            return this;
        return new InterfaceModel(interfac, pppMultilink, frameRelay);
    }

    public PppMultilink getPppMultilink() {
        return pppMultilink;
    }

    /**
     * Null is accepted and clears the multilink part: setPppMultilink(null) on a model that has
     * one returns a new model whose getPppMultilink is null.
     */
    public InterfaceModel setPppMultilink(PppMultilink pppMultilink) {
        if (Objects.equals(this.pppMultilink, pppMultilink))
            return this;
        return new InterfaceModel(interfac, pppMultilink, frameRelay);
    }

    public FrameRelay getFrameRelay() {
        return frameRelay;
    }

    /**
     * Follows the same rules as setPppMultilink: null removes the frame-relay part, and an equal
     * value returns this.
     */
    public InterfaceModel setFrameRelay(FrameRelay frameRelay) {
        if (Objects.equals(this.frameRelay, frameRelay))
            return this;
        return new InterfaceModel(interfac, pppMultilink, frameRelay);
    }

    @Override
    public String toString() {
        return "InterfaceModel[interface_=" + interfac + ",pppMultilink=" + pppMultilink +
                ",frameRelay=" + frameRelay + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof InterfaceModel))
            return false;
        InterfaceModel im = (InterfaceModel)o;
        return Objects.equals(interfac, im.interfac) &&
                Objects.equals(pppMultilink, im.pppMultilink) &&
                Objects.equals(frameRelay, im.frameRelay);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfac) ^
                Objects.hashCode(pppMultilink) ^
                Objects.hashCode(frameRelay);
    }
}
