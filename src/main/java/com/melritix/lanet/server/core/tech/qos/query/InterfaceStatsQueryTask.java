/*
 * Runs one interface-statistics query on a QoS query engine and re-keys each result from device,
 * ifIndex and direction to device, interface name and direction. The constructor validates the
 * inputs and stores immutable copies of the sets and maps. call() registers a new execution id,
 * passes every stored parameter to the engine and then converts the returned entries using the
 * per-device ifIndex-to-name maps. The execution id sits in an atomic reference shared by call()
 * and cancel(), so cancel() can stop the engine request that is running, and a repeated call()
 * cancels the request left over from the previous one.
 */
package com.melritix.lanet.server.core.tech.qos.query;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetsStatisticsDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceStatSortBy;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.domain.device.IfIndexDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceDirectionId;
import com.melritix.lanet.commons.remote.dto.qos.KeyedInterfaceDatasetsDto;
import com.melritix.lanet.commons.remote.dto.qos.UtilizationThresholdSettings;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All fields except executionId are final and set once in the constructor; executionId is the only
 * state that changes after construction.
 */
@ThreadSafe
public class InterfaceStatsQueryTask implements Cancellable<InterfaceDatasetsStatisticsDto<InterfaceDirectionId>> {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    private final Set<InterfaceStatDatasetType> interfaceDatasetTypes;
    private final Set<AggregatedStatType> aggregatedStatisticTypes;
    private final InterfaceStatSortBy sortBy;
    private final int maxResults;
    /**
     * Per-device map from ifIndex to interface name; it is sent to the engine as the query scope
     * and reused in call() to turn returned ifIndexes back into names.
     */
    private final ImmutableMap<DeviceSerial, Map<Integer, String>> deviceInterfacesMap;
    private final long startMillis;
    private final long endMillis;
    private final boolean handleStartStopRecords;
    private final ManualBinDuration binDuration;
    private final Integer truncateField;
    /**
     * Null when the caller passed null; otherwise an immutable copy. It is handed to the engine as
     * it stands.
     */
    private final ImmutableMap<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap;
    private final UtilizationThresholdSettings utilizationThresholdSettings;
    private final QosQueryEngine qosQueryEngine;

    /**
     * Id of the engine request in flight; null before the first call() and again after cancel()
     * has taken it.
     */
    private final AtomicReference<String> executionId = new AtomicReference<>();

    public InterfaceStatsQueryTask(Set<InterfaceStatDatasetType> interfaceDatasetTypes, Set<AggregatedStatType> aggregatedStatisticTypes, InterfaceStatSortBy sortBy, int maxResults, Map<DeviceSerial, Map<Integer, String>> deviceToIfIndexIfNameMap, long startMillis, long endMillis, boolean handleStartStopRecords, ManualBinDuration binDuration, Integer truncateField, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap, UtilizationThresholdSettings utilizationThresholdSettings, QosQueryEngine qosQueryEngine) {
        // Check params
        ValidationUtils.checkEmptyCollection(interfaceDatasetTypes);
        ValidationUtils.checkNull(aggregatedStatisticTypes);
        ValidationUtils.checkNull(sortBy);
        ValidationUtils.checkNull(deviceToIfIndexIfNameMap);
        ValidationUtils.checkNull(qosQueryEngine);

        this.interfaceDatasetTypes = CollectionUtils.toImmutableSet(interfaceDatasetTypes);
        this.aggregatedStatisticTypes = CollectionUtils.toImmutableSet(aggregatedStatisticTypes);
        this.sortBy = sortBy;
        this.maxResults = maxResults;
        // Inner maps are converted one by one, since converting only the outer map would keep the
        // caller's own inner map objects.
        ImmutableMapBuilder<DeviceSerial, Map<Integer, String>> deviceInterfacesMapBuilder = new ImmutableMapBuilder<DeviceSerial, Map<Integer, String>>();
        for (Map.Entry<DeviceSerial, Map<Integer, String>> deviceEntry : deviceToIfIndexIfNameMap.entrySet()) {
            DeviceSerial deviceSerial = deviceEntry.getKey();
            Map<Integer, String> ifIndexToNameMap = deviceEntry.getValue();
            deviceInterfacesMapBuilder.put(deviceSerial, CollectionUtils.toImmutableMap(ifIndexToNameMap));
        }
        this.deviceInterfacesMap = deviceInterfacesMapBuilder.freeze();
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.handleStartStopRecords = handleStartStopRecords;
        this.binDuration = binDuration;
        this.truncateField = truncateField;
        this.deviceSerialTimeFilterMap = deviceSerialTimeFilterMap != null ? CollectionUtils.toImmutableMap(deviceSerialTimeFilterMap) : null;
        this.utilizationThresholdSettings = utilizationThresholdSettings;
        this.qosQueryEngine = qosQueryEngine;
    }

