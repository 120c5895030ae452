/*
 * Computes, per device and interface, how many inbound and outbound packet errors were counted
 * over a time range, using SNMP counter samples from the SNMP store. call() streams the queried
 * records and groups them first by device and then by interface index. Each direction's samples go
 * through an aggregator that adds up the differences between consecutive non-null samples, using
 * DataUtil.getDelta32WithWrap. The totals are written into a recordset keyed by device serial and
 * interface index, with interface names looked up in the hierarchy monitor model.
 * aggregateToDeviceLevel then collapses that recordset to one total per device.
 */
package com.melritix.lanet.server.core.tech.basic;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.recordset.query.RecordsetQuery;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.poller.util.DataUtil;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceErrorsCountQueryTask {

    /**
     * Column definitions of the recordset built by call(); aggregateToDeviceLevel reads these same
     * names, so renaming one changes both layouts.
     */
    public static final FieldDef DEVICE_SERIAL_FIELD = new FieldDef("DeviceSerial", "DeviceSerial");
    public static final FieldDef INTERFACE_INDEX_FIELD = new FieldDef("InterfaceIndex", "int");
    public static final FieldDef INTERFACE_NAME_FIELD = new FieldDef("InterfaceName", "string", true);
    public static final FieldDef INPUT_PACKET_ERROR_COUNT_FIELD = new FieldDef("InputPacketErrorCount", "long", true);
    public static final FieldDef OUTPUT_PACKET_ERROR_COUNT_FIELD = new FieldDef("OutputPacketErrorCount", "long", true);
    public static final FieldDef TOTAL_PACKET_ERROR_COUNT_FIELD = new FieldDef("TotalPacketErrorCount", "long", true);

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Reads the interface index from a record; call() treats a null result as a record to skip.
     */
    private static final Extractor<DataRecord, Integer> INTERFACE_INDEX_EXTRACTOR =
            DataRecordExtractors.extractInfoElement(SnmpInfoElements.INTERFACE_INDEX)
                    .andThen(GeneralExtractors.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);
    /**
     * Counter extractors whose results are passed on unchecked; a null value is treated as a
     * missing sample by InterfaceErrorsAggregator.
     */
    private static final Extractor<DataRecord, Long> INBOUND_INTERFACE_ERRORS_EXTRACTOR =
            DataRecordExtractors.extractInfoElement(SnmpInfoElements.IF_IN_ERRORS)
                    .andThen(GeneralExtractors.UNSIGNED_INTEGER_TO_LONG);
    private static final Extractor<DataRecord, Long> OUTBOUND_INTERFACE_ERRORS_EXTRACTOR =
            DataRecordExtractors.extractInfoElement(SnmpInfoElements.IF_OUT_ERRORS)
                    .andThen(GeneralExtractors.UNSIGNED_INTEGER_TO_LONG);

    private final Set<DeviceSerial> deviceSerials;
    private final FlowStore snmpStore;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final HierarchyMonitorModel hierarchyMonitorModel;
    private final TimeRange timeRange;

    public InterfaceErrorsCountQueryTask(Set<DeviceSerial> deviceSerials,
                                         FlowStore snmpStore,
                                         SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                                         TimeRange timeRange,
                                         HierarchyMonitorModel hierarchyMonitorModel) {
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(timeRange);
        ValidationUtils.checkNull(hierarchyMonitorModel);

        this.snmpStore = snmpStore;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        // Copied into a new set, so later changes to the caller's set do not affect the query.
        this.deviceSerials = new HashSet<>(deviceSerials);
        this.timeRange = timeRange;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
    }

    //returns recordset in following form:
    //DeviceSerial    InterfaceIndex    InterfaceName    InputPacketErrorCount    OutputPacketErrorCount    TotalPacketErrorCount
    public Recordset call() {
        // The iterator holds resources and is closed in the finally block below, even if
        // processing throws.
        ResourceIterator<DataRecord> recordIterator = SnmpStoreQueryUtil.queryInterfacePacketErrors(snmpStore,
                snmpStoreSchemaVersionManager, new ArrayList<>(deviceSerials), timeRange.getStartMillis(), timeRange.getEndMillis());

        // Filled lazily, so a requested device with no usable records produces no output rows at
        // all.
        Map<DeviceSerial, DeviceErrorsAggregator> deviceSerialToAggregatorMap = new HashMap<>();
        try {
            while (recordIterator.hasNext()) {
                DataRecord dataRecord = recordIterator.next();
                try {
                    // An InvalidDataException thrown anywhere in this try block is logged, and
                    // only the current record is skipped.
                    DeviceSerial deviceSerial = dataRecord.getExporterId().toDeviceSerial();
                    Integer interfaceIndex = INTERFACE_INDEX_EXTRACTOR.extract(dataRecord);
                    // Records without an interface index are dropped before any aggregator is
                    // created for them.
                    if (interfaceIndex == null) {
                        LOGGER.error("Unable to extract interface index");
                        continue;
                    }

                    DeviceErrorsAggregator deviceErrorsAggregator = deviceSerialToAggregatorMap
                            .computeIfAbsent(deviceSerial, serial -> new DeviceErrorsAggregator());
                    // Samples are fed in the order the iterator returns them, and deltas are taken
                    // between consecutive samples in that order.
                    deviceErrorsAggregator.processErrorCounters(interfaceIndex,
                            INBOUND_INTERFACE_ERRORS_EXTRACTOR.extract(dataRecord),
                            OUTBOUND_INTERFACE_ERRORS_EXTRACTOR.extract(dataRecord));
                } catch (InvalidDataException e) {
                    LOGGER.error("Unable to get device serial", e);
                }
            }
        } finally {
            IoUtils.tryClose(recordIterator);
        }

        Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(DEVICE_SERIAL_FIELD);
        recordset.addField(INTERFACE_INDEX_FIELD);
        recordset.addField(INTERFACE_NAME_FIELD);
        recordset.addField(INPUT_PACKET_ERROR_COUNT_FIELD);
        recordset.addField(OUTPUT_PACKET_ERROR_COUNT_FIELD);
        recordset.addField(TOTAL_PACKET_ERROR_COUNT_FIELD);
        // The primary index orders rows by device serial, then interface index.
        recordset.setPrimaryIndex(IndexDef.createAscendingIndex("deviceInterfaceIndex",
                Arrays.asList(DEVICE_SERIAL_FIELD.getFieldName(), INTERFACE_INDEX_FIELD.getFieldName()), true));

        // When rows are combined, the name column keeps its first value and the three count
        // columns are summed.
        RecordWriter aggregatingAppender = recordset.createAggregatingAppender()
                .aggField("first", INTERFACE_NAME_FIELD.getFieldName())
                .aggField("sum", INPUT_PACKET_ERROR_COUNT_FIELD.getFieldName())
                .aggField("sum", OUTPUT_PACKET_ERROR_COUNT_FIELD.getFieldName())
                .aggField("sum", TOTAL_PACKET_ERROR_COUNT_FIELD.getFieldName())
                .build();

        for (Map.Entry<DeviceSerial, DeviceErrorsAggregator> entry : deviceSerialToAggregatorMap.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            DeviceErrorsAggregator aggregator = entry.getValue();

            // Collectors.toMap throws IllegalStateException if two interfaces share an ifIndex,
            // and NullPointerException if a name is null.
            List<InterfaceMonitorModel> interfacesForRouter = hierarchyMonitorModel.getInterfacesForRouter(deviceSerial);
            Map<Integer, String> interfaceIndexToName = interfacesForRouter.stream()
                    .collect(Collectors.toMap(InterfaceMonitorModel::getIfIndex, InterfaceMonitorModel::getName));

            // Each device/interface pair comes from map keys, so it is written exactly once in
            // this loop.
            for (Integer interfaceIndex : aggregator.getProcessedInterfaceIndexes()) {
                Long totalInboundErrors = aggregator.getTotalInboundErrors(interfaceIndex);
                Long totalOutboundErrors = aggregator.getTotalOutboundErrors(interfaceIndex);

                // The name is null if the monitor model does not know the interface. A direction's
                // total is null if it had fewer than two non-null samples. For example, inbound 70
                // and outbound null give a total of 70.
                aggregatingAppender.setFieldValues(deviceSerial,
                                                   interfaceIndex,
                                                   interfaceIndexToName.get(interfaceIndex),
                                                   totalInboundErrors,
                                                   totalOutboundErrors,
                                                   sum(totalInboundErrors, totalOutboundErrors));
                aggregatingAppender.commit();
            }
        }

        return recordset;
    }

    //recordset must be in the format resulting from call() method of this class
    public static Recordset aggregateToDeviceLevel(final Recordset recordset) {
        // Only DeviceSerial and TotalPacketErrorCount are used. The result has one row per device
        // with the summed total under the same field name, so interface rows and the separate
        // inbound and outbound counts are dropped.
        ValidationUtils.checkNull(recordset);

        return RecordsetQuery.select()
                .field(DEVICE_SERIAL_FIELD.getFieldName())
                .aggField("sum", TOTAL_PACKET_ERROR_COUNT_FIELD.getFieldName()).as(TOTAL_PACKET_ERROR_COUNT_FIELD.getFieldName())
                .from(recordset)
                .groupBy(DEVICE_SERIAL_FIELD.getFieldName())
                .toRecordset();
    }

    //calculates sum of two values ignoring no-result values (null)
    private static Long sum(Long errors1, Long errors2) {
        // Returning null only when both inputs are null keeps an interface with no data in either
        // direction empty, rather than showing zero errors. For example, sum(5, null) is 5 and
        // sum(null, null) is null.
        if (errors1 == null && errors2 == null) {
            return null;
        }

        if (errors1 == null) {
            return errors2;
        } else if (errors2 == null) {
            return errors1;
        }

        return errors1 + errors2;
    }

    /**
     * Holds the per-interface aggregators of one device, keyed by interface index.
     */
    private static class DeviceErrorsAggregator {
        private final Map<Integer, DirectionalInterfaceErrorsAggregator> interfaceErrorsAggregatorMap = new HashMap<>();

        void processErrorCounters(final int interfaceIndex, final Long inboundErrorCounter, final Long outboundErrorCounter) {
            DirectionalInterfaceErrorsAggregator directionalInterfaceErrorsAggregator = interfaceErrorsAggregatorMap
                    .computeIfAbsent(interfaceIndex, (index) -> new DirectionalInterfaceErrorsAggregator());
            directionalInterfaceErrorsAggregator.processInboundErrorCounter(inboundErrorCounter);
            directionalInterfaceErrorsAggregator.processOutboundErrorCounter(outboundErrorCounter);
        }

        /**
         * A copy of the key set in HashMap order; output row order comes from the recordset's
         * primary index instead.
         */
        List<Integer> getProcessedInterfaceIndexes() {
            return new ArrayList<>(interfaceErrorsAggregatorMap.keySet());
        }

        /**
         * Returns null for an index that was never processed; call() only asks for processed
         * indexes, so a null here comes from the direction's own total.
         */
        Long getTotalInboundErrors(int interfaceIndex) {
            DirectionalInterfaceErrorsAggregator directionalInterfaceErrorsAggregator = interfaceErrorsAggregatorMap.get(interfaceIndex);
            if (directionalInterfaceErrorsAggregator == null) {
                return null;
            }

            return directionalInterfaceErrorsAggregator.getInboundTotalErrors();
        }

        Long getTotalOutboundErrors(int interfaceIndex) {
            DirectionalInterfaceErrorsAggregator directionalInterfaceErrorsAggregator = interfaceErrorsAggregatorMap.get(interfaceIndex);
            if (directionalInterfaceErrorsAggregator == null) {
                return null;
            }

            return directionalInterfaceErrorsAggregator.getOutboundTotalErrors();
        }
    }

    /**
     * Keeps inbound and outbound samples in separate chains, so a missing value in one direction
     * does not disturb the other.
     */
    private static class DirectionalInterfaceErrorsAggregator {
        private final InterfaceErrorsAggregator inboundAggregator = new InterfaceErrorsAggregator();
        private final InterfaceErrorsAggregator outboundAggregator = new InterfaceErrorsAggregator();

        void processInboundErrorCounter(final Long errorCounterValue) {
            inboundAggregator.processErrorCounter(errorCounterValue);
        }

        void processOutboundErrorCounter(final Long errorCounterValue) {
            outboundAggregator.processErrorCounter(errorCounterValue);
        }

        Long getInboundTotalErrors() {
            return inboundAggregator.getTotalErrors();
        }

        Long getOutboundTotalErrors() {
            return outboundAggregator.getTotalErrors();
        }
    }

    /**
     * Turns a series of cumulative counter samples into the number of errors counted between the
     * first and last non-null sample.
     */
    private static class InterfaceErrorsAggregator {
        /**
         * Stays null until a second non-null sample arrives, so one sample alone yields no total
         * rather than zero.
         */
        private Long totalErrors;
        /**
         * The previous non-null sample, against which the next delta is measured.
         */
        private Long lastErrorCounterValue;

        void processErrorCounter(Long errorCounterValue) {
            // A null sample is ignored without resetting the chain. For samples 100, null, 150,
            // the single delta is taken between 150 and 100.
            if (errorCounterValue != null) {
                if (lastErrorCounterValue != null) {
                    if (totalErrors == null) {
                        totalErrors = 0L;
                    }

                    // Adds the delta from the previous non-null sample to the running total.
                    totalErrors += DataUtil.getDelta32WithWrap(errorCounterValue, lastErrorCounterValue);
                }

                lastErrorCounterValue = errorCounterValue;
            }
        }

        Long getTotalErrors() {
            return totalErrors;
        }
    }

}
