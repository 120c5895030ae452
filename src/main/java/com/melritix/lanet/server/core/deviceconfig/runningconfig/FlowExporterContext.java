/*
 * Builds up a FlowExporter for one named exporter while the context is in the flow-exporter state,
 * then hands it to a ConfigChanger as a single add-or-edit operation. Each public mutator forwards
 * one attribute to the entity's matching method and keeps whatever that call returns, so the field
 * always holds the latest result. Attributes can be set in any order after construction.
 * finishConfigState submits the exporter as it stands when called, so it belongs after the last
 * mutator.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddEditFlowExporterOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class FlowExporterContext implements IRunningConfigContext {

    private FlowExporter flowExporter;
    
    public FlowExporterContext(String flowExporterName) {
        setFlowExporter(new FlowExporter(flowExporterName));
    }

    public void setSourceInterface(String sourceInterface) {
        setFlowExporter(flowExporter.setSourceInterface(sourceInterface));
    }

    public void setDescription(String description) {
        setFlowExporter(flowExporter.setDescription(description));
    }

    public void setDestination(Ipv4Address destination) {
        setFlowExporter(flowExporter.setDestination(destination));
    }

    public void setVrf(String vrf) {
        setFlowExporter(flowExporter.setVrf(vrf));
    }

    /**
     * Protocol and port travel together in one call to the entity.
     */
    public void setTransport(String protocol, Integer port) {
        setFlowExporter(flowExporter.setTransport(protocol, port));
    }

    public void setTemplateDataTimeout(Integer templateDataTimeout) {
        setFlowExporter(flowExporter.setTemplateDataTimeout(templateDataTimeout));
    }

    public void addOptionTable(String optionTableName, Integer optionTableTimeout) {
        setFlowExporter(flowExporter.addOrReplaceOptionTable(optionTableName, optionTableTimeout));
    }

    public void setExportType(FlowExporter.ExportType exportType) {
        setFlowExporter(flowExporter.setExportType(exportType));
    }

    /**
     * The single place the field changes; every mutator and the constructor route their result
     * through here.
     */
    private void setFlowExporter(FlowExporter flowExporter) {
        this.flowExporter = flowExporter;
    }

    @Override
    public ConfigState getConfigState() {
        return ConfigState.FLOW_EXPORTERS;
    }

    @Override
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
        // Wraps the accumulated exporter in one AddEditFlowExporterOp; an InvalidChangeException
        // from the changer propagates to the caller.
        configChanger.performChange(new AddEditFlowExporterOp(flowExporter));
    }
}
