/*
 * Holds the inputs a flow path analysis table is built from: the query time range, the flow being
 * traced, and a flow technology type for each device column. Each argument is passed to
 * ValidationUtils.checkNull before it is stored, and the fields are final.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;

import java.util.Map;

public class FlowPathAnalysisTableContext {
	
	private final LongRange queryTimeRange;
	private final FlowDescriptor flowDescriptor;

	/**
	 * Stores the caller's map reference as passed, so later changes the caller makes to that map
	 * are visible through getFlowTechnologyType.
	 */
	private final Map<DeviceSerial,FlowTechnologyType> columnTechnologyTypes;
	
	public FlowPathAnalysisTableContext(LongRange queryTimeRange, FlowDescriptor flowDescriptor,
			Map<DeviceSerial,FlowTechnologyType> columnTechnologyTypes) {

		ValidationUtils.checkNull(queryTimeRange);
		ValidationUtils.checkNull(flowDescriptor);
		ValidationUtils.checkNull(columnTechnologyTypes);
		
		this.queryTimeRange = queryTimeRange;
		this.flowDescriptor = flowDescriptor;

		this.columnTechnologyTypes = columnTechnologyTypes;
		
	}
	
	public LongRange getQueryTimeRange() {
		return queryTimeRange;
	}
	
	public FlowDescriptor getFlowDescriptor() {
		return flowDescriptor;
	}
	
	/**
	 * Returns null for a device serial that has no entry in the map.
	 */
	public FlowTechnologyType getFlowTechnologyType(DeviceSerial deviceSerial) {
		return columnTechnologyTypes.get(deviceSerial);
	}
	
}
