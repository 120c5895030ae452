/*
 * Links a Mapping to a flow monitor name and applies the pair with
 * ConfigModel.setPolicyMapClassFlowMonitorName, returning the model that call gives back. The
 * mapping lives in ChangeFeatureOp; this class adds only the name, which may be null.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;

import java.util.Objects;

public final class ChangePolicymapClassFlowMonitorOp extends ChangeFeatureOp {

    private final String policymapClassFlowMonitorName;

    public ChangePolicymapClassFlowMonitorOp(Mapping mapping, String policymapClassFlowMonitorName) {
        super(mapping);
        this.policymapClassFlowMonitorName = policymapClassFlowMonitorName;
    }

    public String getPolicymapClassFlowMonitorName() {
        return policymapClassFlowMonitorName;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.setPolicyMapClassFlowMonitorName(mapping, policymapClassFlowMonitorName);
    }

    @Override
    public boolean equals(Object object) {
        // There is no identity shortcut. An op compared with itself still returns true, because
        // Objects.equals treats a value as equal to itself.
        if (!(object instanceof ChangePolicymapClassFlowMonitorOp)) {
            return false;
        }
        ChangePolicymapClassFlowMonitorOp other = (ChangePolicymapClassFlowMonitorOp) object;
        return Objects.equals(mapping, other.mapping)
                && Objects.equals(policymapClassFlowMonitorName, other.policymapClassFlowMonitorName);
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the name in a one-element array and returns 31 plus the name's hash,
        // so a null name contributes 31, not 0. The same formula is used for every instance, so
        // equal ops still hash alike.
        return Objects.hashCode(mapping) ^ Objects.hash(policymapClassFlowMonitorName);
    }

    @Override
    public String toString() {
        return "ChangePolicymapClassFlowMonitorOp[mapping=" + mapping + ", policymapClassFlowMonitorName=" + policymapClassFlowMonitorName + ']';
    }
}