    @Override
    public void cancel() {
        // getAndSet(null) takes the id and clears it in one atomic step, so two concurrent or
        // repeated cancel() calls reach the engine at most once per id, and a cancel() before any
        // call() does nothing.
        String executionId = this.executionId.getAndSet(null);
        if (executionId != null) {
            qosQueryEngine.cancelRequest(executionId);
        }
    }

    @Override
    public InterfaceDatasetsStatisticsDto<InterfaceDirectionId> call() throws Exception {
        // The new id is stored before the blocking engine query starts, so a cancel() from another
        // thread during the query can reach it.
        String executionId = qosQueryEngine.generateId();
        String existingExecutionId = this.executionId.getAndSet(executionId);
        // A non-null previous id belongs to an earlier call() that was not cancelled, and that
        // request is cancelled here.
        if (existingExecutionId != null) {
            qosQueryEngine.cancelRequest(existingExecutionId);
        }
        InterfaceDatasetsStatisticsDto<IfIndexDirectionId> results = qosQueryEngine.getInterfaceDatasetStatistics(executionId, interfaceDatasetTypes, aggregatedStatisticTypes, sortBy, maxResults, deviceInterfacesMap, startMillis, endMillis, handleStartStopRecords, binDuration, truncateField, deviceSerialTimeFilterMap, utilizationThresholdSettings);
        ImmutableListBuilder<KeyedInterfaceDatasetsDto<InterfaceDirectionId>> convertedResults = new ImmutableListBuilder<KeyedInterfaceDatasetsDto<InterfaceDirectionId>>();
        for (KeyedInterfaceDatasetsDto<IfIndexDirectionId> keyedInterfaceDatasetsDto : results.getInterfaceDatasets()) {
            IfIndexDirectionId ifIndexDirectionId = keyedInterfaceDatasetsDto.getKey();
            DeviceSerial deviceSerial = ifIndexDirectionId.getDeviceSerial();
            // For example, an entry for device D, ifIndex 3 and direction IN becomes the key (D,
            // name stored under 3 in D's map, IN).
            Map<Integer, String> ifIndexToNameMap = deviceInterfacesMap.get(deviceSerial);
            if (ifIndexToNameMap != null) {
                int ifIndex = ifIndexDirectionId.getIfIndex();
                String interfaceName = ifIndexToNameMap.get(ifIndex);
                InterfaceDirection interfaceDirection = ifIndexDirectionId.getIfDirection();
                InterfaceDirectionId interfaceDirectionId = new InterfaceDirectionId(deviceSerial, interfaceName, interfaceDirection);
                ImmutableMap<InterfaceStatDatasetType, InterfaceDatasetDto<Float>> datasetTypeMap = keyedInterfaceDatasetsDto.getDatasetTypeMap();
                // The dataset map is carried over unchanged; only the key type changes, and
                // entries keep the order in which the engine returned them.
                convertedResults.add(new KeyedInterfaceDatasetsDto<InterfaceDirectionId>(interfaceDirectionId, datasetTypeMap));
            } else {
                // Entries for devices missing from the map are logged and dropped, so the result
                // can hold fewer entries than the engine returned.
                LOGGER.warn("Interface index to name map not found for " + deviceSerial.getSerialString() + ". This should not happen.");
            }
        }
        return new InterfaceDatasetsStatisticsDto<InterfaceDirectionId>(convertedResults.freeze());
    }

}
