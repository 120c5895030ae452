/*
 * Carries an active flow-cache timeout and, when applied, sets it on the model through
 * setFlowCacheActiveTimout, returning the model that call yields. The op offers no getter, so the
 * value is visible only through toString and equality, which both use the timeout alone.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddNetflowCacheTimeoutActiveOp implements ChangeOp {

    private final Integer activeTimeout;

    public AddNetflowCacheTimeoutActiveOp(Integer activeTimeout) {
        // Null is refused; zero or negative values pass unchecked to the model.
        if (activeTimeout == null) throw new IllegalArgumentException("activeTimeout is null");

        this.activeTimeout = activeTimeout;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.setFlowCacheActiveTimout(activeTimeout);
    }

    @Override
    public String toString() {
        // The label printed here lacks the Op suffix of the class name, so log lines show
        // AddNetflowCacheTimeoutActive.
        return "AddNetflowCacheTimeoutActive[activeTimeout=" + activeTimeout + "]";
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;

        if (!(that instanceof AddNetflowCacheTimeoutActiveOp))
            return false;

        AddNetflowCacheTimeoutActiveOp thatOp = (AddNetflowCacheTimeoutActiveOp) that;
        return Objects.equals(this.activeTimeout, thatOp.activeTimeout);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(activeTimeout);
    }
}
