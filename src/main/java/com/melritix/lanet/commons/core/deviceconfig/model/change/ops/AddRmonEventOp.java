/*
 * Holds one RmonEvent; applying it calls ConfigModel.addRmonEvent and returns that call's model.
 * The event is the op's only state, so equality, hashing and toString all derive from it, and two
 * ops with equal events count as one in a set.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonEvent;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A change operation that adds a rmon event to the config model.
 */
@Immutable
public final class AddRmonEventOp implements ChangeOp {
    private final RmonEvent rmonEvent;

    public AddRmonEventOp(RmonEvent rmonEvent) {
        // A null event is refused at construction; otherwise the reference is kept as passed, not
        // copied here.
        if (rmonEvent == null) throw new IllegalArgumentException("rmonEvent is null");

        this.rmonEvent = rmonEvent;
    }

    public RmonEvent getRmonEvent() {
        return rmonEvent;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.addRmonEvent(rmonEvent);
    }

    @Override
    public String toString() {
        return "AddRmonEventOp[rmonEvent=" + rmonEvent + "]";
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;

        if (!(that instanceof AddRmonEventOp))
            return false;

        AddRmonEventOp thatOp = (AddRmonEventOp) that;
        return Objects.equals(this.rmonEvent, thatOp.rmonEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(rmonEvent);
    }
}
