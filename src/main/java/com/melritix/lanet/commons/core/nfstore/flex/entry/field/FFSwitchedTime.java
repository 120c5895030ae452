/*
 * Holds a switch-time flow field and turns its raw counter into an absolute time using the
 * attached FlexDataEntry and its record. getObjectValue takes the first source available: the
 * record's system uptime, then the record's system time together with the info element id, then
 * the raw bytes. A computed time is cached and never recomputed, so setFlexDataEntry and
 * setInfoElementId must be called before the first getObjectValue.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFSwitchedTime extends AbstractFlexFlowFieldValue<Long, Integer>
        implements FlexFlowFieldDerivedValue<Long, Integer>, Comparable<FFSwitchedTime> {

    private static final Logger LOGGER = LogManager.getLogger();

    private FlexDataEntry entry;
    /**
     * Tells a last-switched field from a first-switched one when the system-time path is taken.
     */
    private InfoElementId infoElementId;

    private Long switchTime;
    private String timeString;

    public FFSwitchedTime(byte[] value) {
        super(value);
    }

    public FFSwitchedTime(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    public FFSwitchedTime(long value) {
        super(FFDataHelper.longToByteArray(value));
        // Only this constructor presets the time, so getObjectValue returns the given long without
        // consulting any entry.
        this.switchTime = value;
    }

    @Override
    public FFSwitchedTime newInstance(final byte[] value) {
        return new FFSwitchedTime(value);
    }

    @Override
    public void setFlexDataEntry(final FlexDataEntry entry) {
        this.entry = entry;
    }

    @Override
    public void setInfoElementId(final InfoElementId infoElementId) {
        this.infoElementId = infoElementId;
    }

    @Override
    public Long getObjectValue() {
        if (switchTime == null) {
            // Without an entry the raw value is returned but not cached, so attaching an entry
            // later still changes the result.
            if (entry == null) {
                // No entry
                return FFDataHelper.byteArrayToLong(getByteValue());
            }
            long flowClockTime = entry.getTime();
            long rawSwitchTimeValue = FFDataHelper.byteArrayToLong(getByteValue());
            DataRecord dataRecord = entry.getDataRecord();
            Long systemUpTime = dataRecord.getSystemUptimeMillis();
            if (systemUpTime != null) {
                // Estimate real time using system up time
                switchTime = rawSwitchTimeValue + (flowClockTime - systemUpTime);
            }

            if (switchTime == null) {
                Long systemTime = dataRecord.getSystemTimeMillis();
                // With a system time, a last-switched field takes it directly, a first-switched
                // field is offset from the record's last-switched value, and any other id or a
                // missing last-switched value falls through to the raw value.
                if (systemTime != null) {
                    // Set switch time value
                    if (SnmpInfoElements.LAST_SWITCHED.getId().equals(infoElementId)) {
                        switchTime = systemTime;
                    }
                    if (SnmpInfoElements.FIRST_SWITCHED.getId().equals(infoElementId)) {
                        try {
                            UnsignedInteger lastSwitchedTimeUnsignedValue = entry.getDataRecord()
                                    .readFieldValueOrNull(SnmpInfoElements.LAST_SWITCHED);
                            if (lastSwitchedTimeUnsignedValue != null) {
                                Long lastSwitchedTime = lastSwitchedTimeUnsignedValue.longValue();
                                // Compute first switched offsetting from the last switched time
                                // = now - (last-switched - first-switched)
                                switchTime = systemTime - (lastSwitchedTime - rawSwitchTimeValue);
                            }
                        }
                        catch (InvalidDataException e) {
                            // A failed read is logged, and the raw value is then used.
                            LOGGER.error("", e);
                        }
                    }
                }
            }

            if (switchTime == null) {
                // Otherwise assign raw value
                switchTime = FFDataHelper.byteArrayToLong(getByteValue());
            }
        }
        return this.switchTime;
    }

    @Override
    public Integer getRawValue() {
        // Four bytes are read as an int; any other length is read as a long and narrowed to its
        // low 32 bits.
        return getByteValue().length == 4 ? FFDataHelper.byteArrayToInt(getByteValue())
                : ((int) FFDataHelper.byteArrayToLong(getByteValue()));
    }

    @Override
    public int compareTo(final FFSwitchedTime o) {
        final Long thisTime = getObjectValue();
        final Long otherTime = o.getObjectValue();
        return thisTime.compareTo(otherTime);
    }

    @Override
    public String toString() {
        if (timeString == null) {
            // The text is cached from the first call, so calling toString before an entry is
            // attached keeps the text of the raw value.
            timeString = NFResources.getFormattedTimeForSwitchTime(getObjectValue());
        }
        return timeString;
    }
}
