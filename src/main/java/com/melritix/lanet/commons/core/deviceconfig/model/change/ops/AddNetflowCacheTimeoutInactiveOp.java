/*
 * Carries an inactive flow-cache timeout; performChange passes it to setFlowCacheInactiveTimout on
 * the given model and returns that call's result. Without a getter, the value is exposed only by
 * toString, equals and hashCode, all of which rest on the timeout alone.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddNetflowCacheTimeoutInactiveOp implements ChangeOp {

    private final Integer inactiveTimeout;

    public AddNetflowCacheTimeoutInactiveOp(Integer inactiveTimeout) {
        // Null is rejected; the Integer is otherwise stored unchecked, so zero or negative values
        // reach the model as given.
        if (inactiveTimeout == null) throw new IllegalArgumentException("inactiveTimeout is null");

        this.inactiveTimeout = inactiveTimeout;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.setFlowCacheInactiveTimout(inactiveTimeout);
    }

    @Override
    public String toString() {
        return "AddNetflowCacheTimeoutInactive[inactiveTimeout=" + inactiveTimeout + "]";
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;

        if (!(that instanceof AddNetflowCacheTimeoutInactiveOp))
            return false;

        AddNetflowCacheTimeoutInactiveOp thatOp = (AddNetflowCacheTimeoutInactiveOp) that;
        return Objects.equals(this.inactiveTimeout, thatOp.inactiveTimeout);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(inactiveTimeout);
    }
}
