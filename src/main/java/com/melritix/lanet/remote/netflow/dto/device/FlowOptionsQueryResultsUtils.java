/*
 * Merges flow-options query results returned by several nodes into one result. condense is the
 * core step: it unions entries per FlowOptionsType, and later results overwrite earlier ones for
 * the same key. condenseNodeResults and condenseNodeResultsForSystem first pick out node results
 * of the matching type and ignore the rest. condenseNodeResultsForSystem also groups them by
 * ExporterId and condenses each group on its own. condenseNodeDevicesResults merges per device,
 * per options type and per key, and on a clash it keeps the entry with the newer time.
 */
package com.melritix.lanet.remote.netflow.dto.device;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsDevicesQueryResult;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FlowOptionsQueryResultsUtils {

    public static FlowOptionsQueryResults condenseNodeResults(List<NodeResult> nodeResults) {
        List<FlowOptionsQueryResults> results = new ArrayList<>();
        for (NodeResult nodeResult : nodeResults) {
            if (nodeResult instanceof FlowOptionsQueryResults) {
                results.add((FlowOptionsQueryResults) nodeResult);
            }
        }
        return condense(results);
    }

    /**
     * Each exporter's results from every node are gathered into one list, so a group holds one
     * element per node that reported that exporter. Exporters are never mixed in one condense
     * call.
     */
    public static SystemFlowOptionsQueryResults condenseNodeResultsForSystem(List<NodeResult> nodeResults) {

        Map<ExporterId, List<FlowOptionsQueryResults>> resultsMap = new HashMap<>();

        for (NodeResult nodeResult : nodeResults) {
            if (nodeResult instanceof SystemFlowOptionsQueryResults) {
                Map<ExporterId, FlowOptionsQueryResults> flowOptionsResultsPerExporterId = ((SystemFlowOptionsQueryResults) nodeResult).getFlowOptionsResultsPerExporterId();

                for (Map.Entry<ExporterId, FlowOptionsQueryResults> flowOptionsResultsPerExporterIdEntry : flowOptionsResultsPerExporterId.entrySet()) {
                    List<FlowOptionsQueryResults> results = resultsMap.get(flowOptionsResultsPerExporterIdEntry.getKey());
                    if (results == null) {
                        results = new ArrayList<>();
                        resultsMap.put(flowOptionsResultsPerExporterIdEntry.getKey(), results);
                    }
                    results.add(flowOptionsResultsPerExporterIdEntry.getValue());
                }
            }
        }

        // An empty input, or one with no matching results, gives a SystemFlowOptionsQueryResults
        // with an empty map.
        Map<ExporterId, FlowOptionsQueryResults> flowOptionsQueryResultsPerExporterId = new HashMap<>();

        for (Map.Entry<ExporterId, List<FlowOptionsQueryResults>> resultsMapEntry : resultsMap.entrySet()) {
            FlowOptionsQueryResults flowOptionsQueryResults = condense(resultsMapEntry.getValue());
            flowOptionsQueryResultsPerExporterId.put(resultsMapEntry.getKey(), flowOptionsQueryResults);
        }

        return new SystemFlowOptionsQueryResults(flowOptionsQueryResultsPerExporterId);
    }

    /**
     * The order of results in the returned list follows HashMap iteration over the types, so it is
     * not defined. An empty input list gives an empty result list.
     */
    public static FlowOptionsQueryResults condense(List<FlowOptionsQueryResults> resultsList) {
        Map<FlowOptionsType, Map<Object, NetFlowEntry>> rawResults = new HashMap<>();

        for (FlowOptionsQueryResults results : resultsList) {
            for (FlowOptionsResult result : results.getFlowOptionsResults()) {

                Map<Object, NetFlowEntry> entries = rawResults.get(result.getFlowOptionsType());
                if (entries == null) {
                    // The first map for a type is copied so that later putAll calls write into
                    // this local map and not into the map held by that FlowOptionsResult.
                    rawResults.put(result.getFlowOptionsType(), new HashMap<>(result.getEntries()));
                } else {
                    // On a key clash the later element of resultsList wins, whatever the times.
                    // For example, if the first and second results both hold key k, the second
                    // one's entry stays.
                    entries.putAll(result.getEntries());
                }
            }
        }

        List<FlowOptionsResult> results = new ArrayList<>();
        for (Map.Entry<FlowOptionsType, Map<Object, NetFlowEntry>> entry : rawResults.entrySet()) {
            results.add(new FlowOptionsResult(entry.getKey(), entry.getValue()));
        }

        return new FlowOptionsQueryResults(results);
    }

    public static FlowOptionsDevicesQueryResult condenseNodeDevicesResults(final List<NodeResult> nodeResults) {
        ValidationUtils.checkNull(nodeResults);

        final Map<DeviceSerial, Map<FlowOptionsType, Map<Object, NetFlowEntry>>> consolidatedDevicesOptionsTypesMap = new HashMap<>();

        // Only FlowOptionsDevicesQueryResult instances take part; other node results are dropped.
        final List<FlowOptionsDevicesQueryResult> flowOptionsDevicesQueryResultList = nodeResults.stream()
                .filter(FlowOptionsDevicesQueryResult.class::isInstance)
                .map(FlowOptionsDevicesQueryResult.class::cast)
                .collect(Collectors.toList());

        for (final FlowOptionsDevicesQueryResult nodeOptionsResult : flowOptionsDevicesQueryResultList) {
            final ImmutableMap<DeviceSerial, ImmutableMap<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>>> devicesOptionsTypesMap =
                    nodeOptionsResult.getDevicesOptionsTypesMap();

            for (final Map.Entry<DeviceSerial, ImmutableMap<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>>> deviceEntry :
                    devicesOptionsTypesMap.entrySet()) {
                final DeviceSerial deviceSerial = deviceEntry.getKey();

                // computeIfAbsent gives one shared map per device serial, so the same device
                // reported by two nodes merges into one set of entries.
                final Map<FlowOptionsType, Map<Object, NetFlowEntry>> consolidatedOptionsTypesMap =
                        consolidatedDevicesOptionsTypesMap.computeIfAbsent(deviceSerial, ds -> new HashMap<>());

                for (final Map.Entry<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>> optionsTypeEntry :
                        deviceEntry.getValue().entrySet()) {
                    final FlowOptionsType flowOptionsType = optionsTypeEntry.getKey();

                    final Map<Object, NetFlowEntry> consolidatedOptionsMap =
                            consolidatedOptionsTypesMap.computeIfAbsent(flowOptionsType, fot -> new HashMap<>());

                    final Map<Object, NetFlowEntry> optionsMap = optionsTypeEntry.getValue();
                    for (final Map.Entry<Object, NetFlowEntry> optionsMapEntry : optionsMap.entrySet()) {
                        final Object optionsKey = optionsMapEntry.getKey();
                        final NetFlowEntry optionsEntry = optionsMapEntry.getValue();

                        // put stores the incoming entry first and returns the one it replaced; if
                        // the replaced entry is strictly newer, it is put back. For example,
                        // stored time 100 and incoming 90: put returns the 100 entry, and since
                        // 100 > 90 it is restored. An incoming 120 stays, and on equal times the
                        // incoming entry stays.
                        final NetFlowEntry overlappingEntry = consolidatedOptionsMap.put(optionsKey, optionsEntry);
                        if (overlappingEntry != null && overlappingEntry.getTime() > optionsEntry.getTime()) {
                            consolidatedOptionsMap.put(optionsKey, overlappingEntry);
                        }

                    }
                }
            }
        }

        return FlowOptionsDevicesQueryResult.fromDeviceSerialMap(consolidatedDevicesOptionsTypesMap);
    }
}
