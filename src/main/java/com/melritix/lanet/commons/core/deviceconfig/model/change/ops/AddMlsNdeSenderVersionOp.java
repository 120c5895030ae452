/*
 * A change operation that sets the NDE version on a ConfigModel: performChange passes the held
 * version to model.setNdeVersion and returns the model that call returns. The version is boxed,
 * and equality is by value.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Sets the NDE version from "mls nde sender version <n>" on the model. Null is rejected; no range
 * is checked here.
 */
@Immutable
public final class AddMlsNdeSenderVersionOp implements ChangeOp {

    private final Integer version;

    public AddMlsNdeSenderVersionOp(Integer version) {
        // Null is refused with IllegalArgumentException, so setNdeVersion always receives an
        // actual number from this op.
        if (version == null) {
            throw new IllegalArgumentException("version is null");
        }
        this.version = version;
    }

    public Integer getVersion() {
        return version;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.setNdeVersion(version);
    }

    @Override
    public String toString() {
        return "AddMlsNdeSenderVersionOp[version=" + version + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AddMlsNdeSenderVersionOp)) {
            return false;
        }
        AddMlsNdeSenderVersionOp op = (AddMlsNdeSenderVersionOp) o;
        // Objects.equals compares Integer values, not objects, so two ops built with version 5 are
        // equal even when they hold distinct Integer instances.
        return Objects.equals(version, op.version);
    }

    @Override
    public int hashCode() {
        // For a non-null Integer this is its int value, so an op with version 5 hashes to 5.
        return Objects.hashCode(version);
    }
}
