/*
 * Decides whether one device is up or down from its most recent SNMP device-stat and poll-error
 * records. call() picks how many recent polls to examine from the device's polling interval and
 * asks LatestDataRecordQueryUtils for a matching time range. It then reads every record in that
 * range into a map of poll time to an up flag. Only the newest N poll times are checked: if any of
 * them is up, the result is NORMAL, otherwise DOWN. A range with no records also yields NORMAL.
 * Because the class is a Callable, it can be handed to an executor; each call opens and closes its
 * own iterator and keeps no state between calls.
 */
package com.melritix.lanet.server.core.tech.basic;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.poller.domain.SnmpPollErrorCode;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceStatusQueryTask implements Callable<QosNodeStatus> {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final boolean DEBUG_LOGGING = false;

    private final DeviceSerial deviceSerial;
    private final SdfConfigManager configManager;
    private final FlowStore snmpStore;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;

    public DeviceStatusQueryTask(final DeviceSerial deviceSerial, final FlowStore snmpStore, final SdfConfigManager configManager,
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
     * Shorter polling intervals check more samples, so a few missed polls at a fast rate do not
     * mark the device down. Example: a device polled every 20 s falls in the first branch and
     * checks 3 samples, while a device polled every 5 minutes checks only its latest sample.
     */
    private int getNumberOfSamplesToCheck() {
        long pollingInterval = LatestDataRecordQueryUtils.getPollingIntervalForDevice(deviceSerial, configManager);
        if (pollingInterval <= PollingInterval.THIRTY_SECONDS.getMillis()) {
            return 3;//check up to 3 samples for 30 second polling interval
        } else if (pollingInterval <= PollingInterval.ONE_MINUTE.getMillis()) {
            return 2;//check up to 2 samples for one minute polling interval
        } else {
            return 1;//check 1 sample for longer polling intervals
        }
    }

    private void debugQuery() {
        final long NOW_MILLIS = System.currentTimeMillis() + 1000L;
        final long END_TIME_MILLIS = NOW_MILLIS;
        final long START_TIME_MILLIS = END_TIME_MILLIS - (1 * 60 * 60L * 1000L);
        LongRange queryTimeRange = new LongRange(START_TIME_MILLIS, END_TIME_MILLIS);
        ResourceIterator<DataRecord> recordIterator =
                SnmpStoreQueryUtil.queryDeviceStatError(snmpStore, snmpStoreSchemaVersionManager, Arrays.asList(deviceSerial), queryTimeRange.getStart(),
                        queryTimeRange.getEnd());
        TreeMap<Long, Boolean> pollTimeDeviceUpStatusMap = new TreeMap<Long, Boolean>();
        DeviceInfo deviceInfo = configManager.getDeviceInfo(this.deviceSerial);
        String systemNameOrSerial = deviceInfo != null ? deviceInfo.getSystemName() : deviceSerial.getSerialString();
        long lastPacketTimestamp = 0L;
        int recordsProcessed = 0;
        try {
            while (recordIterator.hasNext()) {
                DataRecord dataRecord = recordIterator.next();
                final long pollTime = dataRecord.getTimeMillis();
                pollTimeDeviceUpStatusMap.put(pollTime, true);
                recordsProcessed++;
                if (dataRecord.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR.getId())) {
                    try {
                        Integer errorCode = dataRecord.readFieldValue(SnmpInfoElements.DEVICE_POLL_ERROR);
                        if (errorCode == SnmpPollErrorCode.DEVICE_DOWN_ERROR.getValue()) {
                            pollTimeDeviceUpStatusMap.put(pollTime, false);
                        }
                    } catch (InvalidDataException | NoSuchFieldException e) {
                        LOGGER.warn("Invalid data while querying for device poll error data", e);
                    }
                }
            }
        } finally {
            IoUtils.tryClose(recordIterator);
        }
        pollTimeDeviceUpStatusMap.entrySet().iterator();
    }

    @Override
    public QosNodeStatus call() {
        final int NUMBER_SAMPLES_TO_CHECK = getNumberOfSamplesToCheck();
        // The range comes from the helper and is sized by the sample count, so it should cover at
        // least that many recent polls.
        LongRange queryTimeRange = LatestDataRecordQueryUtils.getQueryTimeRange(this.deviceSerial, configManager, snmpStore, NUMBER_SAMPLES_TO_CHECK);
        ResourceIterator<DataRecord> recordIterator =
                SnmpStoreQueryUtil.queryDeviceStatError(snmpStore, snmpStoreSchemaVersionManager, Arrays.asList(deviceSerial), queryTimeRange.getStart(),
                        queryTimeRange.getEnd());
        TreeMap<Long, Boolean> pollTimeDeviceUpStatusMap = new TreeMap<Long, Boolean>();
        // The system name is used only to make the warning readable; without device info it falls
        // back to the serial string.
        DeviceInfo deviceInfo = configManager.getDeviceInfo(this.deviceSerial);
        String systemNameOrSerial = deviceInfo != null ? deviceInfo.getSystemName() : deviceSerial.getSerialString();
        // This empty check happens before the try/finally, so the iterator must be closed here
        // before the early return. Having no records counts as NORMAL rather than DOWN, and a
        // warning is logged.
        if (!recordIterator.hasNext()) {
            LOGGER.warn("No device poll error or cpu records retrieved for " + systemNameOrSerial + "(" + deviceSerial.getSerialString() + ") during "
                    + NFResources.getFormattedDateTimeRange(queryTimeRange.getStart(), queryTimeRange.getEnd()));
            IoUtils.tryClose(recordIterator);
            return QosNodeStatus.NORMAL;
        }
        try {
            while (recordIterator.hasNext()) {
                DataRecord dataRecord = recordIterator.next();
                final long pollTime = dataRecord.getTimeMillis();
                // Each record first marks its poll time as up, and it is marked down only if this
                // same record carries DEVICE_DOWN_ERROR. Because put overwrites, when several
                // records share a poll time, the record read last decides that time's flag.
                pollTimeDeviceUpStatusMap.put(pollTime, true);
                if (dataRecord.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR.getId())) {
                    try {
                        Integer errorCode = dataRecord.readFieldValue(SnmpInfoElements.DEVICE_POLL_ERROR);
                        if (errorCode == SnmpPollErrorCode.DEVICE_DOWN_ERROR.getValue()) {
                            pollTimeDeviceUpStatusMap.put(pollTime, false);
                        }
                    } catch (InvalidDataException | NoSuchFieldException e) {
                        // A poll-error field that cannot be read is logged and skipped, so that
                        // poll time stays marked up.
                        LOGGER.warn("Invalid data while querying for device poll error data", e);
                    }
                }
            }
        } finally {
            IoUtils.tryClose(recordIterator);
        }
        // drop the oldest polls until only the latest samples remain; any of them being up means normal
        Iterator<Map.Entry<Long, Boolean>> iterator = pollTimeDeviceUpStatusMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Boolean> entry = iterator.next();
            // The TreeMap iterates from the oldest time to the newest, and each entry is removed
            // after it is examined, so the size falls to N only when the newest N remain. Example:
            // with N = 2 and flags [up, up, down, down] from oldest to newest, the first two
            // entries are removed while the size is 4 and then 3. The last two are both down, so
            // nothing returns early.
            if (pollTimeDeviceUpStatusMap.size() <= NUMBER_SAMPLES_TO_CHECK) {
                Boolean deviceStatus = entry.getValue();
                if (Boolean.TRUE.equals(deviceStatus)) {
                    return QosNodeStatus.NORMAL;
                }
            }
            iterator.remove();
        }
        // Reached only when none of the newest N poll times were marked up; by then every entry
        // has been removed from the map.
        return QosNodeStatus.DOWN;
    }

    private Object buildResultsMessage(TreeMap pollTimeDeviceUpStatusMap) {
        return "Device Status Query Results for " + deviceSerial.getSerialString() + ": " + pollTimeDeviceUpStatusMap;
    }

    private Object buildNoProcessedMessage(final String systemNameOrSerial, LongRange queryTimeRange, final long lastPacketTimestamp) {
        return "No device status records processed for " + systemNameOrSerial + "(" + deviceSerial.getSerialString() + ") during "
                + NFResources.getFormattedDateTimeRange(queryTimeRange.getStart(), queryTimeRange.getEnd()) + "(" + queryTimeRange.getStart() + "-"
                + queryTimeRange.getEnd() + "), lastPacketTimestamp=" + NFResources.getFormattedDateTime(lastPacketTimestamp) + "(" + lastPacketTimestamp
                + ")";
    }

    private Object buildProcessedCountMessage(final int recordsProcessedFinal) {
        return recordsProcessedFinal + " data records processed for device status on " + deviceSerial.getSerialString();
    }

    private Object buildNoRetrievedMessage(String systemNameOrSerial, LongRange queryTimeRange, long lastPacketTimestamp) {
        return "No device status records retrieved for " + systemNameOrSerial + "(" + deviceSerial.getSerialString() + ") during "
                + NFResources.getFormattedDateTimeRange(queryTimeRange.getStart(), queryTimeRange.getEnd()) + "(" + queryTimeRange.getStart() + "-"
                + queryTimeRange.getEnd() + "), lastPacketTimestamp=" + NFResources.getFormattedDateTime(lastPacketTimestamp) + "(" + lastPacketTimestamp
                + ")";
    }
}
