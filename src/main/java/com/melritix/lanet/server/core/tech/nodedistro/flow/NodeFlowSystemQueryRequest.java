/*
 * Bundles what a node needs to run a system flow query over several devices. That covers the
 * device list, a time window, maxValues with a ByteCountComparator, polling periods keyed by
 * exporter, a filter, two interface info maps, flow technology type definitions and a
 * RequiredFieldSetsFilter. The constructor only assigns fields: it converts the device list to an
 * ImmutableList, keeps every other argument by reference and validates none of them.
 * getDeviceSerials serves node dispatch, and the remaining getters return the stored objects for
 * the query side.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.nfstore.query.comparator.ByteCountComparator;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.SystemPollingPeriod;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredFieldSetsFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeFlowSystemQueryRequest implements NodeFlowRequest {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * This is the only field converted during construction, and getDeviceSerials returns this
     * ImmutableList.
     */
    private final ImmutableList<DeviceSerial> deviceSerials;

    /**
     * Stored without a range check, so zero or negative values pass through unchanged to whoever
     * reads them.
     */
    private final int maxValues;

    private final ByteCountComparator comparator;

    /**
     * Keyed by ExporterId and kept by reference, so a caller that changes the map after
     * construction changes what getPollingPeriods returns.
     */
    private final Map<ExporterId, SystemPollingPeriod> pollingPeriods;

    private final long startTime;

    private final long endTime;

    private final Filter filter;

    /**
     * allInterfaceInfoMap and deviceToInterfaceInfoMap are both held, but this class does not
     * check them against each other or against deviceSerials.
     */
    private final InterfaceInfoMap allInterfaceInfoMap;

    /**
     * This set is held by reference, exactly as passed.
     */
    private final Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions;

    private final RequiredFieldSetsFilter requiredFieldSetsFilter;

    private final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap;

    public NodeFlowSystemQueryRequest(List<DeviceSerial> deviceSerials, int maxValues, ByteCountComparator comparator, Map<ExporterId, SystemPollingPeriod> pollingPeriods,
                                               long startTime, long endTime, Filter filter, InterfaceInfoMap allInterfaceInfoMap, Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
                                               RequiredFieldSetsFilter requiredFieldSetsFilter, DeviceToInterfaceInfoMap deviceToInterfaceInfoMap) {
        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
        this.maxValues = maxValues;
        this.comparator = comparator;
        this.pollingPeriods = pollingPeriods;
        // There is no check that startTime comes before endTime.
        this.startTime = startTime;
        this.endTime = endTime;
        this.filter = filter;
        this.allInterfaceInfoMap = allInterfaceInfoMap;
        this.flowTechnologyTypeDefinitions = flowTechnologyTypeDefinitions;
        this.requiredFieldSetsFilter = requiredFieldSetsFilter;
        this.deviceToInterfaceInfoMap = deviceToInterfaceInfoMap;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

    public int getMaxValues() {
        return maxValues;
    }

    public ByteCountComparator getComparator() {
        return comparator;
    }

    public Map<ExporterId, SystemPollingPeriod> getPollingPeriods() {
        return pollingPeriods;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Filter getFilter() {
        return filter;
    }

    public InterfaceInfoMap getAllInterfaceInfoMap() {
        return allInterfaceInfoMap;
    }

    public Set<FlowTechnologyTypeDefinition> getFlowTechnologyTypeDefinitions() {
        return flowTechnologyTypeDefinitions;
    }

    public RequiredFieldSetsFilter getRequiredFieldSetsFilter() {
        return requiredFieldSetsFilter;
    }

    public DeviceToInterfaceInfoMap getDeviceToInterfaceInfoMap() {
        return deviceToInterfaceInfoMap;
    }
}
