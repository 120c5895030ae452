/*
 * Holds per-device flow statistics for path analysis, together with an ordered list of display
 * descriptors for the statistics that are present. The constructor copies the map into an
 * unmodifiable map that keeps insertion order. It then derives the descriptor list by walking the
 * fixed element order from FlowPathAnalysisDataTypeDescriptors. Both getters return these
 * unmodifiable views.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.ui.table.FlowPathAnalysisDataTypeDescriptor;
import com.melritix.lanet.client.ui.table.FlowPathAnalysisDataTypeDescriptors;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NFSystemPathAnalysisDataResult implements CommandResult {

    private final Map<DeviceSerial, FlowStatistics> flowStatisticsMap;
    private final List<FlowPathAnalysisDataTypeDescriptor> flowStatisticsDescriptors;

    public NFSystemPathAnalysisDataResult(LinkedHashMap<DeviceSerial, FlowStatistics> flowStatisticsMap) {
        // A null or empty map gives an empty map and an empty descriptor list.
        if (flowStatisticsMap == null || flowStatisticsMap.isEmpty()) {
            this.flowStatisticsMap = Collections.EMPTY_MAP;
            this.flowStatisticsDescriptors = Collections.EMPTY_LIST;
        } else {
            this.flowStatisticsMap = Collections.unmodifiableMap(new LinkedHashMap<>(flowStatisticsMap));

            // Create sorted and 'well-known infoElementIds only' list of the returned flow statistics collection
            Set<InfoElementId> statisticsElementsSet = new HashSet<>();
            // Gathers the distinct info element ids found in the statistics of every device.
            for (FlowStatistics flowStatistics : this.flowStatisticsMap.values()) {
                final Set<InfoElement<?>> infoElements = flowStatistics.getStatisticsValuesMap().keySet();
                for (InfoElement<?> infoElement : infoElements) {
                    final InfoElementId infoElementId = infoElement.getId();
                    statisticsElementsSet.add(infoElementId);
                }
            }
            List<FlowPathAnalysisDataTypeDescriptor> flowStatisticsDescriptors = new ArrayList<>();
            final List<InfoElementId> statisticsElementIdsOrder = FlowPathAnalysisDataTypeDescriptors.getInstance().getElementIdsOrder();
            // Descriptor order follows the global element order, not the order in which statistics
            // appear; ids missing from that order list get no descriptor.
            for (InfoElementId orderedElementId : statisticsElementIdsOrder) {
                // The loop stops once every collected id has been matched, so later ordered ids
                // are skipped, including the forced ones below.
                if (statisticsElementsSet.isEmpty()) {
                    break;
                }
                final boolean addElementId = statisticsElementsSet.remove(orderedElementId);
                // The CPU and QoS in/out name ids are added even when no device reported them, but
                // only if they come before the loop breaks. Example: collected {A}, order [CPU, A,
                // QOS_IN] gives CPU (forced) and A, then the set is empty and QOS_IN is never
                // reached.
                if (addElementId || orderedElementId.equals(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId())
                        || orderedElementId.equals(SnmpInfoElements.QOS_NAME_IN.getId()) || orderedElementId.equals(SnmpInfoElements.QOS_NAME_OUT.getId())) {
                    final FlowPathAnalysisDataTypeDescriptor descriptor = FlowPathAnalysisDataTypeDescriptors.getInstance().getFormatterDescriptor(orderedElementId);
                    // Ids that have no formatter descriptor are silently left out.
                    if (descriptor != null) {
                        flowStatisticsDescriptors.add(descriptor);
                    }
                }
            }
            this.flowStatisticsDescriptors = Collections.unmodifiableList(flowStatisticsDescriptors);
        }
    }

    public Map<DeviceSerial, FlowStatistics> getFlowStatisticsMap() {
        return flowStatisticsMap;
    }

    public List<FlowPathAnalysisDataTypeDescriptor> getFlowStatisticsDescriptors() {
        return flowStatisticsDescriptors;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[flowStatisticsMap=" + getFlowStatisticsMap() + ", flowStatisticsDescriptors=" + getFlowStatisticsDescriptors() + "]";
    }

}
