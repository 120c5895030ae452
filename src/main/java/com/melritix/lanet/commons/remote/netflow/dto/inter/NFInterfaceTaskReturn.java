/*
 * Packages the outcome of one interface aggregation task as a NodeResult: a query timestamp, the
 * start and end of the queried span, the aggregation type, the aggregated rows, a total of
 * available data and an interface info map. Every value is set once in the constructor. The rows
 * are copied into an internal list, and a null info map is replaced by
 * InterfaceInfoMap.getEmptyInstance(). The reported source is always the collector.
 */
package com.melritix.lanet.commons.remote.netflow.dto.inter;

import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NFInterfaceTaskReturn implements Serializable, NodeResult {

    //
    // fields
    // --------------------------------------------------------------------------------------------

    private final long queryTimestamp;

    private final long startTime;
    private final long endTime;
    private final AggregatorBitRateAggregationType aggregationType;
    private final List<InterfaceAggregateData> aggregatedData = new ArrayList<>();
    private final long totalDataAvailable;
    private final InterfaceInfoMap interfaceInfoMap;

    //
    // ctor
    // --------------------------------------------------------------------------------------------

    public NFInterfaceTaskReturn(long queryTimestamp, long startTime, long endTime, AggregatorBitRateAggregationType aggregationType,
                                 List<InterfaceAggregateData> aggregatedData, long totalDataAvailable, InterfaceInfoMap interfaceInfoMap) {
        this.queryTimestamp = queryTimestamp;
        this.startTime = startTime;
        this.endTime = endTime;
        this.aggregationType = aggregationType;
        // addAll copies the caller's elements, so later changes to the passed list do not reach
        // this object; a null list throws NullPointerException.
        this.aggregatedData.addAll(aggregatedData);
        this.totalDataAvailable = totalDataAvailable;

        if (interfaceInfoMap == null) {
            this.interfaceInfoMap = InterfaceInfoMap.getEmptyInstance();
        } else {
            this.interfaceInfoMap = interfaceInfoMap;
        }
    }

    //
    // getters
    // --------------------------------------------------------------------------------------------

    public long getQueryTimestamp() {
        return queryTimestamp;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public AggregatorBitRateAggregationType getAggregationType() {
        return aggregationType;
    }

    /**
     * Returns the internal ArrayList itself, so changes made through it alter this result.
     */
    public List<InterfaceAggregateData> getAggregatedData() {
        return aggregatedData;
    }

    public long getTotalDataAvailable() {
        return totalDataAvailable;
    }

    /**
     * Constant, independent of every constructor argument.
     */
    public NetFlowSource getNetFlowSource() {
        return NetFlowSource.COLLECTOR;
    }

    public InterfaceInfoMap getInterfaceInfoMap() {
        return interfaceInfoMap;
    }

}
