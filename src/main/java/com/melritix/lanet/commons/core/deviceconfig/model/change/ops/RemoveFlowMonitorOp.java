package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;

import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Removes a flow monitor by name. Only the name is sent to the model.
 */
@Immutable
public class RemoveFlowMonitorOp implements ChangeOp {
    private static final Logger LOGGER = LogManager.getLogger();

    private final FlowMonitor flowMonitor;

    /**
     * Construct a change operation that removes the given flow monitor.  It does not matter whether other
     * fields are different between the given flow monitor and the copy actually stored in the
     * configuration. The only important field is the name.
     *
     * @param flowMonitor cannot be null; cannot have a null or empty name
     */
    public RemoveFlowMonitorOp(FlowMonitor flowMonitor) {
        ValidationUtils.checkNull(flowMonitor, "flow monitor cannot be null!");
        // The name is checked for null on its own, before the empty-string check, so a null name
        // gets its own message.
        ValidationUtils.checkNull(flowMonitor.getName(), "flow monitor's name cannot be null!");
        ValidationUtils.checkEmptyString(flowMonitor.getName());

        this.flowMonitor = flowMonitor;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // A missing monitor is logged as an error and the model is returned unchanged instead of
        // throwing. A compound op therefore goes on with the rest of its ops.
        if (!model.hasFlowMonitor(flowMonitor.getName())) {
            LOGGER.error("config model does not have flow monitor named " + flowMonitor.getName());
            return model;
        }

        return model.removeFlowMonitor(flowMonitor.getName());
    }

    @Override
    public String toString() {
        return "RemoveFlowMonitorOp[flowMonitor=" + flowMonitor + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemoveFlowMonitorOp)) {
            return false;
        }

        RemoveFlowMonitorOp op = (RemoveFlowMonitorOp) o;
        // Equality compares the whole monitor, not just the name. Two ops removing the same name
        // but differing in other fields are not equal.
        return Objects.equals(flowMonitor, op.flowMonitor);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(flowMonitor);
    }
}
