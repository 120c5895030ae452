package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.table.FlowPathAnalysisTableContext;
import com.melritix.lanet.client.ui.table.InfoElementTableValuesMatrix;
import com.melritix.lanet.client.ui.table.TableCellColorResolver;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * NetFlow flow statistics data to display in the {@link FlowStatisticsDialog} UI
 */
public class FlowStatisticsUiData {

    /**
     * Only the three collections and the matrix are null-checked in the constructor; an empty
     * trigger set or an empty map is accepted.
     */
    private final FlowPathAnalysisTableContext tableContext;
    private final Set<TriggerId> alertTriggerIds;
    private final Map<FlowDescriptor,TableCellColorResolver<?>> flowDescriptorsMap;
    private final InfoElementTableValuesMatrix<FlowPathAnalysisTableContext> tableValuesMatrix;

    /**
     * Create a new flow statistics UI data object
     * @param tableContext the context that holds info for flow statistics, cannot be null
     * @param alertTriggerIds the flow's alert trigger ids, cannot be null
     * @param flowDescriptorsMap the flows <-> color resolvers map, cannot be null
     * @param tableValuesMatrix the values to display in the info element table, cannot be null
     */
    public FlowStatisticsUiData(final FlowPathAnalysisTableContext tableContext, final Set<TriggerId> alertTriggerIds, final Map<FlowDescriptor,TableCellColorResolver<?>> flowDescriptorsMap, final InfoElementTableValuesMatrix<FlowPathAnalysisTableContext> tableValuesMatrix) {
        // check args
        ValidationUtils.checkNull(alertTriggerIds);
        ValidationUtils.checkNull(flowDescriptorsMap);
        ValidationUtils.checkNull(tableValuesMatrix);

        // init
        this.tableContext = tableContext;
        this.alertTriggerIds = CollectionUtils.toImmutableSet(alertTriggerIds);
        // The entries are copied into a LinkedHashMap, which keeps the caller's iteration order
        // and cuts this object off from later changes to the caller's map.
        this.flowDescriptorsMap = Collections.unmodifiableMap(new LinkedHashMap<>(flowDescriptorsMap));
        // The matrix is stored by reference, so changes made through it are seen by everyone
        // holding this object.
        this.tableValuesMatrix = tableValuesMatrix;
    }

    /**
     * Get the query time range
     * @return the query time range
     */
    public LongRange getQueryTimeRange() {
        // The time range and flow descriptor are not stored here; they are always read from the
        // table context.
        return tableContext.getQueryTimeRange();
    }

    /**
     * Get the flow descriptor
     * @return cannot be null
     */
    public FlowDescriptor getFlowDescriptor() {
        return tableContext.getFlowDescriptor();
    }

    /**
     * The table context that holds info for flow statistics
     * @return cannot be null
     */
    public FlowPathAnalysisTableContext getTableContext() {
        return tableContext;
    }

    /**
     * The flow's alert trigger ids
     * @return may be empty
     */
    public Set<TriggerId> getAlertTriggerIds() {
        return alertTriggerIds;
    }

    /**
     * The flows <-> color resolvers map
     * @return may be empty
     */
    public Map<FlowDescriptor,TableCellColorResolver<?>> getFlowDescriptorsMap() {
        // This is the read-only copy made in the constructor, so put or remove calls on it throw
        // UnsupportedOperationException.
        return flowDescriptorsMap;
    }

    /**
     * The values to display in the info element table, cannot be null
     */
    public InfoElementTableValuesMatrix<FlowPathAnalysisTableContext> getTableValuesMatrix() {
        return tableValuesMatrix;
    }
}
