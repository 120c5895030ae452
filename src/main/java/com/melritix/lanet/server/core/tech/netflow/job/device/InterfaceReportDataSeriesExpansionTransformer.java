/*
 * Regroups report flow entries, which arrive keyed by integer indices, so that each distinct
 * (exporter, interface) pair gets its own new index, numbered from 0 in order of first appearance.
 * Each new index also gets a display name built from the device system name and the interface name
 * looked up in the historical device service. The results build up in the instance maps, and
 * callers read them through the getters after calling one of the two transform methods. Only the
 * overload that takes a report definition also regroups aggregator datasets, creates per-index
 * totals maps and can cap the number of interfaces. Nothing is cleared between calls, so a second
 * call writes into the same maps from index 0 again.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDataset;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceReportDataSeriesExpansionTransformer {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Applied only by the report-definition overload and only for the in/out bandwidth summary
     * type. With 30 interfaces, indices 0 to 24 are kept and the other 5 are dropped.
     */
    private static final int MAX_TOP_N_INDEX_LIMIT = 25;

    /**
     * New index to all entries of one interface, in input order and gathered across every input
     * index.
     */
    private final Map<Integer, List<FlexDataEntry>> flexTopNTotalData = new HashMap<>();
    private final Map<Integer, FlexAggregatorDatasets> flexDatasets = new HashMap<>();
    /**
     * Filled only by the report-definition overload, with an empty map for each new index.
     */
    private final Map<Integer, Map<Long, FlexDataEntry>> flexTotalsDatasets = new HashMap<>();
    private final Map<Integer, String> datasetNameMap = new HashMap<>();
    /**
     * Set only when the interface cap cuts the output short, and never reset afterwards.
     */
    private boolean exceedsLimitDataSkipped;

    public void performExpansionTransformation(Map<Integer, List<FlexDataEntry>> singleflexTopNTotalData, HistoricalDeviceInfoService historicalDeviceInfoService) {
        // group the entries by (exporter, interface), keeping their order
        final Map<Pair<ExporterId, Long>, List<FlexDataEntry>> perInterfaceMap = new LinkedHashMap<>();

        for (Map.Entry<Integer, List<FlexDataEntry>> entry : singleflexTopNTotalData.entrySet()) {
            // The try covers the whole inner loop. A failing entry, such as one whose interface
            // field reads as null so that longValue throws, abandons the rest of that input index.
            // Entries already grouped stay grouped.
            try {
                for (FlexDataEntry flexDataEntry : entry.getValue()) {
                    final ExporterId exporterId = new ExporterId(flexDataEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID));
                    final Long interfaceIndex = flexDataEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED).longValue();
                    // The key holds both the exporter and the interface, so the same interface
                    // index on two exporters stays in two separate groups.
                    final ImmutablePair<ExporterId, Long> interfaceKey = new ImmutablePair<>(exporterId, interfaceIndex);

                    List<FlexDataEntry> flexDataEntries = perInterfaceMap.get(interfaceKey);
                    if (flexDataEntries == null) {
                        flexDataEntries = new ArrayList<>();
                        perInterfaceMap.put(interfaceKey, flexDataEntries);
                    }

                    flexDataEntries.add(flexDataEntry);
                }
            } catch (Exception e) {
                LOGGER.error("unable to read interface data", e);
            }

        }

        // New indices are dense and follow first-occurrence order in the LinkedHashMap. For
        // example, input {0:[A(e1,3), B(e1,5)], 1:[C(e1,3)]} becomes 0:[A, C] and 1:[B].
        int topNIndex = 0;
        for (Map.Entry<Pair<ExporterId, Long>, List<FlexDataEntry>> perInterfaceMapEntry : perInterfaceMap.entrySet()) {
            final List<FlexDataEntry> flexDataEntries = perInterfaceMapEntry.getValue();
            final Pair<ExporterId, Long> key = perInterfaceMapEntry.getKey();

            // The name starts empty. With no device record but a known interface "X", it becomes "
            // - X". With neither, it stays empty.
            String datasetName = "";
            try {
                DeviceSerial deviceSerial = key.getFirst().toDeviceSerial();
                HistoricalDeviceInfo2 historicalDeviceInfo2 = historicalDeviceInfoService.getAllHistoricalDevicesInfoMap().get(deviceSerial);
                if (historicalDeviceInfo2 != null) {
                    datasetName = historicalDeviceInfo2.getDeviceSystemName();
                }

                String interfaceName = historicalDeviceInfoService.getInterfaceName(key.getFirst().toDeviceSerial(), key.getSecond());

                if (interfaceName != null) {
                    datasetName += " - " + interfaceName;
                }
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
            }
            datasetNameMap.put(topNIndex, datasetName);
            flexTopNTotalData.put(topNIndex, flexDataEntries);
            topNIndex++;
        }
    }


    /**
     * Same grouping as the other overload, plus dataset regrouping, per-index totals maps and the
     * interface cap.
     */
    public void performExpansionTransformation(ReportDefinition reportDefinition, Map<Integer, FlexAggregatorDatasets> singleFlexDatasets, Map<Integer, List<FlexDataEntry>> singleflexTopNTotalData,
                                               HistoricalDeviceInfoService historicalDeviceInfoService) {
        final Map<Pair<ExporterId, Long>, List<FlexDataEntry>> perInterfaceMap = new LinkedHashMap<>();
        final Map<Pair<ExporterId, Long>, FlexAggregatorDatasets> perInterfaceDatasetsMap = new LinkedHashMap<>();

        for (Map.Entry<Integer, List<FlexDataEntry>> entry : singleflexTopNTotalData.entrySet()) {
            try {
                for (FlexDataEntry flexDataEntry : entry.getValue()) {
                    final ExporterId exporterId = new ExporterId(flexDataEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID));
                    final Long interfaceIndex = flexDataEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED).longValue();
                    final ImmutablePair<ExporterId, Long> interfaceKey = new ImmutablePair<>(exporterId, interfaceIndex);

                    List<FlexDataEntry> flexDataEntries = perInterfaceMap.get(interfaceKey);
                    if (flexDataEntries == null) {
                        flexDataEntries = new ArrayList<>();
                        perInterfaceMap.put(interfaceKey, flexDataEntries);
                    }

                    flexDataEntries.add(flexDataEntry);
                }
            } catch (Exception e) {
                LOGGER.error("unable to read interface data", e);
            }

        }

        // Datasets are grouped by the same (exporter, interface) key, read from each dataset's key
        // entry. As in the entry loop, one failure abandons the rest of that input index.
        for (Map.Entry<Integer, FlexAggregatorDatasets> entry : singleFlexDatasets.entrySet()) {
            Collection<FlexAggregatorDataset> datasets = entry.getValue().getDatasets();

            try {
                for (FlexAggregatorDataset flexAggregatorDataset : datasets) {
                    FlexDataEntry flexDataEntry = flexAggregatorDataset.getKey();

                    final ExporterId exporterId = new ExporterId(flexDataEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID));
                    final Long interfaceIndex = flexDataEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED).longValue();
                    final ImmutablePair<ExporterId, Long> interfaceKey = new ImmutablePair<>(exporterId, interfaceIndex);

                    FlexAggregatorDatasets flexAggregatorDatasets = perInterfaceDatasetsMap.get(interfaceKey);
                    if (flexAggregatorDatasets == null) {
                        flexAggregatorDatasets = new FlexAggregatorDatasets();
                        perInterfaceDatasetsMap.put(interfaceKey, flexAggregatorDatasets);
                    }
                    flexAggregatorDatasets.addDataset(flexAggregatorDataset);
                }

            } catch (Exception e) {
                LOGGER.error("unable to read interface data", e);
            }
        }


        int topNIndex = 0;
        // Only interfaces found in the totals data get an index. Datasets whose interface has no
        // totals entries are dropped.
        for (Map.Entry<Pair<ExporterId, Long>, List<FlexDataEntry>> perInterfaceMapEntry : perInterfaceMap.entrySet()) {
            // the in/out bandwidth summary only keeps a limited number of interfaces
            if (reportDefinition.getReportType() == ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY) {
                // The check runs before anything is stored for the current interface, so exactly
                // 25 indices (0 to 24) survive and the flag is set only when a 26th interface
                // exists.
                if (topNIndex >= MAX_TOP_N_INDEX_LIMIT) {
                    exceedsLimitDataSkipped = true;
                    break;
                }
            }
            final List<FlexDataEntry> flexDataEntries = perInterfaceMapEntry.getValue();
            final Pair<ExporterId, Long> key = perInterfaceMapEntry.getKey();

            String datasetName = "";
            try {
                DeviceSerial deviceSerial = key.getFirst().toDeviceSerial();
                HistoricalDeviceInfo2 historicalDeviceInfo2 = historicalDeviceInfoService.getAllHistoricalDevicesInfoMap().get(deviceSerial);
                if (historicalDeviceInfo2 != null) {
                    datasetName = historicalDeviceInfo2.getDeviceSystemName();
                }

                String interfaceName = historicalDeviceInfoService.getInterfaceName(key.getFirst().toDeviceSerial(), key.getSecond());

                if (interfaceName != null) {
                    datasetName += " - " + interfaceName;
                }
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
            }
            datasetNameMap.put(topNIndex, datasetName);

            flexTopNTotalData.put(topNIndex, flexDataEntries);

            // An interface that has totals but no datasets gets an empty datasets object, so every
            // new index has a value in flexDatasets.
            FlexAggregatorDatasets flexAggregatorDatasets = perInterfaceDatasetsMap.get(key);
            if (flexAggregatorDatasets == null) {
                flexAggregatorDatasets = new FlexAggregatorDatasets();
                perInterfaceDatasetsMap.put(key, flexAggregatorDatasets);
            }
            flexDatasets.put(topNIndex, flexAggregatorDatasets);

            flexTotalsDatasets.put(topNIndex, new HashMap<>());

            topNIndex++;
        }
    }

    /**
     * Each getter returns the live internal map, and later transform calls keep changing it.
     */
    public Map<Integer, List<FlexDataEntry>> getNewFlexTopNTotalData() {
        return flexTopNTotalData;
    }

    public Map<Integer, String> getDatasetNameMap() {
        return datasetNameMap;
    }

    public Map<Integer, FlexAggregatorDatasets> getNewFlexDatasets() {
        return flexDatasets;
    }

    public Map<Integer, Map<Long, FlexDataEntry>> getNewFlexTotalsDatasets() {
        return flexTotalsDatasets;
    }

    public boolean isExceedsLimitDataSkipped() {
        return exceedsLimitDataSkipped;
    }
}
