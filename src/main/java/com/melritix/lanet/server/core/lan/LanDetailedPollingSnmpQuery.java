/*
 * Polls a switch over SNMP for layer 2 QoS queue threshold statistics and merges them into a
 * caller-supplied QosQueueThresholdData. query first probes which of two MIB table families is
 * populated, then hands off to one of two pollers that walk several tables, index the rows by
 * QosQueueThresholdKey through makeMap or makeMapList, and update or create one QosQueueThreshold
 * per key. The volatile canceled flag is shared with other threads through cancel; each poller
 * calls checkForCancel between SNMP walks, and query turns the resulting CancellationException
 * into an early return of the partly filled data. Device-restart detection only raises a warning.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.debug.DebugUtils;
import com.melritix.commons.ex.SnmpAuthorizationException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.lan.CosToDscpMapping;
import com.melritix.lanet.commons.core.lan.CosToDscpMappingImpl;
import com.melritix.lanet.commons.core.lan.CosToDscpRangeMapping;
import com.melritix.lanet.commons.core.lan.CosToNoDscpMappingImpl;
import com.melritix.lanet.commons.core.lan.QosQueueThreshold;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdData;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdKey;
import com.melritix.lanet.commons.core.qos.QosInterfaceDirection;
import com.melritix.lanet.commons.core.qos.QosTrustState;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CportQosCosDscpTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CportQosQueueEnqueueStatsEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CsqCosToDscpTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CsqDscpMappingTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CsqIfConfigTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CsqIfCosToQueueTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CsqIfStatsTableEntryWithTime;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CsqIpPrecToDscpTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.QosQueueThresholdKeyed;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.mib.CiscoPortQosMib;
import com.melritix.lanet.commons.mib.CiscoSwitchQosMib;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.queries.DeviceTableSnmpQueries;
import com.melritix.lanet.server.poller.poller.Snmp4jPollerUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Queries the layer 2 QoS queue threshold tables, either of the default
 * type or of the Cisco 7600 and Cat 6500 architectures.
 */
public class LanDetailedPollingSnmpQuery {

    /**
     * Shared polling logger; debug messages pass Supplier lambdas so sizes and timings are
     * computed only when debug logging is on.
     */
    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    // Members
    private final DeviceTableSnmpQueries deviceTableSnmpQueries;
    /**
     * Volatile so a cancel from another thread is seen by the polling thread at its next
     * checkForCancel. Only cancel writes it and nothing here sets it back to false, so once
     * canceled, every later query on this instance stops at its first cancel check.
     */
    private volatile boolean canceled = false;

    /**
     * @param deviceTableSnmpQueries
     * @throws NullPointerException if deviceTableSnmpQueries is null
     */
    public LanDetailedPollingSnmpQuery(DeviceTableSnmpQueries deviceTableSnmpQueries) {
        // The queries object is the only source of SNMP table rows for both pollers, so it is
        // rejected up front rather than failing mid-poll.
        ValidationUtils.checkNull(deviceTableSnmpQueries);
        this.deviceTableSnmpQueries = deviceTableSnmpQueries;
    }

    /**
     * Call to cancel midprocess.
     */
    public void cancel() {
        // Does not interrupt an SNMP walk in progress; the running poller stops only when it next
        // reaches checkForCancel.
        this.canceled = true;
    }

    /**
     * @return whether polling has been canceled
     */
    public boolean isCanceled() {
        return this.canceled;
    }

