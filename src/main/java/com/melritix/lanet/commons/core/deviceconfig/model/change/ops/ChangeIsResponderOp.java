/*
 * Holds a single flag and applies it through ConfigModel.setIsIpSlaResponder, returning the model
 * that call yields.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ChangeIsResponderOp implements ChangeOp {

    private final boolean isResponder;

    public ChangeIsResponderOp(boolean isResponder) {
        this.isResponder = isResponder;
    }

    public boolean isResponder() {
        return isResponder;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.setIsIpSlaResponder(isResponder);
    }

    @Override
    public String toString() {
        return "ChangeIsResponderOp[isResponder=" + isResponder + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeIsResponderOp)) {
            return false;
        }
        ChangeIsResponderOp other = (ChangeIsResponderOp) o;
        // Objects.equals boxes both booleans to Boolean, so this gives the same result as
        // comparing the two flags with ==.
        return Objects.equals(isResponder, other.isResponder);
    }

    @Override
    public int hashCode() {
        // Boxing makes this Boolean.hashCode: 1231 for true and 1237 for false, so the two
        // possible ops never share a hash.
        return Objects.hashCode(isResponder);
    }
}
