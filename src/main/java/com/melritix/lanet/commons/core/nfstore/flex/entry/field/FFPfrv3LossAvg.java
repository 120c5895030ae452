/*
 * Produces the average loss for the entry attached through setFlexDataEntry. The average comes
 * from the PFRV3_LOSS_AVERAGE extractor run on the entry's data record and is divided by 100. The
 * constructor's bytes play no part in the result. With no entry, or when the extractor gives
 * nothing, the value is 0.0. compareTo and toString compute the value again on every call.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

public class FFPfrv3LossAvg extends AbstractFlexFlowFieldValue<Double, Long> implements
                FlexFlowFieldDerivedValue<Double, Long>, Comparable<FFPfrv3LossAvg> {

        public FFPfrv3LossAvg(byte[] value) {
                super(value);
        }

        @Override
        public FFPfrv3LossAvg newInstance(byte[] value) {
                return new FFPfrv3LossAvg(value);
        }

        private FlexDataEntry entry;

        @Override
        public Double getObjectValue() {
                if (entry == null) {
                        return 0.0;
                }
                DataRecord dataRecord = entry.getDataRecord();
                // The extractor may give null for this record; that case, like a missing entry,
                // reports 0.0.
                Double avg = DataRecordExtractors.PFRV3_LOSS_AVERAGE.extract(dataRecord);
                if (avg == null) {
                        return 0.0;
                }
                // Divides by 100d so the result keeps its fraction: an extracted 250 becomes 2.5,
                // which toString prints as 2.500.
                return (avg / 100d);
        }

        @Override
        public Long getRawValue() {
                // There is no raw form for this derived value, so this returns null.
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
        public int compareTo(FFPfrv3LossAvg o) {
                Double thisBitRate = getObjectValue();
                Double otherBitRate = o.getObjectValue();

                // Compares the scaled averages with Double.compareTo, so an entry without data
                // ranks the same as a real 0.0.
                return thisBitRate.compareTo(otherBitRate);
        }

        @Override
        public String toString() {
                Double objectValue = getObjectValue();
                return String.format("%.3f", objectValue.floatValue());
        }

}