    /**
     * Determines the layer 2 QoS data type supported by the device and
     * polls underlying SNMP data.
     *
     * <p>
     * Modifies and returns qosQueueThresholdData in a QosQueueThresholdData
     * collection.
     *
     * @param snmpTarget
     * @param qosQueueThresholdData the collection to modify
     * @return qosQueueThresholdData updated or unchanged depending on layer
     *         support and query completion
     * @throws NullPointerException if snmpTarget or qosQueueThresholdData are
     *                              null
     * @throws SnmpException        for SNMP error returned
     */
    public QosQueueThresholdData query(SnmpTarget snmpTarget, QosQueueThresholdData qosQueueThresholdData) throws SnmpException {
        ValidationUtils.checkNull(snmpTarget);
        ValidationUtils.checkNull(qosQueueThresholdData);

        // The timestamp is taken only when debug is enabled; otherwise it stays 0 and the debug
        // line below is not emitted, so the unused value is harmless.
        long start = POLLING_LOGGER.isDebugEnabled() ? System.nanoTime() : 0;

        // This probe runs outside the try below, so its SNMP errors reach the caller without the
        // extra warning logged here; it is logged inside getSupportedDataType instead.
        QosQueueThresholdData.DataType supportedDataType = this.getSupportedDataType(snmpTarget);

        POLLING_LOGGER.debug("Layer 2 QoS data type test completed in {}ms. Result={}", new Supplier[]{() -> Duration.ofNanos(System.nanoTime() - start).toMillis(), () -> supportedDataType});

        try {
            // DEFAULT and CISCO7600_CAT6500 return the poller's result directly; any other value
            // (UNSUPPORTED from the probe) only marks the data type and returns the collection
            // otherwise untouched.
            switch (supportedDataType) {
                case DEFAULT:
                    return this.queryDefaultDataType(snmpTarget, qosQueueThresholdData);
                case CISCO7600_CAT6500:
                    return this.query76006500DataType(snmpTarget, qosQueueThresholdData);
                default:
                    qosQueueThresholdData.setDataType(QosQueueThresholdData.DataType.UNSUPPORTED);
                    break;
            }
        } catch (SnmpAuthorizationException e) {
            // Authorization failures log just the message, or the stack trace as text if there is
            // no message, and are rethrown unchanged.
            POLLING_LOGGER.warn("Exception in obtaining underlying threshold data: {}", e.getMessage() != null ? e.getMessage() : DebugUtils.getStackTraceString(e));
            throw e;
        } catch (SnmpException e) {
            // Other SNMP failures are logged with the full exception and rethrown, so the caller
            // gets no partial result in this case.
            POLLING_LOGGER.warn("Exception in obtaining underlying threshold data", e);
            throw e;
        } catch (CancellationException e) {
            // Cancellation is not an error: the collection is returned as it stood, possibly with
            // its data type already set and some thresholds already updated by the poller.
            return qosQueueThresholdData;
        }
        return qosQueueThresholdData;
    }

    /**
     * Determines which of the types of Layer 2 QoS is supported.
     *
     * @param snmpTarget target of the device to query
     * @return data type supported on device
     */
    private QosQueueThresholdData.DataType getSupportedDataType(SnmpTarget snmpTarget) throws SnmpException {
        // Guards direct use of this private helper; query has already checked the same argument.
        ValidationUtils.checkNull(snmpTarget);

        try {
            // The 7600/Cat 6500 table is probed first, so a device that populates both table
            // families is treated as CISCO7600_CAT6500.
            if (Snmp4jPollerUtils.isPopulated(CiscoSwitchQosMib.csqIfStatsTable.getOid(), snmpTarget)) {
                return QosQueueThresholdData.DataType.CISCO7600_CAT6500;
            }

            // Reached only when the switch QoS stats table is empty; a populated port QoS egress
            // table selects the default poller.
            if (Snmp4jPollerUtils.isPopulated(CiscoPortQosMib.cportQosEngressQueueStatsTable.getOid(), snmpTarget)) {
                return QosQueueThresholdData.DataType.DEFAULT;
            }
        } catch (SnmpTimeoutException e) {
            // Timeouts are logged at warn level and other SNMP failures at error level; all are
            // rethrown so query can propagate them.
            POLLING_LOGGER.warn("Exception while determining layer 2 QoS type for {}: {}", snmpTarget.getDestinationAddress().format(), e.getMessage() != null ? e.getMessage() : DebugUtils.getStackTraceString(e));
            throw e;
        } catch (SnmpAuthorizationException e) {
            POLLING_LOGGER.error("Exception while determining layer 2 QoS type for {}: {}", snmpTarget.getDestinationAddress().format(), e.getMessage() != null ? e.getMessage() : DebugUtils.getStackTraceString(e));
            throw e;
        } catch (SnmpException e) {
            POLLING_LOGGER.error("Exception while determining layer 2 QoS type for {}.", snmpTarget.getDestinationAddress().format(), e);
            throw e;
        }
        // Neither table returned rows, so the device has no supported layer 2 QoS data.
        return QosQueueThresholdData.DataType.UNSUPPORTED;
    }

