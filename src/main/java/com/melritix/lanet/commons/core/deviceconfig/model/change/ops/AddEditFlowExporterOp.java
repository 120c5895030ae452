/*
 * Represents an add-or-replace change for one flow exporter, keyed by its name. The constructor
 * validates the exporter and its name. performChange looks that name up in the model and replaces
 * the existing exporter if one is found; otherwise it adds the exporter. Equality and hashing
 * depend only on the held exporter.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Adds or replaces a flow exporter.
 */
@Immutable
public class AddEditFlowExporterOp implements ChangeOp {

    private final FlowExporter flowExporter;

    public AddEditFlowExporterOp(FlowExporter flowExporter) {
        // The exporter is checked first because the next two checks call getName on it. The name
        // must then be neither null nor empty, since performChange uses it as the lookup key.
        ValidationUtils.checkNull(flowExporter, "flow exporter cannot be null!");
        ValidationUtils.checkNull(flowExporter.getName(), "flow exporter's name cannot be null!");
        ValidationUtils.checkEmptyString(flowExporter.getName());

        this.flowExporter = flowExporter;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // For example, if the model already holds an exporter with this name, the existing one is
        // replaced; if not, this exporter is added as a new entry.
        if (model.hasFlowExporter(flowExporter.getName())) {
            return model.replaceFlowExporter(flowExporter);
        }
        return model.addFlowExporter(flowExporter);
    }

    @Override
    public String toString() {
        return "AddEditFlowExporterOp[flowExporter=" + flowExporter + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AddEditFlowExporterOp)) {
            return false;
        }

        AddEditFlowExporterOp op = (AddEditFlowExporterOp) o;

        return Objects.equals(flowExporter, op.flowExporter);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(flowExporter);
    }
}
