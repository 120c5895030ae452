package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.NetFlowSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Table model for plain NetFlow flows: the common system flow columns, showing only
 * NetFlowSystemFlow rows of its technology type.
 */
public class NetFlowSystemTableModel extends NFSystemTableModel {

    private final FlowTechnologyType flowTechType;

    public NetFlowSystemTableModel(ClientServices services, FlowTechnologyType flowTechType) {
        super(services);
        this.flowTechType = flowTechType;
    }

    @Override
    FlowTechnologyType getFlowTechnologyType() {
        return flowTechType;
    }

    @Override
    LinkedHashMap<Integer, SystemFlow> getFilteredFlows(LinkedHashMap<Integer, SystemFlow> allSystemFlows) {
        // Insertion order and the original keys are kept, so row positions follow the source map.
        LinkedHashMap<Integer, SystemFlow> filteredFlows = new LinkedHashMap<>();
        for (Map.Entry<Integer, SystemFlow> entry : allSystemFlows.entrySet()) {
            if (entry.getValue() instanceof NetFlowSystemFlow) {
                filteredFlows.put(entry.getKey(), entry.getValue());
            }
        }
        return filteredFlows;
    }
}
