/*
 * Derives a bit rate from the entry attached through setFlexDataEntry, and the stored bytes are
 * not used. For a NetFlowEntry with a duration the rate is computed by NFUtils from the output
 * byte count and that duration; otherwise a per-millisecond rate is read from the data record,
 * with 0 when it is absent. compareTo orders numerically and toString formats the same value
 * through NFResources.formatBPS.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

public class FFBitRate extends AbstractFlexFlowFieldValue<Double, Long> implements FlexFlowFieldDerivedValue<Double, Long>, Comparable<FFBitRate> {

    /**
     * Source of every computed value; while it is null the rate is 0.
     */
    private FlexDataEntry entry;

    public FFBitRate(byte[] value) {
        super(value);
    }

    @Override
    public FFBitRate newInstance(byte[] value) {
        return new FFBitRate(value);
    }

    @Override
    public Double getObjectValue() {
        if (entry == null) {
            return 0D;
        }

        double bitRate = 0D;
        // Entries that are not NetFlowEntry, or have no duration, fall through to the record
        // extractor.
        if (entry instanceof NetFlowEntry && ((NetFlowEntry) entry).getDuration() != null) {
            final long outByte = NetFlowEntryBusinessLogic.getOutByte(entry.getFlexDataRecord());
            bitRate = NFUtils.computeBitRate(outByte, ((NetFlowEntry) entry).getDuration());
        } else {
            final Float bitRatePerMilli = DataRecordExtractors.BIT_RATE_PER_MILLI.extract(entry.getDataRecord());
            if (bitRatePerMilli != null) {
                // A null extraction leaves the rate at 0, so getObjectValue never returns null.
                bitRate = bitRatePerMilli;
            }
        }
        return bitRate;
    }

    @Override
    public Long getRawValue() {
        return null;
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // nothing done
    }

    @Override
    public int compareTo(FFBitRate o) {
        final Double thisBitRate = getObjectValue();
        final Double otherBitRate = o.getObjectValue();
        return thisBitRate.compareTo(otherBitRate);
    }

    @Override
    public String toString() {
        // The value is narrowed to float before formatting.
        return NFResources.formatBPS(getObjectValue().floatValue());
    }

}
