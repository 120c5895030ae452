/*
 * Produces, for one device, the latest administrative and operational status of each interface
 * within a time range chosen by LatestDataRecordQueryUtils. The records are read in one pass.
 * Interface status records overwrite earlier entries for the same interface index while polling is
 * active. Polling start/stop records switch that state, and a restart after a stop clears
 * everything gathered so far. The LinkedHashMap keeps interfaces in the order they were first seen
 * since the last clear.
 */
package com.melritix.lanet.server.core.tech.basic;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceStatusQueryTask {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Constant switch that gates the debug message logged when the query returns no records.
     */
    private static final boolean DEBUG_LOGGING = true;
    private final DeviceSerial deviceSerial;
    private final SdfConfigManager configManager;
    private final FlowStore snmpStore;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;

    public InterfaceStatusQueryTask(final DeviceSerial deviceSerial,
                                    final SdfConfigManager configManager,
                                    final FlowStore snmpStore,
                                    final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        this.deviceSerial = deviceSerial;
        this.configManager = configManager;
        this.snmpStore = snmpStore;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
    }

    /**
     * Maps each interface index to a pair whose first element is the administrative status and
     * whose second is the operational status.
     */
    public final Map<Integer, ImmutablePair<QosNodeStatus, QosNodeStatus>> getData() throws DataAccessException {

        Map<Integer, ImmutablePair<QosNodeStatus, QosNodeStatus>> ifIndexToStatusMap = new LinkedHashMap<>();

        LongRange queryTimeRange = LatestDataRecordQueryUtils.getQueryTimeRange(deviceSerial, configManager, snmpStore);

        // Starts true, so status records that come before any start/stop record are accepted.
        boolean isPolling = true;

        // try-with-resources closes the iterator whether the loop finishes or throws.
        try (ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryInterfaceStatStartStop(snmpStore, snmpStoreSchemaVersionManager,
                Arrays.asList(deviceSerial), queryTimeRange.getStart(), queryTimeRange.getEnd())) {
            if (DEBUG_LOGGING && !iter.hasNext()) {
                //no data during the whole queried time range
                LOGGER.debug(() -> "No interface status records for " + deviceSerial.getSerialString() +
                        " during " + NFResources.getFormattedDateTimeRange(queryTimeRange.getStart(), queryTimeRange.getEnd()));
            }

            while (iter.hasNext()) {
                DataRecord dataRecord = iter.next();
                // Records carrying an interface index are handled as status records; others are
                // checked for a polling start/stop marker, and records with neither are ignored.
                if (dataRecord.hasInfoElementId(SnmpInfoElements.INTERFACE_INDEX.getId())) {

                    //we are interested only in last values of interface status
                    //we expect that records are order by time in ascending order

                    if (isPolling) {
                        // Reached only while polling is active; status records seen after a stop
                        // are skipped until polling restarts.
                        try {
                            int ifIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();

                            int operationalStatus = dataRecord.readFieldValue(SnmpInfoElements.IF_OPER_STATUS);
                            QosNodeStatus opStatus;
                            // Only the value 1 maps to NORMAL; any other value maps to DOWN. The
                            // administrative status below follows the same rule.
                            if (operationalStatus == 1) {
                                opStatus = QosNodeStatus.NORMAL;
                            } else {
                                opStatus = QosNodeStatus.DOWN;
                            }

                            int administrativeStatus = dataRecord.readFieldValue(SnmpInfoElements.IF_ADMIN_STATUS);
                            QosNodeStatus adminStatus;
                            if (administrativeStatus == 1) {
                                adminStatus = QosNodeStatus.NORMAL;
                            } else {
                                adminStatus = QosNodeStatus.DOWN;
                            }

                            // put replaces any earlier entry for this index, so the last record
                            // read wins. A read failure skips the record and leaves the previous
                            // entry in place.
                            ifIndexToStatusMap.put(ifIndex, ImmutablePair.makePair(adminStatus, opStatus));
                        } catch (InvalidDataException | NoSuchFieldException e) {
                            LOGGER.warn("An exception occurred while reading interface statistics data", e);
                        }
                    }

                } else if (dataRecord.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_START_STOP.getId())) {

                    try {
                        Integer isPollingInt = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_POLL_START_STOP);
                        // A value of 1 means polling is running; any other value means it has
                        // stopped.
                        boolean newIsPolling = (isPollingInt == 1);

                        // Only a stop followed by a start clears the map; a start while already
                        // polling keeps it. For status A, stop, start, status B, only B's
                        // interfaces remain. After a stop with no restart, the statuses read
                        // before the stop are returned.
                        if (!isPolling && newIsPolling) {
                            //polling has been just restarted - reset the status map because it's possible that some
                            //existing interfaces have been removed in device configuration and as a result they are
                            //no longer provided by this device
                            ifIndexToStatusMap.clear();
                        }

                        isPolling = newIsPolling;
                    } catch (InvalidDataException | NoSuchFieldException e) {
                        // On a read failure, the polling state stays as it was.
                        LOGGER.warn("An exception occurred while reading interface polling start/stop data", e);
                    }
                }
            }
        }

        return ifIndexToStatusMap;
    }
}