    /**
     * Polls underlying SNMP data for the default QoS data type.
     *
     * <p>
     * Modifies and returns qosQueueThresholdData in a QosQueueThresholdData
     * collection.
     *
     * @param snmpTarget
     * @param qosQueueThresholdData the collection to modify
     * @return qosQueueThresholdData updated but could be unchanged if timeout
     *         fails queries
     * @throws NullPointerException if snmpTarget or qosQueueThresholdData are
     *                              null
     * @throws SnmpException        for SNMP error returned
     */
    private QosQueueThresholdData queryDefaultDataType(SnmpTarget snmpTarget, QosQueueThresholdData qosQueueThresholdData) throws SnmpException {
        // Each SNMP walk below is preceded by a cancel check, so a cancel takes effect between
        // tables and never mid-table.
        this.checkForCancel();
        qosQueueThresholdData.setDataType(QosQueueThresholdData.DataType.DEFAULT);

        // Enqueue stats can have several rows per key; makeMapList keeps them all so their packet
        // counts can be summed below.
        Map<QosQueueThresholdKey, List<CportQosQueueEnqueueStatsEntry>> cportQosQueueStatsTable = this.makeMapList(this.deviceTableSnmpQueries.getCportQosQueueStatsTable(snmpTarget));
        POLLING_LOGGER.debug("cportQosQueueStatsTable.size(): {}", new Supplier[]{() -> cportQosQueueStatsTable.size()});

        this.checkForCancel();
        Map<QosQueueThresholdKey, List<CportQosQueueEnqueueStatsEntry>> cportQosQueueStatsDroppedTable = this.makeMapList(this.deviceTableSnmpQueries.getCportQosQueueStatsDroppedTable(snmpTarget));
        POLLING_LOGGER.debug("cportQosQueueStatsTable.size(): {}", new Supplier[]{() -> cportQosQueueStatsDroppedTable.size()});

        this.checkForCancel();
        // The four CoS/DSCP tables are fetched in full once, then looked up per threshold with an
        // interface-only key.
        Map<QosQueueThresholdKey, List<CportQosCosDscpTableEntry>> cportQosQueueStatsCosIngressTable = this.makeMapList(this.deviceTableSnmpQueries.getCportQosQueueStatsIngressCosTable(snmpTarget));
        POLLING_LOGGER.debug("cportQosQueueStatsTable.size(): {}", new Supplier[]{() -> cportQosQueueStatsCosIngressTable.size()});

        this.checkForCancel();
        Map<QosQueueThresholdKey, List<CportQosCosDscpTableEntry>> cportQosQueueStatsDscpIngressTable = this.makeMapList(this.deviceTableSnmpQueries.getCportQosQueueStatsIngressDscpTable(snmpTarget));
        POLLING_LOGGER.debug("cportQosQueueStatsTable.size(): {}", new Supplier[]{() -> cportQosQueueStatsDscpIngressTable.size()});

        this.checkForCancel();
        Map<QosQueueThresholdKey, List<CportQosCosDscpTableEntry>> cportQosQueueStatsCosEgressTable = this.makeMapList(this.deviceTableSnmpQueries.getCportQosQueueStatsEgressCosTable(snmpTarget));
        POLLING_LOGGER.debug("cportQosQueueStatsTable.size(): {}", new Supplier[]{() -> cportQosQueueStatsCosEgressTable.size()});

        this.checkForCancel();
        Map<QosQueueThresholdKey, List<CportQosCosDscpTableEntry>> cportQosQueueStatsDscpEgressTable = this.makeMapList(this.deviceTableSnmpQueries.getCportQosQueueStatsEgressDscpTable(snmpTarget));
        POLLING_LOGGER.debug("cportQosQueueStatsTable.size(): {}", new Supplier[]{() -> cportQosQueueStatsDscpEgressTable.size()});

        // Set if any threshold reports a possible device reset; it affects only the warning logged
        // after the loop.
        boolean detectedDeviceRestart = false;

        // Thresholds come only from keys present in the enqueue stats table; keys found only in
        // the dropped or CoS/DSCP tables create no threshold.
        for (Map.Entry<QosQueueThresholdKey, List<CportQosQueueEnqueueStatsEntry>> entry : cportQosQueueStatsTable.entrySet()) {
            QosQueueThresholdKey key = entry.getKey();
            // Reuses the threshold from an earlier poll if present, so setDefaultDrops can compare
            // with its previous values; a new key starts from a fresh threshold.
            QosQueueThreshold threshold = qosQueueThresholdData.get(key);

            if (threshold == null) {
                threshold = new QosQueueThreshold(key.getIfIndex(), key.getQueueNumber(), key.getThresholdNumber(), key.getDirection(), qosQueueThresholdData.getDeviceSerial());
            }

            long packetCount = 0;
            long packetsDropped = 0;
            long timeStamp = 0;

            List<CportQosQueueEnqueueStatsEntry> values = entry.getValue();
            // Sums all rows for the key; the timestamp is that of the last row iterated. For
            // example, rows with counts 100 and 50 give packetCount 150.
            for (CportQosQueueEnqueueStatsEntry value : values) {
                packetCount += value.getPacketCount();
                timeStamp = value.getSystemUpTime();
            }

            // A key missing from the dropped table leaves packetsDropped at 0. When dropped rows
            // exist, the last dropped row's uptime replaces the enqueue timestamp.
            List<CportQosQueueEnqueueStatsEntry> droppedValues = cportQosQueueStatsDroppedTable.get(key);
            if (droppedValues != null) {
                for (CportQosQueueEnqueueStatsEntry value : droppedValues) {
                    packetsDropped += value.getPacketCount();
                    timeStamp = value.getSystemUpTime();
                }
            }

            threshold.setDefaultDrops(packetCount, packetsDropped, timeStamp);

            // CoS/DSCP tables are keyed per interface only
            QosQueueThresholdKey cosDscpKey = new QosQueueThresholdKey(key.getIfIndex(), -1, -1, -1);

            // The lookup finds rows only when makeMapList built a key from entries whose queue,
            // threshold and direction are all -1; otherwise the list is null and the map is left
            // as it was.
            List<CportQosCosDscpTableEntry> cosEgressList = cportQosQueueStatsCosEgressTable.get(cosDscpKey);
            Map<Integer, Long> cosEgressPackets = threshold.getCosEgressPackets();
            if (cosEgressList != null) {
                for (CportQosCosDscpTableEntry listValue : cosEgressList) {
                    // A repeated identifier within the list overwrites the earlier count, so the
                    // last row for each CoS or DSCP value wins. Counts go straight into the
                    // threshold's own map, so no setter call is needed.
                    cosEgressPackets.put(Integer.valueOf(listValue.getIdentifier()), Long.valueOf(listValue.getPacketCount()));
                }
            }

            // Same per-interface lookup as the CoS egress table, filling the threshold's DSCP
            // egress counts by DSCP identifier.
            List<CportQosCosDscpTableEntry> dscpEgressList = cportQosQueueStatsDscpEgressTable.get(cosDscpKey);
            Map<Integer, Long> dscpEgressPackets = threshold.getDscpEgressPackets();
            if (dscpEgressList != null) {
                for (CportQosCosDscpTableEntry listValue : dscpEgressList) {
                    dscpEgressPackets.put(Integer.valueOf(listValue.getIdentifier()), Long.valueOf(listValue.getPacketCount()));
                }
            }

            // Ingress counterpart of the CoS egress lookup, keyed by the same interface-only key.
            List<CportQosCosDscpTableEntry> cosIngressList = cportQosQueueStatsCosIngressTable.get(cosDscpKey);
            Map<Integer, Long> cosIngressPackets = threshold.getCosIngressPackets();
            if (cosIngressList != null) {
                for (CportQosCosDscpTableEntry listValue : cosIngressList) {
                    cosIngressPackets.put(Integer.valueOf(listValue.getIdentifier()), Long.valueOf(listValue.getPacketCount()));
                }
            }

            // Ingress DSCP counts, filled the same way; every threshold on one interface gets the
            // same CoS/DSCP figures.
            List<CportQosCosDscpTableEntry> dscpIngressList = cportQosQueueStatsDscpIngressTable.get(cosDscpKey);
            Map<Integer, Long> dscpIngressPackets = threshold.getDscpIngressPackets();
            if (dscpIngressList != null) {
                for (CportQosCosDscpTableEntry listValue : dscpIngressList) {
                    dscpIngressPackets.put(Integer.valueOf(listValue.getIdentifier()), Long.valueOf(listValue.getPacketCount()));
                }
            }

            // Checked after setDefaultDrops, whose new counters this presumably compares against
            // the earlier poll.
            if (threshold.isPossibleDeviceReset()) {
                detectedDeviceRestart = true;
            }

            // Storing the threshold adds new keys; reused thresholds are written back under the
            // same key.
            qosQueueThresholdData.put(key, threshold);
        }

        // Records when this poll finished, after all thresholds are updated.
        qosQueueThresholdData.setQueryTime(System.currentTimeMillis());

        if (detectedDeviceRestart) {
            // Only a warning; the thresholds updated above stay in the returned collection.
            POLLING_LOGGER.warn("Detected possible restart of device {} so layer 2 QoS data not saved for this polling cycle.", new Supplier[]{() -> snmpTarget.getDestinationAddress().format()});
        }

        return qosQueueThresholdData;
    }

