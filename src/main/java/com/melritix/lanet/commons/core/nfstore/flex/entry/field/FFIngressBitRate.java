/*
 * Derives an ingress bit rate for a flow record from the data entry attached through
 * setFlexDataEntry, not from the field's own bytes, so getRawValue returns null. getObjectValue
 * picks one of two sources. For a NetFlowEntry that carries a duration, it reads the inbound byte
 * count from the record and hands it, with the duration, to NFUtils.computeBitRate. Otherwise it
 * takes the per-millisecond inbound bit rate extracted from the record. Ordering and toString both
 * work on that derived number.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFIngressBitRate extends AbstractFlexFlowFieldValue<Double, Long> implements FlexFlowFieldDerivedValue<Double, Long>, Comparable<FFIngressBitRate> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set by setFlexDataEntry; until then getObjectValue returns 0.
     */
    private FlexDataEntry entry;

    public FFIngressBitRate(byte[] value) {
        super(value);
    }

    @Override
    public FFIngressBitRate newInstance(byte[] value) {
        return new FFIngressBitRate(value);
    }

    @Override
    public Double getObjectValue() {
        if (entry == null) {
            return 0d;
        }
        double bitRate = 0D;
        // The template's flow version decides which info element stands for inbound bytes when the
        // byte count is read below.
        FlowVersion flowVersion = entry.getDataRecord().getTemplate().getFlowVersion();
        if (entry instanceof NetFlowEntry && null != ((NetFlowEntry) entry).getDuration()) { // we are in Netflow mode
            UnsignedLong byteValue = new UnsignedLong(0L);
            // A failed read is logged and the count keeps its starting value of zero, so the rate
            // is computed from 0 bytes and no exception is thrown.
            try {
                byteValue = (UnsignedLong) entry.getDataRecord().readFieldValue(SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.IN_BYTES));
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                LOGGER.error("unable to read inbytes", e);
            }
            bitRate = NFUtils.computeBitRate(byteValue.longValue(), ((NetFlowEntry) entry).getDuration().longValue());
        } else { // we are in Flow mode
            // A null extraction leaves bitRate at 0, so the method never returns null.
            Float inBitRate = DataRecordExtractors.IN_BIT_RATE_PER_MILLI.extract(entry.getDataRecord());
            if (inBitRate != null) {
                bitRate = inBitRate;
            }
        }
        return bitRate;
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // Nothing to do
    }

    @Override
    public Long getRawValue() {
        return null;
    }

    /**
     * Each side is recomputed from its entry on every call, because the derived value is not
     * cached.
     */
    @Override
    public int compareTo(FFIngressBitRate o) {
        // Value to compare is bit rate
        Double thisBitRate = getObjectValue();
        Double otherBitRate = o.getObjectValue();
        return thisBitRate.compareTo(otherBitRate);
    }

    @Override
    public String toString() {
        // The derived rate is narrowed to float before formatting.
        return NFResources.formatBPS(getObjectValue().floatValue());
    }

}
