/*
 * Collects a FlowRecordConfig for one named flow record while the context is in the flow-record
 * state and submits it as one add-or-edit operation when the state ends. The constructor rejects a
 * missing or zero-length name before any entity exists. Every later mutator passes one value to
 * the entity and keeps the returned object. Match and collect fields are added one call at a time,
 * and the record type can be changed again after construction.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddEditFlowRecordConfigOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class FlowRecordConfigContext implements IRunningConfigContext {

    private FlowRecordConfig flowRecordConfig;

    public FlowRecordConfigContext(String flowRecordConfigName, FlowRecordConfig.Type recordType) {
        // A null name fails here, and a zero-length one throws IllegalArgumentException just
        // below; a name made only of spaces passes both checks.
        ValidationUtils.checkNull(flowRecordConfigName, "flow record name cannot be null!");
        if(flowRecordConfigName.isEmpty()) {
            throw new IllegalArgumentException("flow record must have a name!");
        }
        setFlowRecordConfig(new FlowRecordConfig(flowRecordConfigName));
        setFlowRecordConfig(flowRecordConfig.setRecordType(recordType));
    }

    public void setDescription(String description) {
        setFlowRecordConfig(flowRecordConfig.setDescription(description));
    }

    public void setRecordType(FlowRecordConfig.Type recordType) {
        setFlowRecordConfig(flowRecordConfig.setRecordType(recordType));
    }

    public void addMatchField(String matchField) {
        setFlowRecordConfig(flowRecordConfig.addMatchField(matchField));
    }

    public void addCollectField(String collectField) {
        setFlowRecordConfig(flowRecordConfig.addCollectField(collectField));
    }

    private void setFlowRecordConfig(FlowRecordConfig flowRecordConfig) {
        this.flowRecordConfig = flowRecordConfig;
    }

    @Override
    public ConfigState getConfigState() {
        return ConfigState.FLOW_RECORD_CONFIGS;
    }

    @Override
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
        configChanger.performChange(new AddEditFlowRecordConfigOp(flowRecordConfig));
    }
}
