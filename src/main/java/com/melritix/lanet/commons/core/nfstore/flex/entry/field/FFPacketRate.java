/*
 * A derived field that computes a packets-per-second rate from the flow entry rather than from its
 * own bytes, so setFlexDataEntry must be called first; until then the value is 0.0. getRawValue
 * returns null, and compareTo orders by the computed rate, recomputing it on every call.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.Algorithms;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

public class FFPacketRate extends AbstractFlexFlowFieldValue<Double, Long> implements FlexFlowFieldDerivedValue<Double, Long>, Comparable<FFPacketRate> {

    private FlexDataEntry entry;

    public FFPacketRate(byte[] value) {
        super(value);
    }

    @Override
    public FFPacketRate newInstance(final byte[] value) {
        return new FFPacketRate(value);
    }

    @Override
    public Double getObjectValue() {
        if (entry == null) {
            return 0.0;
        }

        double packetRate = 0.0;
        // NetFlow entries with a duration divide the outgoing packet count over that duration;
        // every other entry, including a NetFlow entry without a duration, uses the packet rate
        // extracted from the data record.
        if ((entry instanceof NetFlowEntry) && (null != ((NetFlowEntry)entry).getDuration())) {
            final Long packets = NetFlowEntryBusinessLogic.getOutPackets(entry.getFlexDataRecord());
            packetRate = Algorithms.computePacketRatePerSecond(packets, ((NetFlowEntry)entry).getDuration());
        } else {
            final Double packetRatePerSecond = DataRecordExtractors.PACKET_RATE_PER_SECOND.extract(entry.getDataRecord());
            // When the extractor returns null the rate stays at 0.0 instead of failing.
            if (packetRatePerSecond != null) {
                packetRate = packetRatePerSecond.doubleValue();
            }
        }

        return packetRate;

    }

    @Override
    public Long getRawValue() {
        return null;
    }

    @Override
    public int compareTo(final FFPacketRate o) {
        // Neither rate is cached, so each comparison computes both sides again from their entries.
        final Double thisPacketRate = getObjectValue();
        final Double otherPacketRate = o.getObjectValue();

        return thisPacketRate.compareTo(otherPacketRate);
    }

    @Override
    public void setFlexDataEntry(final FlexDataEntry entry) {
        this.entry = entry;
    }

    @Override
    public void setInfoElementId(final InfoElementId infoElementId) {
        // Nothing
    }
}
