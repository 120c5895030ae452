/*
 * Represents an add-or-replace change for one flow record config, identified by its name.
 * Construction checks the config and its name. performChange asks the model whether a record
 * config with that name exists: if so, it replaces that config, and otherwise it adds this one.
 * The returned model is whatever the chosen ConfigModel call yields. Equality and hashing use the
 * held record config alone.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;

import java.util.Objects;

/**
 * Adds or replaces a flow record config.
 */
public class AddEditFlowRecordConfigOp implements ChangeOp {

    private final FlowRecordConfig flowRecordConfig;

    /**
     * Order matters here: the config's null check must come first, because the two checks after it
     * call getName on the config.
     */
    public AddEditFlowRecordConfigOp(FlowRecordConfig flowRecordConfig) {
        ValidationUtils.checkNull(flowRecordConfig, "flow record config can't be null!");
        ValidationUtils.checkNull(flowRecordConfig.getName(), "flow record config name can't be null");
        ValidationUtils.checkEmptyString(flowRecordConfig.getName());

        this.flowRecordConfig = flowRecordConfig;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {

        // The name is the only key used to choose between replace and add; no other field of the
        // config affects the branch.
        if (model.hasFlowRecordConfig(flowRecordConfig.getName())) {
            return model.replaceFlowRecordConfig(flowRecordConfig);
        }
        return model.addFlowRecordConfig(flowRecordConfig);
    }

    @Override
    public String toString() {
        return "AddEditFlowExporterOp[flowRecordConfig=" + flowRecordConfig + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AddEditFlowRecordConfigOp)) {
            return false;
        }

        AddEditFlowRecordConfigOp op = (AddEditFlowRecordConfigOp) o;

        return Objects.equals(flowRecordConfig, op.flowRecordConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(flowRecordConfig);
    }
}
