package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;

import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Removes a flow exporter by name. Only the name is sent to the model.
 */
@Immutable
public class RemoveFlowExporterOp implements ChangeOp {
    private static final Logger LOGGER = LogManager.getLogger();

    private final FlowExporter flowExporter;

    /**
     * Construct a change operation that removes the given flow exporter.  It does not matter whether other
     * fields are different between the given flow exporter and the copy actually stored in the
     * configuration. The only important field is the name.
     *
     * @param flowExporter cannot be null; cannot have a null or empty name
     */
    public RemoveFlowExporterOp(FlowExporter flowExporter) {
        ValidationUtils.checkNull(flowExporter, "flow exporter cannot be null!");
        // The name is checked for null on its own, before the empty-string check, so a null name
        // gets its own message.
        ValidationUtils.checkNull(flowExporter.getName(), "flow exporter's name cannot be null!");
        ValidationUtils.checkEmptyString(flowExporter.getName());

        this.flowExporter = flowExporter;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // A missing exporter is logged as an error and the model is returned unchanged instead of
        // throwing. A compound op therefore goes on with the rest of its ops.
        if (!model.hasFlowExporter(flowExporter.getName())) {
            LOGGER.error("config model does not have flow exporter named " + flowExporter.getName());
            return model;
        }

        return model.removeFlowExporter(flowExporter.getName());
    }

    @Override
    public String toString() {
        return "RemoveFlowExporterOp[flowExporter=" + flowExporter + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemoveFlowExporterOp)) {
            return false;
        }

        RemoveFlowExporterOp op = (RemoveFlowExporterOp) o;
        // Equality compares the whole exporter, not just the name. Two ops removing the same name
        // but differing in other fields are not equal.
        return Objects.equals(flowExporter, op.flowExporter);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(flowExporter);
    }
}
