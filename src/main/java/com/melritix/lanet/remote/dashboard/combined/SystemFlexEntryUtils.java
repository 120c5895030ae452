/*
 * Builds dashboard rows from per-exporter flex aggregation results and ranks them. A report
 * definition is first turned into one combined template of key fields followed by aggregated
 * fields; for each key and interval data, constructByteBuffer packs bytes in that same order and
 * constructEntry reads them back as a DataRecord wrapped in a flex entry. The grouping method
 * merges equal keys across exporters into a SystemFlexEntry holding a system-wide aggregate plus
 * per-device entries. Sorting and top-N selection go through compareTo, which picks a
 * metric-specific comparison for the chosen info element and ranks larger values first.
 */
package com.melritix.lanet.remote.dashboard.combined;

import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemFlexEntryUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Comparator.nullsFirst(...).reversed() puts larger values first and nulls last: for example
     * [null, 2.0, 5.0] sorts to [5.0, 2.0, null], so entries missing the metric fall to the
     * bottom.
     */
    static final Comparator<Double> NULL_SAFE_DOUBLE_COMPARATOR_REVERSED = Comparator.nullsFirst(Double::compareTo).reversed();

    /**
     * Each of these comparators extracts one Double metric from the entry's data record and orders
     * with the reversed null-safe comparator; compareTo chooses one of them according to the sort
     * info element.
     */
    static final Comparator<FlexDataEntry> FLEX_ENTRY_PKT_LOSS_AVERAGE_DESCENDING = Comparator.comparing(entry -> DataRecordExtractors.PFRV3_PKT_LOSS_AVERAGE.extract(entry.getDataRecord()),
            NULL_SAFE_DOUBLE_COMPARATOR_REVERSED);

    static final Comparator<FlexDataEntry> FLEX_ENTRY_LOSS_AVERAGE_DESCENDING = Comparator.comparing(entry -> DataRecordExtractors.PFRV3_LOSS_AVERAGE.extract(entry.getDataRecord()),
            NULL_SAFE_DOUBLE_COMPARATOR_REVERSED);

    static final Comparator<FlexDataEntry> FLEX_ENTRY_DELAY_AVERAGE_DESCENDING = Comparator.comparing(entry -> DataRecordExtractors.PFRV3_DELAY_AVERAGE.extract(entry.getDataRecord()),
            NULL_SAFE_DOUBLE_COMPARATOR_REVERSED);

    static final Comparator<FlexDataEntry> FLEX_ENTRY_JITTER_AVERAGE_DESCENDING = Comparator.comparing(entry -> DataRecordExtractors.PFRV3_JITTER_AVERAGE.extract(entry.getDataRecord()),
            NULL_SAFE_DOUBLE_COMPARATOR_REVERSED);

    static final Comparator<FlexDataEntry> FLEX_ENTRY_COMBINED_LOSS_AVERAGE_DESCENDING = Comparator.comparing(
            entry -> DataRecordExtractors.PFRV3_COMBINED_LOSS_AVERAGE.extract(entry.getDataRecord()),
            NULL_SAFE_DOUBLE_COMPARATOR_REVERSED);

    /**
     * Wraps each entry one-to-one in the same order with no per-device entries and no sorting; an
     * empty input gives an empty list.
     */
    public static List<SystemFlexEntry> createSystemFlexEntry(List<? extends FlexDataEntry> flexDataEntries) {
        final List<SystemFlexEntry> systemFlexEntries = new ArrayList<>();
        for (FlexDataEntry flexEntry : flexDataEntries) {
            systemFlexEntries.add(new SystemFlexEntry(flexEntry));
        }

        return systemFlexEntries;
    }

    /**
     * Same wrapping as createSystemFlexEntry(List), then orders the copy through compareTo on each
     * aggregate entry, so the result is descending by sortBy.
     */
    public static List<SystemFlexEntry> createSystemFlexEntryAndSort(List<? extends FlexDataEntry> flexDataEntries, InfoElement sortBy) {
        final List<SystemFlexEntry> systemFlexEntries = new ArrayList<>();
        for (FlexDataEntry flexEntry : flexDataEntries) {
            systemFlexEntries.add(new SystemFlexEntry(flexEntry));
        }

        List<SystemFlexEntry> sortedEntries = new ArrayList<>(systemFlexEntries);
        sortedEntries.sort((o1, o2) -> compareTo(o1.getAggregateEntry(), o2.getAggregateEntry(), sortBy));
        return sortedEntries;
    }

    /**
     * Groups results by key across all exporters: every (exporter, key) pair becomes a device
     * entry, and the interval data of pairs with equal keys is merged into one aggregate entry for
     * the whole system.
     */
    public static List<SystemFlexEntry> createSystemFlexEntry(ReportDefinition reportDefinition, Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> deviceMap) {
        ValidationUtils.checkNull(reportDefinition);
        ValidationUtils.checkNull(deviceMap);

        final List<SystemFlexEntry> systemFlexEntries = new ArrayList<>();

        // Built once and shared by every entry, so each byte buffer built below must follow its
        // field order.
        final Template keyAndAggregateTemplate = constructTemplate(reportDefinition);

        // Any exception ends processing and the list is returned as built so far; since entries
        // are only added in the second loop, a failure while grouping returns an empty list, while
        // a failure mid-way through the second loop returns a partial one.
        try {
            // HashMap grouping means entries from different exporters merge only when their key
            // entries are equal under equals and hashCode.
            Map<FlexDataEntry, AggregateDataForKey> keyEntryToDeviceEntriesMap = new HashMap<>();
            for (Map.Entry<ExporterId, Map<FlexDataEntry, FlexIntervalData>> deviceMapEntry : deviceMap.entrySet()) {
                final ExporterId exporterId = deviceMapEntry.getKey();
                for (Map.Entry<FlexDataEntry, FlexIntervalData> keyAggregateMapEntry : deviceMapEntry.getValue().entrySet()) {
                    final FlexDataEntry keyEntry = keyAggregateMapEntry.getKey();
                    // A null key is logged and skipped so the other keys of the same exporter are
                    // still processed.
                    if (keyEntry == null) {
                        LOGGER.error("keyEntry is null for " + exporterId.toDeviceSerial() + ", " + reportDefinition.getReportType());
                        continue;
                    }

                    final ImmutableByteBuffer byteBuffer = constructByteBuffer(reportDefinition, keyAggregateMapEntry.getKey().getDataRecord(),
                            keyAggregateMapEntry.getValue());
                    // The device entry is interpreted under this exporter's own insertion path,
                    // unlike the aggregate entry built later.
                    final FlexDataEntry combinedEntry = constructEntry(exporterId, keyAndAggregateTemplate, byteBuffer);

                    AggregateDataForKey aggregateDataForKey = keyEntryToDeviceEntriesMap.get(keyEntry);
                    // The first key entry seen becomes the map key; later equal keys from other
                    // exporters only look it up, so the stored key object stays the first one.
                    if (aggregateDataForKey == null) {
                        aggregateDataForKey = new AggregateDataForKey();
                        aggregateDataForKey.deviceEntries = new ArrayList<>();
                        keyEntryToDeviceEntriesMap.put(keyEntry, aggregateDataForKey);

                    }
                    aggregateDataForKey.deviceEntries.add(combinedEntry);

                    // The first interval data is taken through copy() and later ones are merged
                    // into that result, so the group total accumulates there; for three exporters
                    // reporting 10, 20 and 5 for a counter that is summed, the merged value would
                    // be 35.
                    if (aggregateDataForKey.flexIntervalData == null) {
                        aggregateDataForKey.flexIntervalData = keyAggregateMapEntry.getValue().copy();
                    } else {
                        aggregateDataForKey.flexIntervalData.aggregateFlexIntervalData(keyAggregateMapEntry.getValue());
                    }
                }
            }

            for (Map.Entry<FlexDataEntry, AggregateDataForKey> keyEntryToDeviceEntriesMapEntry : keyEntryToDeviceEntriesMap.entrySet()) {
                // Keyed by device serial, so if two device entries in a group report the same
                // serial, the later put replaces the earlier one.
                final Map<DeviceSerial, FlexDataEntry> deviceEntryMap = new HashMap<>();
                for (FlexDataEntry deviceEntry : keyEntryToDeviceEntriesMapEntry.getValue().deviceEntries) {
                    deviceEntryMap.put(deviceEntry.getDeviceSerial(), deviceEntry);
                }

                // Same byte layout as the per-device entries, but filled from the merged interval
                // data.
                final ImmutableByteBuffer byteBuffer = constructByteBuffer(reportDefinition, keyEntryToDeviceEntriesMapEntry.getKey().getDataRecord(),
                        keyEntryToDeviceEntriesMapEntry.getValue().flexIntervalData);

                // The aggregate takes its exporter id from the key entry stored first for this
                // group, not from any single device entry.
                final FlexDataEntry aggregateEntry = constructEntry(keyEntryToDeviceEntriesMapEntry.getKey().getExporterId(), keyAndAggregateTemplate, byteBuffer);

                final SystemFlexEntry nfSystemFlexEntry = new SystemFlexEntry(aggregateEntry, deviceEntryMap);

                systemFlexEntries.add(nfSystemFlexEntry);
            }
        } catch (Exception e) {
            LOGGER.error("unable to create all the entries", e);
        }

        return systemFlexEntries;
    }

    /**
     * Returns all the entries from the given deviceMap into a list
     */
    public static List<FlexDataEntry> createDeviceEntries(ReportDefinition reportDefinition, Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> deviceMap) {
        // Unlike the grouping method, no keys are merged: each (exporter, key) pair yields its own
        // entry, in map iteration order.
        final List<FlexDataEntry> flexEntries = new ArrayList<>();

        final Template keyAndAggregateTemplate = constructTemplate(reportDefinition);

        try {
            for (Map.Entry<ExporterId, Map<FlexDataEntry, FlexIntervalData>> deviceMapEntry : deviceMap.entrySet()) {
                final ExporterId exporterId = deviceMapEntry.getKey();

                for (Map.Entry<FlexDataEntry, FlexIntervalData> keyAggregateMapEntry : deviceMapEntry.getValue().entrySet()) {
                    final ImmutableByteBuffer byteBuffer = constructByteBuffer(reportDefinition, keyAggregateMapEntry.getKey().getDataRecord(),
                            keyAggregateMapEntry.getValue());
                    final FlexDataEntry combinedEntry = constructEntry(exporterId, keyAndAggregateTemplate, byteBuffer);
                    flexEntries.add(combinedEntry);
                }
            }
        } catch (Exception e) {
            LOGGER.error("unable to create all the entries", e);
        }

        return flexEntries;
    }

    /**
     * Per-key accumulator: the merged interval data of all exporters and the device entries built
     * for that key.
     */
    private static class AggregateDataForKey {

        /**
         * Starts null; the first matching result stores its copy here and later results are
         * aggregated into it.
         */
        private FlexIntervalData flexIntervalData;
        private List<FlexDataEntry> deviceEntries;
    }

    /**
     * Builds an IPFIX template with id 1 whose fields are the key fields of every key maker
     * followed by the aggregated template's fields, which is the byte order constructByteBuffer
     * writes.
     */
    private static Template constructTemplate(ReportDefinition reportDefinition) {
        final Template aggregateTemplate = reportDefinition.getAggregatedTemplate();
        // Field lengths of all key makers are read from this first maker's key template, so every
        // key field listed must exist there.
        final Template keyTemplate = reportDefinition.getFlexKeyMakers()[0].getKeyTemplate();
        final Template.Builder keyAndAggregateTemplateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);

        for (FlexKeyMaker flexKeyMaker : reportDefinition.getFlexKeyMakers()) {
            for (InfoElementId infoElementId : flexKeyMaker.getKeyTemplate().getInfoElementIds()) {
                keyAndAggregateTemplateBuilder.addField(infoElementId, keyTemplate.getFieldLength(infoElementId));
            }
        }

        for (InfoElementId infoElementId : aggregateTemplate.getInfoElementIds()) {
            keyAndAggregateTemplateBuilder.addField(infoElementId, aggregateTemplate.getFieldLength(infoElementId));
        }

        return keyAndAggregateTemplateBuilder.build();
    }

    private static ImmutableByteBuffer constructByteBuffer(ReportDefinition reportDefinition,
                                                           DataRecord keyDataRecord,
                                                           FlexIntervalData flexIntervalData) {
        // Layout must match constructTemplate: the key record's raw bytes first, then each
        // aggregated value in aggregated-template order.
        final ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder();
        keyAndAggregateByteBuffer.put(keyDataRecord.getBuffer());

        // Values are looked up in the converted interval data, while the entry-count fallback
        // below reads the original one.
        final FlexIntervalData fidUsable = flexIntervalData.convertToFlexIntervalData(reportDefinition.getFlexAggregationDefinition());

        for (InfoElementId infoElementId : reportDefinition.getAggregatedTemplate().getInfoElementIds()) {
            Long aggregatedValue = fidUsable.getAggregatedValue(infoElementId);
            // A missing aggregated value becomes 0, except the total-flows field, which falls back
            // to the number of merged entries; for example three merged results with no stored
            // total give 3.
            if (aggregatedValue == null) {
                if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
                    aggregatedValue = flexIntervalData.getEntryCount();
                } else {
                    aggregatedValue = (long) 0;
                }
            }

            // Each value is written with the field length the aggregated template declares,
            // keeping the offsets aligned with the combined template.
            final int length = reportDefinition.getAggregatedTemplate().getFieldLength(infoElementId);
            ByteBufferUtils.putIntegerTypeWithLength(aggregatedValue, length, keyAndAggregateByteBuffer);
        }

        return keyAndAggregateByteBuffer.freeze();
    }

    /**
     * Interprets the buffer from offset 0 with the given template and attaches the insertion path
     * resolved for the exporter; a template and buffer that do not match surface as
     * InvalidDataException.
     */
    static FlexDataEntry constructEntry(ExporterId exporterId, Template template,
                                        ImmutableByteBuffer byteBuffer) throws InvalidDataException {
        final BandPath<String, ExporterId> bandPath = RawFlowStoreSchemaManager.resolveInsertionPath(exporterId);
        final DataRecord dataRecord = DataRecord.interpret(template, byteBuffer, bandPath, 0);

        return new FlexDataEntryImpl(dataRecord);
    }

    /**
     * Returns a new list with at most topN entries, ranked by compareTo on each aggregate entry;
     * the input list is not reordered.
     */
    public static List<SystemFlexEntry> sortTopNSystemFlexEntry(List<SystemFlexEntry> systemFlexEntries, InfoElement sortedBy, int topN) {
        if (systemFlexEntries.size() <= topN) {

        }
        List<SystemFlexEntry> sortedEntries = new ArrayList<>(systemFlexEntries);
        sortedEntries.sort((o1, o2) -> compareTo(o1.getAggregateEntry(), o2.getAggregateEntry(), sortedBy));

        List<SystemFlexEntry> sortedTopNEntries = new ArrayList<>();

        // Takes min(size, topN): five entries with topN 3 give the first three, two entries with
        // topN 3 give both, and a negative topN gives an empty list.
        int topNOrSize = sortedEntries.size();
        if (topNOrSize >= topN) {
            topNOrSize = topN;
        }
        for (int i = 0; i < topNOrSize; i++) {
            sortedTopNEntries.add(sortedEntries.get(i));
        }

        return sortedTopNEntries;
    }

    /**
     * Same top-N selection as sortTopNSystemFlexEntry, but ranks the device entries themselves.
     */
    public static List<FlexDataEntry> sortTopNDeviceEntry(List<? extends FlexDataEntry> deviceEntries, InfoElement sortedBy, int topN) {
        if (deviceEntries.size() <= topN) {

        }
        List<FlexDataEntry> sortedEntries = new ArrayList<>(deviceEntries);
        sortedEntries.sort((o1, o2) -> compareTo(o1, o2, sortedBy));

        List<FlexDataEntry> sortedTopNEntries = new ArrayList<>();

        int topNOrSize = sortedEntries.size();
        if (topNOrSize >= topN) {
            topNOrSize = topN;
        }
        for (int i = 0; i < topNOrSize; i++) {
            sortedTopNEntries.add(sortedEntries.get(i));
        }

        return sortedTopNEntries;
    }

    /**
     * Returns a negative value when entry1 should come first; every branch ranks larger values
     * first, so sorting with it gives descending order.
     */
    public static int compareTo(FlexDataEntry entry1, FlexDataEntry entry2, InfoElement sortedBy) {
        if (SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.equals(sortedBy)) {
            // A missing network delay counts as 0.0, so such entries sort after any entry with a
            // positive delay.
            Double avg1 = DataRecordExtractors.AVC_ART_AVG_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE.orElseValue(0.0).extract(entry1.getDataRecord());
            Double avg2 = DataRecordExtractors.AVC_ART_AVG_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE.orElseValue(0.0).extract(entry2.getDataRecord());
            return avg2.compareTo(avg1);
        } else if (SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.equals(sortedBy)) {
            Double avg1 = DataRecordExtractors.AVC_ART_AVG_APP_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE.orElseValue(0.0).extract(entry1.getDataRecord());
            Double avg2 = DataRecordExtractors.AVC_ART_AVG_APP_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE.orElseValue(0.0).extract(entry2.getDataRecord());
            return avg2.compareTo(avg1);
        } else if (SnmpInfoElements.LIVEACTION_PFRV3_COMBINED_LOSS_AVERAGE.equals(sortedBy)) {
            return FLEX_ENTRY_COMBINED_LOSS_AVERAGE_DESCENDING.compare(entry1, entry2);
        } else if (SnmpInfoElements.LIVEACTION_PFRV3_COMBINED_LOSS_PEAK.equals(sortedBy)) {
            // Combined loss peak ranks by the larger of the loss peak and packet loss peak fields.
            return compareHighest(entry1, entry2, SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK, SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK);
        } else if (SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_AVERAGE.equals(sortedBy)) {
            return FLEX_ENTRY_PKT_LOSS_AVERAGE_DESCENDING.compare(entry1, entry2);
        } else if (SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.equals(sortedBy))
        {
            return FLEX_ENTRY_LOSS_AVERAGE_DESCENDING.compare(entry1, entry2);
        } else if (SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.equals(sortedBy)) {
            return FLEX_ENTRY_DELAY_AVERAGE_DESCENDING.compare(entry1, entry2);
        } else if (SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.equals(sortedBy)) {
            return FLEX_ENTRY_JITTER_AVERAGE_DESCENDING.compare(entry1, entry2);
        } else if (SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT.equals(sortedBy)) {
            // Error-count sorts rank by error ratio to total flows and break ties with the warning
            // ratio.
            return compareErrorCount(entry1, entry2, SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT, SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT,
                    SnmpInfoElements.TOTAL_FLOWS_EXP);
        } else if (SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT.equals(sortedBy)) {
            return compareErrorCount(entry1, entry2, SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT, SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT,
                    SnmpInfoElements.TOTAL_FLOWS_EXP);
        } else if (SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT.equals(sortedBy)) {
            return compareErrorCount(entry1, entry2, SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT, SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT,
                    SnmpInfoElements.TOTAL_FLOWS_EXP);
        } else {
            // Generic fallback: the field is read directly from each data record and may be
            // absent.
            try {
                Object value1 = entry1.getDataRecord().readFieldValueOrNull(sortedBy);
                Object value2 = entry2.getDataRecord().readFieldValueOrNull(sortedBy);

                // Entries holding a value sort before entries without one; two missing values tie.
                if ((value1 == null) && (value2 == null)) {
                    return 0;
                } else if ((value1 != null) && (value2 == null)) {
                    return -1;
                } else if ((value1 == null)) {
                    return 1;
                }

                if (value1 instanceof Number && value2 instanceof Number) {
                    Number number1 = (Number) value1;
                    Number number2 = (Number) value2;
                    // Compared as longs, so fractions are dropped: 2.7 and 2.2 both become 2 and
                    // tie, and values that are not numbers also end up returning 0.
                    return Long.compare(number2.longValue(), number1.longValue());
                }

            } catch (InvalidDataException e) {
                // A read failure is logged and treated as a tie, so the sort still completes.
                LOGGER.error("", e);
            }
            return 0;
        }
    }

    /**
     * Ranks by errorCount/count through NFUtils.computeNonDecimalAverage, descending; only on an
     * exact tie does the warning ratio decide.
     */
    public static int compareErrorCount(FlexDataEntry entry1, FlexDataEntry entry2, InfoElement<? extends Number> errorCountIe, InfoElement<? extends Number> warningCountIe,
            InfoElement<? extends Number> countIe) {
        try {
            // readFieldValue throws when a field is absent; the catch below logs it and returns 0,
            // treating the pair as equal.
            long errorCountValue1 = entry1.getDataRecord().readFieldValue(errorCountIe).longValue();
            long warningCountValue1 = entry1.getDataRecord().readFieldValue(warningCountIe).longValue();
            long countValue1 = entry1.getDataRecord().readFieldValue(countIe).longValue();

            long errorCountValue2 = entry2.getDataRecord().readFieldValue(errorCountIe).longValue();
            long warningCountValue2 = entry2.getDataRecord().readFieldValue(warningCountIe).longValue();
            long countValue2 = entry2.getDataRecord().readFieldValue(countIe).longValue();

            // Both sides are divided by the same 100, so the scaling keeps the order given by the
            // averages.
            Double value1 = NFUtils.computeNonDecimalAverage(errorCountValue1, countValue1) / 100;
            Double value2 = NFUtils.computeNonDecimalAverage(errorCountValue2, countValue2) / 100;
            int compare = value2.compareTo(value1);
            if (compare != 0) {
                return compare;
            }

            value1 = NFUtils.computeNonDecimalAverage(warningCountValue1, countValue1) / 100;
            value2 = NFUtils.computeNonDecimalAverage(warningCountValue2, countValue2) / 100;
            return value2.compareTo(value1);
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            LOGGER.error("", e);
        }
        return 0;
    }

    /**
     * Ranks by the larger of the two fields per entry, descending: entry1 with (3, 8) scores 8 and
     * entry2 with (6, 5) scores 6, so the result is negative and entry1 comes first.
     */
    public static int compareHighest(FlexDataEntry entry1, FlexDataEntry entry2, InfoElement<? extends Number> aggregatedValueIe,
            InfoElement<? extends Number> aggregatedValueTwoIe) {
        try {
            long aggregatedValue1 = entry1.getDataRecord().readFieldValue(aggregatedValueIe).longValue();
            long aggregatedValueTwo1 = entry1.getDataRecord().readFieldValue(aggregatedValueTwoIe).longValue();

            long aggregatedValue2 = entry2.getDataRecord().readFieldValue(aggregatedValueIe).longValue();
            long aggregatedValueTwo2 = entry2.getDataRecord().readFieldValue(aggregatedValueTwoIe).longValue();

            final Long averageValue1 = Math.max(aggregatedValue1, aggregatedValueTwo1);
            final Long averageValue2 = Math.max(aggregatedValue2, aggregatedValueTwo2);

            // Compared in reverse so the higher maximum sorts first; read failures are logged and
            // treated as ties.
            return averageValue2.compareTo(averageValue1);
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            LOGGER.error("", e);
        }
        return 0;
    }
}
