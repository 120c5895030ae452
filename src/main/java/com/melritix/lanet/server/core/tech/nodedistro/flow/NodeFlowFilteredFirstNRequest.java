/*
 * Carries a filtered request across a set of devices: a display type, a limit named max, a start
 * and end time each paired with a NetFlowEntry marker, a filter, one flow technology type
 * definition, an interface info map and a deduplication flag. The constructor stores each argument
 * as given except the device list, which becomes an ImmutableList, and it checks no value. Every
 * getter returns its field directly, so the receiver sees exactly what the caller passed.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeFlowFilteredFirstNRequest implements NodeFlowRequest {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ImmutableList<DeviceSerial> deviceSerials;
    private final NFTopAnalysisDisplayType nfTopAnalysisDisplayType;
    private final int max;
    private final long startTime;
    private final NetFlowEntry startMarker;
    private final long endTime;
    private final NetFlowEntry endMarker;
    private final Filter filter;
    private final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition;
    private final InterfaceInfoMap interfaceInfoMap;
    private final boolean shouldDeduplicate;

    /**
     * The arguments come in a different order from the fields: the display type and max come
     * before the device list, and the time bounds alternate with their markers as startTime,
     * startMarker, endTime, endMarker. Because of this, swapping the two time and marker pairs at
     * a call site still compiles.
     */
    public NodeFlowFilteredFirstNRequest(NFTopAnalysisDisplayType nfTopAnalysisDisplayType,
                                         int max,
                                         List<DeviceSerial> deviceSerials,
                                         long startTime,
                                         NetFlowEntry startMarker,
                                         long endTime,
                                         NetFlowEntry endMarker,
                                         Filter filter,
                                         FlowTechnologyTypeDefinition flowTechnologyTypeDefinition,
                                         InterfaceInfoMap interfaceInfoMap,
                                         boolean shouldDeduplicate) {
        this.nfTopAnalysisDisplayType = nfTopAnalysisDisplayType;
        this.max = max;
        // Only the device list is converted; the filter, the markers and the interface map are
        // kept as the references passed in.
        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
        this.startTime = startTime;
        this.startMarker = startMarker;
        this.endTime = endTime;
        this.endMarker = endMarker;
        this.filter = filter;
        this.flowTechnologyTypeDefinition = flowTechnologyTypeDefinition;
        this.interfaceInfoMap = interfaceInfoMap;
        this.shouldDeduplicate = shouldDeduplicate;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

    public NFTopAnalysisDisplayType getNfTopAnalysisDisplayType() {
        return nfTopAnalysisDisplayType;
    }

    public int getMax() {
        return max;
    }

    public long getStartTime() {
        return startTime;
    }

    public NetFlowEntry getStartMarker() {
        return startMarker;
    }

    public long getEndTime() {
        return endTime;
    }

    public NetFlowEntry getEndMarker() {
        return endMarker;
    }

    public Filter getFilter() {
        return filter;
    }

    public FlowTechnologyTypeDefinition getFlowTechnologyTypeDefinition() {
        return flowTechnologyTypeDefinition;
    }

    public InterfaceInfoMap getInterfaceInfoMap() {
        return interfaceInfoMap;
    }

    /**
     * The getter has no get or is prefix and returns the flag exactly as it was passed to the
     * constructor.
     */
    public boolean shouldDeduplicate() {
        return shouldDeduplicate;
    }
}
