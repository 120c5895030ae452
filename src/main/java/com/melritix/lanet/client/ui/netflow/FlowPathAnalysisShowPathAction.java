/*
 * Swing action labelled "Show Path" that, when fired, sends an asynchronous path analysis request
 * to the system controller. The request carries the latest flow statistics snapshot: time range,
 * flow descriptor and a copy of the descriptor-to-colour map. setFlowStatistics replaces that
 * snapshot, so one action instance can be reused as the selection changes.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemShowPathAnalysisFlowRequest;
import com.melritix.lanet.client.ui.table.TableCellColorResolver;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;

public class FlowPathAnalysisShowPathAction extends AbstractAction {

    /**
     * Volatile so values written by setFlowStatistics on one thread are seen by actionPerformed on
     * another.
     */
    private volatile LongRange queryTimeRange;
    private volatile FlowDescriptor flowIdDescriptor;
    private volatile Map<FlowDescriptor, TableCellColorResolver<?>> flowDescriptorsMap;
    private final NFSystemController nfSystemController;

    public FlowPathAnalysisShowPathAction(FlowStatisticsUiData flowStatistics, 
            NFSystemController nfSystemController) {
        ValidationUtils.checkNull(flowStatistics);
        ValidationUtils.checkNull(nfSystemController);

        queryTimeRange = flowStatistics.getQueryTimeRange();
        flowIdDescriptor = flowStatistics.getFlowDescriptor();

        // A null or empty source map becomes an empty map, so the request never carries null.
        // Otherwise the map is copied in iteration order and made unmodifiable, so later changes
        // to the source do not reach the request.
        if (flowStatistics.getFlowDescriptorsMap() == null ||
                flowStatistics.getFlowDescriptorsMap().isEmpty()) {
            flowDescriptorsMap = Collections.<FlowDescriptor, TableCellColorResolver<?>>emptyMap();
        } else {
            flowDescriptorsMap = Collections.unmodifiableMap(
                    new LinkedHashMap<FlowDescriptor, TableCellColorResolver<?>>(flowStatistics.getFlowDescriptorsMap()));
        }

        this.nfSystemController = nfSystemController;

        putValue(NAME, "Show Path");
    }

    /**
     * Applies the same null/empty handling and copying as the constructor; the argument must be
     * non-null.
     */
    public void setFlowStatistics(FlowStatisticsUiData flowStatistics) {
        ValidationUtils.checkNull(flowStatistics);

        queryTimeRange = flowStatistics.getQueryTimeRange();
        flowIdDescriptor = flowStatistics.getFlowDescriptor();

        Map<FlowDescriptor, TableCellColorResolver<?>> flowDescriptorsMap = flowStatistics.getFlowDescriptorsMap();

        if (flowDescriptorsMap == null || flowDescriptorsMap.isEmpty()) {
            this.flowDescriptorsMap = Collections.<FlowDescriptor, TableCellColorResolver<?>>emptyMap();
        } else {
            this.flowDescriptorsMap = Collections.unmodifiableMap(
                    new LinkedHashMap<FlowDescriptor, TableCellColorResolver<?>>(flowDescriptorsMap));
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        NFSystemShowPathAnalysisFlowRequest request =
                new NFSystemShowPathAnalysisFlowRequest(getClass().getName(),
                        queryTimeRange, flowIdDescriptor, flowDescriptorsMap);

        // executeAsync hands the request off to the controller instead of running the path
        // analysis inside this handler.
        nfSystemController.executeAsync(request);
    }
}
