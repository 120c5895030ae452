/*
 * Accumulates a FlowMonitor for one named monitor while the context is in the flow-monitor state
 * and submits it as one add-or-edit operation when the state finishes. Each mutator calls the
 * matching entity method and stores its return value, so the field tracks the latest result
 * whether or not the entity returns itself. Timeouts, cache type and max entries are forwarded
 * exactly as given, including null for the boxed Integer parameters.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddEditFlowMonitorOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowCache;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class FlowMonitorContext implements IRunningConfigContext {

    private FlowMonitor flowMonitor;

    public FlowMonitorContext(String name, FlowMonitor.Type monitorType) {
        // The monitor is first created from the name alone, then the type is applied through the
        // entity's setter, and the returned object replaces the first one.
        setFlowMonitor(new FlowMonitor(name));
        setFlowMonitor(flowMonitor.setMonitorType(monitorType));
    }

    public void setDescription(String description) {
        setFlowMonitor(flowMonitor.setDescription(description));
    }

    public void addExporter(String exporter) {
        setFlowMonitor(flowMonitor.addExporter(exporter));
    }

    public void setRecord(String record) {
        setFlowMonitor(flowMonitor.setRecord(record));
    }

    public void setActiveTimeout(Integer activeTimeout) {
        setFlowMonitor(flowMonitor.setActiveTimeout(activeTimeout));
    }

    public void setInactiveTimeout(Integer inactiveTimeout) {
        setFlowMonitor(flowMonitor.setInactiveTimeout(inactiveTimeout));
    }

    public void setUpdateTimeout(Integer updateTimeout) {
        setFlowMonitor(flowMonitor.setUpdateTimeout(updateTimeout));
    }

    public void setFlowCacheType(FlowCache.Type type) {
        setFlowMonitor(flowMonitor.setFlowCacheType(type));
    }

    public void setMaxEntries(Integer maxEntries) {
        setFlowMonitor(flowMonitor.setMaxEntries(maxEntries));
    }

    private void setFlowMonitor(FlowMonitor flowMonitor) {
        this.flowMonitor = flowMonitor;
    }

    @Override
    public ConfigState getConfigState() {
        return ConfigState.FLOW_MONITORS;
    }

    @Override
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
        // Submits the monitor in its current state; an InvalidChangeException from the changer
        // reaches the caller unchanged.
        configChanger.performChange(new AddEditFlowMonitorOp(flowMonitor));
    }
}
