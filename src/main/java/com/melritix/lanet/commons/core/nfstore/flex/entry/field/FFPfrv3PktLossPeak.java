/*
 * Reads a packet loss peak field from the data record of an attached flex data entry and turns it
 * into a double by dividing by 100. Only the entry set through setFlexDataEntry feeds the value;
 * the constructor's bytes do not. No entry, a missing field, or a field that cannot be read all
 * give 0.0. compareTo and toString recompute through getObjectValue each time they run.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFPfrv3PktLossPeak extends AbstractFlexFlowFieldValue<Double, Long> implements
                FlexFlowFieldDerivedValue<Double, Long>, Comparable<FFPfrv3PktLossPeak> {
        private static final Logger LOGGER = LogManager.getLogger();

        public FFPfrv3PktLossPeak(byte[] value) {
                super(value);
        }

        @Override
        public FFPfrv3PktLossPeak newInstance(byte[] value) {
                return new FFPfrv3PktLossPeak(value);
        }

        /**
         * Set only by setFlexDataEntry; while it is null, getObjectValue returns 0.0 without
         * reading anything.
         */
        private FlexDataEntry entry;

        @Override
        public Double getObjectValue() {
                if (entry == null) {
                        return 0.0;
                }
                // Stays 0 if the record lacks the field, which then scales to 0.0.
                long percent = 0L;
                try {
                        UnsignedInteger lossPercent = entry.getDataRecord().readFieldValueOrNull(
                                        SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK);
                        if (lossPercent != null) {
                                percent = lossPercent.longValue();
                        }
                } catch (InvalidDataException e) {
                        // A read failure is logged at debug level and reported as 0.0 instead of
                        // being thrown to the caller.
                        LOGGER.debug("", e);
                        return 0.0;
                }
                // Dividing by 100d keeps the fraction: a stored 5 gives 0.05, which toString
                // prints as 0.050.
                return (percent / 100d);
        }

        @Override
        public Long getRawValue() {
                // A derived value has no raw form, so this is null.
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
        public int compareTo(FFPfrv3PktLossPeak o) {
                Double thisBitRate = getObjectValue();
                Double otherBitRate = o.getObjectValue();

                // Orders by the scaled values each side reads from its own entry at call time.
                return thisBitRate.compareTo(otherBitRate);
        }

        @Override
        public String toString() {
                Double objectValue = getObjectValue();
                return String.format("%.3f", objectValue.floatValue());
        }

}
