/*
 * Holds a NetFlow export version number and applies it with ConfigModel.setNetFlowExportVersion,
 * returning the model that call produces. Any int is accepted here, including zero and negative
 * values; no range is checked.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ChangeNetFlowExportVersionOp implements ChangeOp {

    private final int netFlowExportVersion;

    public ChangeNetFlowExportVersionOp(int netFlowExportVersion) {
        this.netFlowExportVersion = netFlowExportVersion;
    }

    public int getNetFlowExportVersion() {
        return netFlowExportVersion;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.setNetFlowExportVersion(netFlowExportVersion);
    }

    @Override
    public String toString() {
        return "ChangeNetFlowExportVersionOp[netFlowExportVersion=" + netFlowExportVersion + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeNetFlowExportVersionOp)) {
            return false;
        }
        ChangeNetFlowExportVersionOp other = (ChangeNetFlowExportVersionOp) o;
        // The primitive ints are compared directly, so two ops are equal exactly when their
        // version numbers match.
        return netFlowExportVersion == other.netFlowExportVersion;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode boxes the int to an Integer, whose hash is the value itself; for
        // example, 5 hashes to 5.
        return Objects.hashCode(netFlowExportVersion);
    }
}
