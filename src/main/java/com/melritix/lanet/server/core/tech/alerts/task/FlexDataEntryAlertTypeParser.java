/*
 * Decides an AggregationAlertType for a device, using a strict precedence in which a positive high
 * CPU/memory alert count wins, then a positive general alert count, then the mapped device status.
 * One overload takes the two counts directly. The other reads the counts and the status from the
 * fields of a flex data entry, logs any field it cannot read, and falls through to the next rule.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexDataEntryAlertTypeParser {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Order of precedence: CPU/Memory, alerts
     */
    public AggregationAlertType getAlertType(final Long highCpuMemoryAlertsCount, final Long alertsCount) {
        // A null or zero CPU/memory count falls through. alertsCount is unboxed in the comparison,
        // so it must be non-null. Zero counts give GOOD.
        AggregationAlertType currentAlertType;
        if (highCpuMemoryAlertsCount != null && highCpuMemoryAlertsCount > 0) {
            currentAlertType = AggregationAlertType.HIGH_CPU_MEMORY_USAGE;
        } else if (alertsCount > 0) {
            currentAlertType = AggregationAlertType.WARNING;
        } else {
            currentAlertType = AggregationAlertType.GOOD;
        }
        return currentAlertType;
    }

    /**
     * Order of precedence: CPU/Memory, alerts, device status
     *
     * @see StatusIndicator
     */
    public AggregationAlertType getAlertType(final FlexDataEntry flexDataEntry) {
        // NO_DATA is the result when no rule assigns a type, for example when every field is
        // unreadable.
        AggregationAlertType currentAlertType = AggregationAlertType.NO_DATA;

        // Stays null if the field cannot be read, and the method then goes on to the alert count
        // instead of failing.
        Long highCpuMemoryAlertsCount = null;
        try {
            final UnsignedLong cpuMemAlerts = flexDataEntry.getDataRecord()
                    .readFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS);
            highCpuMemoryAlertsCount = cpuMemAlerts.longValue();
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            LOGGER.error("Unable to read the cpu/memory field", e);
        }

        if (highCpuMemoryAlertsCount != null && highCpuMemoryAlertsCount > 0) {
            currentAlertType = AggregationAlertType.HIGH_CPU_MEMORY_USAGE;
        } else {
            // The general alert count is taken from the TOTAL_FLOWS_EXP field of the record.
            Long alertsCount = null;
            try {
                final UnsignedLong allAlertsCount = flexDataEntry.getDataRecord()
                        .readFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP);
                alertsCount = allAlertsCount.longValue();
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                LOGGER.error("Unable to read the cpu/memory field", e);
            }
            if (alertsCount != null && alertsCount > 0) {
                currentAlertType = AggregationAlertType.WARNING;
            } else {
                // Defaults to INVALID, so an unreadable status maps to NO_DATA.
                StatusIndicator statusIndicator = StatusIndicator.INVALID;
                try {
                    final UnsignedInteger statusInteger = flexDataEntry.getDataRecord()
                            .readFieldValue(SnmpInfoElements.LIVEACTION_STATUS_MAPPED);
                    statusIndicator = StatusIndicator.getEnumForPriority(statusInteger.intValue());
                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.error("Unable read the status field", e);
                }
                try {
                    // The status decides only when both counts are zero or unreadable. CRITICAL
                    // maps to HIGH_CPU_MEMORY_USAGE, WARNING to WARNING, UNAVAILABLE and INVALID
                    // to NO_DATA, and GOOD to GOOD. For example, counts of 0 and 0 with a WARNING
                    // status give WARNING. Any constant not listed leaves NO_DATA.
                    switch (statusIndicator) {
                        case CRITICAL:
                            currentAlertType = AggregationAlertType.HIGH_CPU_MEMORY_USAGE;
                            break;
                        case WARNING:
                            currentAlertType = AggregationAlertType.WARNING;
                            break;
                        case UNAVAILABLE:
                        case INVALID:
                            currentAlertType = AggregationAlertType.NO_DATA;
                            break;
                        case GOOD:
                            currentAlertType = AggregationAlertType.GOOD;
                            break;
                    }
                } catch (final IllegalArgumentException e) {
                    LOGGER.error("Unable to convert the status to an enum", e);
                }
            }
        }

        return currentAlertType;
    }

}
