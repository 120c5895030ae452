/*
 * Describes a flow query against one device: a polling interval, a byte-count comparator, a limit
 * on returned values, a filter, interface info, a template filter, the flow technology types, a
 * time window and the device-to-interface map. The single device serial is kept twice, as its own
 * field and as the sole entry of the list that getDeviceSerials returns. The constructor
 * serializes four of the values with Spring's SerializationUtils, so a request holding one that
 * cannot be serialized fails when it is built rather than later. All values are then read back
 * through getters.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.server.core.nfstore.query.comparator.ByteCountComparator;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.util.SerializationUtils;

public class NodeFlowDeviceQueryRequest implements NodeFlowRequest {
    /**
     * The constructor gives this mutable list exactly one entry, the deviceSerial argument. A null
     * serial still yields a list of size one that holds null.
     */
    private final List<DeviceSerial> deviceSerials = new ArrayList<>();

    private final long pollingInterval;
    private final ByteCountComparator comparator;
    private final int maxValues;
    private final Filter filter;
    private final InterfaceInfoMap allInterfaceInfoMap;
    private final TemplateFilter templateFilter;
    private final Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions;
    private final DeviceSerial deviceSerial;
    private final long startTime;
    private final long endTime;
    private final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap;

    public NodeFlowDeviceQueryRequest(long pollingInterval,
                                  ByteCountComparator comparator,
                                  int maxValues,
                                  Filter filter,
                                  InterfaceInfoMap allInterfaceInfoMap,
                                  TemplateFilter templateFilter,
                                  Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
                                  DeviceSerial deviceSerial,
                                  long startTime,
                                  long endTime,
                                  DeviceToInterfaceInfoMap deviceToInterfaceInfoMap) {
        // The fields are assigned before the serialization checks below, which read the fields
        // rather than the arguments. Spring's SerializationUtils.serialize throws
        // IllegalArgumentException when a value cannot be serialized, so a bad filter, interface
        // map, template filter or type set aborts construction. The resulting bytes are discarded,
        // and the comparator, deviceSerial and deviceToInterfaceInfoMap are never put through this
        // check.
        this.pollingInterval = pollingInterval;
        this.deviceSerials.add(deviceSerial);
        this.comparator = comparator;
        this.maxValues = maxValues;
        this.filter = filter;
        this.allInterfaceInfoMap = allInterfaceInfoMap;
        this.templateFilter = templateFilter;
        this.flowTechnologyTypeDefinitions = flowTechnologyTypeDefinitions;
        this.deviceSerial = deviceSerial;
        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceToInterfaceInfoMap = deviceToInterfaceInfoMap;

        // verify that everything serializes
        SerializationUtils.serialize(this.filter);
        SerializationUtils.serialize(this.allInterfaceInfoMap);
        SerializationUtils.serialize(this.templateFilter);
        SerializationUtils.serialize(this.flowTechnologyTypeDefinitions);
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        // Returns the internal list itself, so a caller that modifies it changes what this request
        // reports.
        return deviceSerials;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    public ByteCountComparator getComparator() {
        return comparator;
    }

    public int getMaxValues() {
        return maxValues;
    }

    public Filter getFilter() {
        return filter;
    }

    public InterfaceInfoMap getAllInterfaceInfoMap() {
        return allInterfaceInfoMap;
    }

    public TemplateFilter getTemplateFilter() {
        return templateFilter;
    }

    public Set<FlowTechnologyTypeDefinition> getFlowTechnologyTypeDefinitions() {
        return flowTechnologyTypeDefinitions;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public DeviceToInterfaceInfoMap getDeviceToInterfaceInfoMap() {
        return deviceToInterfaceInfoMap;
    }
}
