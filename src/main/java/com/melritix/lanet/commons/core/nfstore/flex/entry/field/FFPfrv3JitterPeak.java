/*
 * Reads a jitter peak from the data record of an attached flex data entry and returns it as a
 * long, not from the byte array given to the constructor. A caller builds the value, attaches an
 * entry with setFlexDataEntry, and only then gets a real reading from getObjectValue. Before that,
 * or when the field is missing or unreadable, the value is 0. compareTo and toString both go
 * through getObjectValue on every call, so they reflect whatever entry is attached at that moment.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFPfrv3JitterPeak extends AbstractFlexFlowFieldValue<Long, Long> implements
                FlexFlowFieldDerivedValue<Long, Long>, Comparable<FFPfrv3JitterPeak> {
        private static final Logger LOGGER = LogManager.getLogger();

        public FFPfrv3JitterPeak(byte[] value) {
                super(value);
        }

        @Override
        public FFPfrv3JitterPeak newInstance(byte[] value) {
                return new FFPfrv3JitterPeak(value);
        }

        public FFPfrv3JitterPeak(int value) {
                super(FFDataHelper.intToByteArray(value));
        }

        /**
         * Set only through setFlexDataEntry; while it is null, getObjectValue returns 0 without
         * touching any record.
         */
        private FlexDataEntry entry;

        @Override
        public Long getObjectValue() {
                if (entry == null) {
                        return 0L;
                }
                // Stays 0 when the record has no such field, so callers cannot tell a missing
                // reading from a real zero.
                long peak = 0L;
                try {
                        UnsignedInteger lossSum = entry.getDataRecord().readFieldValueOrNull(
                                        SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK);
                        if (lossSum != null) {
                                peak = lossSum.longValue();
                        }
                } catch (InvalidDataException e) {
                        // An unreadable field is only logged at debug level and reported as 0; the
                        // exception is not passed on to the caller.
                        LOGGER.debug("", e);
                        return 0L;
                }
                return peak;
        }

        @Override
        public Long getRawValue() {
                // A derived value has no raw form, so callers get null here.
                return null;
        }

        @Override
        public void setFlexDataEntry(FlexDataEntry entry) {
                this.entry = entry;
        }

        @Override
        public void setInfoElementId(InfoElementId infoElementId) {
                // There is no InfoElementId for derived values to support
        }

        @Override
        public int compareTo(FFPfrv3JitterPeak o) {
                Long thisBitRate = getObjectValue();
                Long otherBitRate = o.getObjectValue();

                // Both sides are read again from their entries on each call, and an instance with
                // no entry compares as 0.
                return thisBitRate.compareTo(otherBitRate);
        }

        @Override
        public String toString() {
                Long objectValue = getObjectValue();
                // The whole-number peak is printed with three decimals, so a peak of 12 shows as
                // 12.000.
                return String.format("%.3f", objectValue.floatValue());
        }

}
