/*
 * Accumulates per-address traffic data for flow reports, grouped by attribute id, address and
 * whether the address was the source or destination side of a flow. addLocation creates or updates
 * an IpEndpointLocationData whose AggregatedSegmentData collects each added FlexDataEntry, while
 * the get methods read the same nested maps. A read-write lock lets lookups run together while
 * additions are exclusive. The options manager must be set through setFlowFlowOptionsManager
 * before any addition, since it is passed into every new aggregation.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class FlowIpAddressLocationResolverImpl implements FlowIpAddressLocationResolver {

    /**
     * Passed as the second argument to every makeNew call here, so all interval data is created
     * with that flag off; access to it goes through the lock below instead.
     */
    private final static boolean USE_CONCURRENT_FLEX_INTERVAL_DATA = false;

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    @GuardedBy("lock")
    private final Map<String, Map<String, Map<Boolean, IpEndpointLocationData>>> attributeIdToAddressLocationMap = new HashMap<String, Map<String, Map<Boolean, IpEndpointLocationData>>>();

    private final ReportDefinition reportDefinition;

    private final FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory;

    private final FlexFlowTemplateConfiguration flexFlowTemplateConfiguration;

    /**
     * Volatile because it is set after construction and read by addLocation, possibly on another
     * thread.
     */
    private volatile FlexFlowOptionsManager flexFlowOptionsManager;

    private final PortAssignmentsManager portAssignmentsManager;

    public FlowIpAddressLocationResolverImpl(
            final ReportDefinition reportDefinition,
            final FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory,
            final FlexFlowTemplateConfiguration flexFlowTemplateConfiguration,
            final PortAssignmentsManager portAssignmentsManager) {
        super();
        // Every collaborator is required; a null argument fails here rather than at first use.
        ValidationUtils.checkNull(reportDefinition);
        ValidationUtils.checkNull(flexIntervalDataInstanceFactory);
        ValidationUtils.checkNull(flexFlowTemplateConfiguration);
        ValidationUtils.checkNull(portAssignmentsManager);
        this.reportDefinition = reportDefinition;
        this.flexIntervalDataInstanceFactory = flexIntervalDataInstanceFactory;
        this.flexFlowTemplateConfiguration = flexFlowTemplateConfiguration;
        this.portAssignmentsManager = portAssignmentsManager;
    }

    @Override
    public void setFlowFlowOptionsManager(final FlexFlowOptionsManager flexFlowOptionsManager) {
        ValidationUtils.checkNull(flexFlowOptionsManager);
        this.flexFlowOptionsManager = flexFlowOptionsManager;
    }

    @Override
    public void addLocation(
            final String address,
            final boolean isSource,
            final LocationType type,
            final DirectionalSegmentEndpoints segmentEndpoints,
            final Long capacity,
            final String attributeId,
            final FlexDataEntry flexDataEntry) {

        ValidationUtils.checkNull(address);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(segmentEndpoints);
        ValidationUtils.checkNull(attributeId);
        ValidationUtils.checkNull(flexDataEntry);

        // Guards the precondition stated on the interface: additions fail until the options
        // manager has been set.
        if (flexFlowOptionsManager == null) {
            throw new IllegalStateException("flexFlowOptionsManager is null");
        }

        // The "Other" address is not tracked
        if ("Other".equals(address)) {
            return;
        }

        // "Other" returns before the lock is taken, so no maps are ever created for it.
        lock.writeLock().lock();
        // The capacity fills one slot by direction: for a source address capacity 100 gives
        // in=100, out=null; for a destination it gives in=null, out=100.
        Long inCapacity = isSource ? capacity : null;
        Long outgoingCapacity = isSource == false ? capacity : null;
        try {
            // Missing levels are created on demand, so the first entry for a new attribute id and
            // address builds both inner maps.
            Map<String, Map<Boolean, IpEndpointLocationData>> addressLocationMap = attributeIdToAddressLocationMap.get(attributeId);
            if (addressLocationMap == null) {
                addressLocationMap = new LinkedHashMap<String, Map<Boolean, IpEndpointLocationData>>();
                attributeIdToAddressLocationMap.put(attributeId, addressLocationMap);
            }
            Map<Boolean, IpEndpointLocationData> sourceDestinationLocationMap = addressLocationMap.get(address);
            if (sourceDestinationLocationMap == null) {
                sourceDestinationLocationMap = new LinkedHashMap<Boolean, IpEndpointLocationData>();
                addressLocationMap.put(address, sourceDestinationLocationMap);
            }

            IpEndpointLocationData locationData = sourceDestinationLocationMap.get(isSource);
            // First entry for this key: a fresh aggregation is built, seeded with this data entry
            // and stored.
            if (locationData == null) {
                FlexIntervalData flexIntervalData = flexIntervalDataInstanceFactory.makeNew(
                        reportDefinition.getFlexIntervalDataType(),
                        USE_CONCURRENT_FLEX_INTERVAL_DATA);
                AggregatedSegmentData aggregatedSegmentData = new AggregatedSegmentData(
                        segmentEndpoints.getDirection(),
                        flexIntervalData,
                        flexFlowTemplateConfiguration,
                        flexFlowOptionsManager,
                        portAssignmentsManager,
                        null);

                aggregatedSegmentData.add(inCapacity, outgoingCapacity, flexDataEntry);
                locationData = new IpEndpointLocationData(address, isSource, type, segmentEndpoints, aggregatedSegmentData);
                sourceDestinationLocationMap.put(isSource, locationData);
            } else {
                LocationType existingLocationType = locationData.getType();
                // When the incoming type compares higher than the stored one, the stored entry and
                // everything aggregated so far are discarded and a new entry starts from this data
                // entry alone, with the new type and segment endpoints.
                if (existingLocationType.compareTo(type) < 0) {
                    FlexIntervalData flexIntervalData = flexIntervalDataInstanceFactory.makeNew(
                            reportDefinition.getFlexIntervalDataType(),
                            USE_CONCURRENT_FLEX_INTERVAL_DATA);
                    AggregatedSegmentData aggregatedSegmentData = new AggregatedSegmentData(
                            segmentEndpoints.getDirection(),
                            flexIntervalData,
                            flexFlowTemplateConfiguration,
                            flexFlowOptionsManager,
                            portAssignmentsManager,
                            null);

                    aggregatedSegmentData.add(inCapacity, outgoingCapacity, flexDataEntry);
                    locationData = new IpEndpointLocationData(address, isSource, type, segmentEndpoints, aggregatedSegmentData);
                    sourceDestinationLocationMap.put(isSource, locationData);
                } else {
                    // Equal or lower-ranked type: the entry is added to the existing aggregation
                    // and the stored type and segment endpoints are kept.
                    locationData.getAggregatedSegmentData().add(inCapacity, outgoingCapacity, flexDataEntry);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean hasLocation(final String address, final boolean isSource, final String attributeId) {
        // Goes through getLocation, so it takes the read lock and treats every missing level the
        // same way.
        return getLocation(address, isSource, attributeId) != null;
    }

    @Override
    public IpEndpointLocationData getLocation(final String address, final boolean isSource, final String attributeId) {
        lock.readLock().lock();
        try {
            Map<String, Map<Boolean, IpEndpointLocationData>> addressLocationMap = attributeIdToAddressLocationMap.get(attributeId);
            if (addressLocationMap == null) {
                return null;
            }
            Map<Boolean, IpEndpointLocationData> sourceDestinationLocationMap = addressLocationMap.get(address);
            // Returns null when the attribute id, the address or the requested side has no entry.
            if (sourceDestinationLocationMap == null || sourceDestinationLocationMap.containsKey(isSource) == false) {
                return null;
            }
            return sourceDestinationLocationMap.get(isSource);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<IpEndpointLocationData> getLocations(final String attributeId) {
        lock.readLock().lock();
        try {
            Map<String, Map<Boolean, IpEndpointLocationData>> addressLocationMap = attributeIdToAddressLocationMap.get(attributeId);
            if (addressLocationMap != null) {
                // A new list is built under the read lock, so later additions do not change it,
                // though the contained objects are the live stored ones.
                List<IpEndpointLocationData> locations = new ArrayList<IpEndpointLocationData>();
                for (Map<Boolean, IpEndpointLocationData> flowDirectionDataMap : addressLocationMap.values()) {
                    // Each address contributes up to two entries, its source-side and
                    // destination-side data, in the order they were first added.
                    locations.addAll(flowDirectionDataMap.values());
                }
                return locations;
            }
        } finally {
            lock.readLock().unlock();
        }
        // Reached only for an unknown attribute id; the empty list returned is immutable.
        return Collections.emptyList();
    }
}