    /**
     * Polls underlying SNMP data for the Cisco 7600 and Cat 6500 QoS data
     * type.
     *
     * <p>
     * Modifies and returns qosQueueThresholdData in a QosQueueThresholdData
     * collection.
     *
     * @param snmpTarget
     * @param qosQueueThresholdData the collection to modify
     * @return qosQueueThresholdData updated but could be unchanged if timeout
     *         fails queries
     * @throws NullPointerException if snmpTarget or qosQueueThresholdData are
     *                              null
     * @throws SnmpException        for SNMP error returned
     */
    private QosQueueThresholdData query76006500DataType(SnmpTarget snmpTarget, QosQueueThresholdData qosQueueThresholdData) throws SnmpException {
        // The data type is set only after this first cancel check, so a cancel before this point
        // returns the collection with its type unchanged.
        this.checkForCancel();
        qosQueueThresholdData.setDataType(QosQueueThresholdData.DataType.CISCO7600_CAT6500);

        // Mapping lookups built from the device: CoS to DSCP, IP precedence to DSCP, and CoS to a
        // set of DSCP values, each keyed by the CoS or precedence integer.
        Map<Integer, CosToDscpMappingImpl> cosTocsqCosToDscpTable = new HashMap<>();
        Map<Integer, CosToDscpMappingImpl> ipPrecToCsqIpPrecToDscpTable = new HashMap<>();
        Map<Integer, CosToDscpRangeMapping> cosTocsqDscpMappingTable = new HashMap<>();

        // Interface config rows keyed by ifIndex; they supply each interface's trust state, both
        // for choosing mapping tables and per threshold below.
        Map<Integer, CsqIfConfigTableEntry> csqIfConfigTable = DeviceTableSnmpQueries
                .getIfIndexKeyed(this.deviceTableSnmpQueries.getCsqIfConfigTable(snmpTarget));

        this.checkForCancel();
        // Returns up to three trust states found on any interface, with null slots for states none
        // use.
        Integer[] trustStates = this.determineTrustStates(csqIfConfigTable.values());

        // A mapping table is walked only if at least one interface uses the matching trust state,
        // saving SNMP walks for unused states; null slots are skipped.
        for (Integer trustState : trustStates) {
            if (trustState != null) {
                this.checkForCancel();
                if (trustState.intValue() == QosTrustState.COS.getValue()) {
                    for (CsqCosToDscpTableEntry entry : this.deviceTableSnmpQueries.getCsqCosToDscpTable(snmpTarget)) {
                        CosToDscpMappingImpl mapping = new CosToDscpMappingImpl(entry.getCosValue(), entry.getDscpValue());
                        // One mapping per CoS value; a repeated CoS row replaces the earlier
                        // mapping.
                        cosTocsqCosToDscpTable.put(entry.getCosValue(), mapping);
                    }
                }

                this.checkForCancel();
                if (trustState.intValue() == QosTrustState.IP_PREC.getValue()) {
                    for (CsqIpPrecToDscpTableEntry entry : this.deviceTableSnmpQueries.getCsqIpPrecToDscpTable(snmpTarget)) {
                        CosToDscpMappingImpl mapping = new CosToDscpMappingImpl(entry.getIpPrecedenceValue(),
                                entry.getDscpValue());
                        // One mapping per IP precedence value; later rows for the same precedence
                        // replace earlier ones.
                        ipPrecToCsqIpPrecToDscpTable.put(entry.getIpPrecedenceValue(), mapping);
                    }
                }

                this.checkForCancel();
                if (trustState.intValue() == QosTrustState.DSCP.getValue()) {
                    for (CsqDscpMappingTableEntry entry : this.deviceTableSnmpQueries.getCsqDscpMappingTable(snmpTarget)) {
                        Integer cosValue = entry.getCosValue();
                        // Several DSCP values can map to one CoS, so they collect into one range
                        // mapping. For example, rows (CoS 0, DSCP 0) and (CoS 0, DSCP 8) yield one
                        // mapping for CoS 0 holding DSCP 0 and 8.
                        CosToDscpRangeMapping rangeMapping = cosTocsqDscpMappingTable.get(cosValue);
                        if (rangeMapping == null) {
                            rangeMapping = new CosToDscpRangeMapping(cosValue);
                            rangeMapping.addDscpValue(entry.getDscpValue());
                        } else {
                            rangeMapping.addDscpValue(entry.getDscpValue());
                        }
                        cosTocsqDscpMappingTable.put(cosValue, rangeMapping);
                    }
                }
            }
        }

        POLLING_LOGGER.debug("cosValueTocsqCosToDscpTable.size(): {}", new Supplier[]{() -> cosTocsqCosToDscpTable.size()});

        POLLING_LOGGER.debug("ipPrecToCsqIpPrecToDscpTable.size(): {}", new Supplier[]{() -> ipPrecToCsqIpPrecToDscpTable.size()});

        POLLING_LOGGER.debug("dscpTocsqDscpMappingTable.size(): {}", new Supplier[]{() -> cosTocsqDscpMappingTable.size()});

        this.checkForCancel();
        // One stats row per key; with duplicate keys makeMap keeps the last row.
        Map<QosQueueThresholdKey, CsqIfStatsTableEntryWithTime> csqIfStatsTable = this
                .makeMap(this.deviceTableSnmpQueries.getCsqIfStatsTableWithTime(snmpTarget));

        POLLING_LOGGER.debug("csqIfStatsTable.size(): {}", new Supplier[]{() -> csqIfStatsTable.size()});

        this.checkForCancel();
        // CoS-to-queue rows are grouped by the full threshold key, so each queue/threshold gets
        // its own CoS list.
        Map<QosQueueThresholdKey, List<CsqIfCosToQueueTableEntry>> csqIfCosToQueueTable = this
                .makeMapList(this.deviceTableSnmpQueries.getCsqIfCosToQueueTable(snmpTarget));

        POLLING_LOGGER.debug("csqIfCosToQueueTable.size(): {}", new Supplier[]{() -> csqIfCosToQueueTable.size()});

        boolean detectedDeviceRestart = false;

        // As in the default poller, thresholds come only from keys in the stats table.
        for (Map.Entry<QosQueueThresholdKey, CsqIfStatsTableEntryWithTime> entry : csqIfStatsTable.entrySet()) {
            QosQueueThresholdKey key = entry.getKey();

            QosQueueThreshold threshold = qosQueueThresholdData.get(key);
            if (threshold == null) {
                threshold = new QosQueueThreshold(key.getIfIndex(), key.getQueueNumber(), key.getThresholdNumber(),
                        key.getDirection(), qosQueueThresholdData.getDeviceSerial());
            }

            // Drop count and device uptime come from the same stats row, so both refer to the same
            // moment.
            threshold.setDropPackets(entry.getValue().getDropPackets(), entry.getValue().getUpTime());

            // An interface with no config row is treated as UNTRUSTED and its threshold's trust
            // state is not set, leaving any earlier value in place.
            QosTrustState trustState = QosTrustState.UNTRUSTED;
            CsqIfConfigTableEntry csqIfConfigTableEntry = csqIfConfigTable.get(key.getIfIndex());

            if (csqIfConfigTableEntry != null) {
                trustState = QosTrustState.getEnumFromValue(csqIfConfigTableEntry.getTrustState());
                threshold.setTrustState(trustState);
            }

            List<CsqIfCosToQueueTableEntry> csqIfCosToQueueTableEntries = csqIfCosToQueueTable.get(key);

            if (csqIfCosToQueueTableEntries != null) {
                for (CsqIfCosToQueueTableEntry csqIfCosToQueueTableEntry : csqIfCosToQueueTableEntries) {
                    Integer cosValueInteger = csqIfCosToQueueTableEntry.getCosValue();

                    // Rows without a CoS value cannot be mapped and are skipped.
                    if (cosValueInteger == null) {
                        continue;
                    }

                    // The trust state picks the mapping table only for ingress thresholds. For
                    // example, an ingress queue on a CoS-trusted interface with CoS 5 takes the
                    // entry for 5 from the CoS-to-DSCP map; the IP precedence and DSCP branches
                    // look up the same integer in their own maps.
                    if (trustState == QosTrustState.COS && key.getDirection() == QosInterfaceDirection.INGRESS.getValue()) {
                        threshold.addCosToDscpMapping((CosToDscpMapping) cosTocsqCosToDscpTable.get(cosValueInteger));
                    } else if (trustState == QosTrustState.IP_PREC && key.getDirection() == QosInterfaceDirection.INGRESS.getValue()) {
                        threshold.addCosToDscpMapping((CosToDscpMapping) ipPrecToCsqIpPrecToDscpTable.get(cosValueInteger));
                    } else if (trustState == QosTrustState.DSCP && key.getDirection() == QosInterfaceDirection.INGRESS.getValue()) {
                        threshold.addCosToDscpMapping((CosToDscpMapping) cosTocsqDscpMappingTable.get(cosValueInteger));
                    } else {
                        // Egress thresholds, and ingress ones on untrusted interfaces, record the
                        // CoS value with no DSCP mapping.
                        threshold.addCosToDscpMapping(new CosToNoDscpMappingImpl(cosValueInteger));
                    }
                }
            }

            qosQueueThresholdData.put(key, threshold);

            // Checked after setDropPackets so it reflects this poll's counters.
            if (threshold.isPossibleDeviceReset()) {
                detectedDeviceRestart = true;
            }
        }

        qosQueueThresholdData.setQueryTime(System.currentTimeMillis());

        if (detectedDeviceRestart) {
            // As in the default poller, only a warning; the updated thresholds are still returned.
            POLLING_LOGGER.warn("Detected possible restart of device {} so layer 2 QoS data not saved for this polling cycle.", new Supplier[]{() -> snmpTarget.getDestinationAddress().format()});
        }

        return qosQueueThresholdData;
    }

