package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;

import java.util.Objects;

/**
 * Adds or replaces a flow monitor.
 */
public class AddEditFlowMonitorOp implements ChangeOp {
    private final FlowMonitor flowMonitor;

    public AddEditFlowMonitorOp(FlowMonitor flowMonitor) {
        // The name is required and non-empty because it is the key for both the monitor and the
        // record bookkeeping.
        ValidationUtils.checkNull(flowMonitor, "flow monitor can't be null!");
        ValidationUtils.checkNull(flowMonitor.getName(), "flow monitor name can't be null");
        ValidationUtils.checkEmptyString(flowMonitor.getName());

        this.flowMonitor = flowMonitor;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // Record bookkeeping runs before the monitor itself is added or replaced. It keeps each
        // flow record config's list of monitors using it in line with this monitor's record. The
        // named record config must already be in the model.
        if (flowMonitor.hasRecord()) {
            // Case where a record is added to a flow monitor.
            model = model.replaceFlowRecordConfig(model.getFlowRecordConfig(flowMonitor.getRecord()).addFlowMonitorUsingRecord(flowMonitor.getName()));
        }
        // Case where the record is removed from or changed on a flow monitor.
        for (FlowRecordConfig frc : model.getFlowRecordConfigs()) {
            // Every record config other than the current one that names this monitor is cleared,
            // not just the first, because the monitor's previous record is not known here.
            if (frc.hasFlowMonitorUsingRecord(flowMonitor.getName()) && !Objects.equals(frc.getName(), flowMonitor.getRecord())) {
                // The config is re-read by name from the current model instead of using frc.
                // Otherwise a replacement made earlier in this loop would be lost.
                model = model.replaceFlowRecordConfig(model.getFlowRecordConfig(frc.getName()).removeFlowMonitorUsingRecord(flowMonitor.getName()));
            }
        }

        // Add or replace is decided by monitor name, as the other AddEdit ops do.
        if (model.hasFlowMonitor(flowMonitor.getName())) {
            return model.replaceFlowMonitor(flowMonitor);
        }
        return model.addFlowMonitor(flowMonitor);
    }

    @Override
    public String toString() {
        return "AddEditFlowMonitorOp[flowMonitor=" + flowMonitor + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AddEditFlowMonitorOp)) {
            return false;
        }

        AddEditFlowMonitorOp op = (AddEditFlowMonitorOp) o;

        return Objects.equals(flowMonitor, op.flowMonitor);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(flowMonitor);
    }
}
