/*
 * Immutable value naming one frame-relay map class; equality and hash depend on the name alone, so
 * two instances with the same name are interchangeable as map keys or set members.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A "map-class frame-relay <name>" definition, identified by its name.
 */
@Immutable
public final class FrameRelayMapClass implements Serializable {

    private final String name;

    public FrameRelayMapClass(String name) {
        // The name.equals and name.hashCode calls below dereference name with no null guard of
        // their own.
        ValidationUtils.checkNull(name);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "FrameRelayMapClass[name=" + name + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FrameRelayMapClass)) {
            return false;
        }
        return name.equals(((FrameRelayMapClass) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