    /**
     * Check if polling has been canceled and throws an exception if true.
     *
     * @throws CancellationException if the polling has been canceled
     */
    private void checkForCancel() throws CancellationException {
        // Thrown as an unchecked exception so it passes through the pollers and is caught in
        // query.
        if (this.canceled) {
            throw new CancellationException("Polling has been canceled.");
        }
    }

    /**
     * Makes the table entries indexed by QosQueueThresholdKey.
     *
     * @param entries
     * @return map of entries indexed by QosQueueThresholdKey
     */
    private <T extends QosQueueThresholdKeyed> Map<QosQueueThresholdKey, T> makeMap(List<T> entries) {
        // Later entries with an equal key replace earlier ones; an empty list gives an empty map,
        // and a null list fails in the loop with a NullPointerException.
        Map<QosQueueThresholdKey, T> map = new HashMap<>();
        for (T entry : entries) {
            // The key is built from all four index fields, so entries differing in any of
            // interface, queue, threshold or direction stay apart.
            QosQueueThresholdKey qosQueueThresholdKey = new QosQueueThresholdKey(entry.getIfIndex(),
                    entry.getQueueNumber(), entry.getThresholdNumber(), entry.getDirection());
            map.put(qosQueueThresholdKey, entry);
        }
        return map;
    }

    /**
     * Makes the table entries of list type indexed by QosQueueThresholdKey.
     *
     * @param entries
     * @return map of entries indexed by QosQueueThresholdKey
     */
    private <T extends QosQueueThresholdKeyed> Map<QosQueueThresholdKey, List<T>> makeMapList(List<T> entries) {
        Map<QosQueueThresholdKey, List<T>> map = new HashMap<>();
        for (T entry : entries) {
            QosQueueThresholdKey qosQueueThresholdKey = new QosQueueThresholdKey(entry.getIfIndex(),
                    entry.getQueueNumber(), entry.getThresholdNumber(), entry.getDirection());

            // Unlike makeMap, entries with an equal key are all kept, in input order, in one list
            // per key.
            List<T> keyValues = map.get(qosQueueThresholdKey);
            if (keyValues == null) {
                keyValues = new ArrayList<>();
            }
            keyValues.add(entry);

            // The put is needed only for a newly created list; for an existing list it stores the
            // same list again.
            map.put(qosQueueThresholdKey, keyValues);
        }
        return map;
    }

    /**
     * Determines the trust states in use on the device's interfaces.
     *
     * @param csqIfConfigTableEntries
     * @return array of trust state integers
     */
    private Integer[] determineTrustStates(Collection<CsqIfConfigTableEntry> csqIfConfigTableEntries) {
        // Slot 0 holds COS, slot 1 IP_PREC and slot 2 DSCP; a slot stays null if no interface uses
        // that state. For example, interfaces trusting COS and DSCP give [COS, null, DSCP]. Other
        // trust states, such as untrusted, fill no slot, and repeats just rewrite the same value.
        Integer[] trustStates = new Integer[3];
        for (CsqIfConfigTableEntry entry : csqIfConfigTableEntries) {
            if (entry.getTrustState() == QosTrustState.COS.getValue()) {
                trustStates[0] = QosTrustState.COS.getValue();
            }
            if (entry.getTrustState() == QosTrustState.IP_PREC.getValue()) {
                trustStates[1] = QosTrustState.IP_PREC.getValue();
            }
            if (entry.getTrustState() == QosTrustState.DSCP.getValue()) {
                trustStates[2] = QosTrustState.DSCP.getValue();
            }
        }
        return trustStates;
    }

}
