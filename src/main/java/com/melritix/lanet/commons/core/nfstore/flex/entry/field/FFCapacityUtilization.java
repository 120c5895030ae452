/*
 * Derives the output capacity utilization of a flow from the entry attached through
 * setFlexDataEntry. The output bytes, a duration and a capacity in Kbps read from the data record
 * are passed to NFUtils.computeCapacityUtilization. The duration comes from a NetFlowEntry when it
 * has one, otherwise from the record's duration extractor. A missing capacity is passed on as 0,
 * while one that fails to read makes the value 0 outright. compareTo orders numerically and
 * toString prints three decimals.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Average output utilization, computed from the output bytes, the flow duration and the site capacity (Kbps).
 * The capacity may be missing for the device.
 */
public class FFCapacityUtilization extends AbstractFlexFlowFieldValue<Double, Long> implements FlexFlowFieldDerivedValue<Double, Long>, Comparable<FFCapacityUtilization> {

    private static final Logger LOGGER = LogManager.getLogger();

    private FlexDataEntry entry;

    public FFCapacityUtilization(byte[] value) {
        super(value);
    }

    @Override
    public FFCapacityUtilization newInstance(byte[] value) {
        return new FFCapacityUtilization(value);
    }

    @Override
    public Double getObjectValue() {
        if (entry == null) {
            return 0D;
        }

        // lastSwitched carries the flow duration rather than a timestamp, and firstSwitched is
        // never changed from 0.
        long lastSwitched = 0;
        long firstSwitched = 0;
        if (entry instanceof NetFlowEntry && null != ((NetFlowEntry) entry).getDuration()) {
            lastSwitched = ((NetFlowEntry) entry).getDuration();
        } else {
            lastSwitched = DataRecordExtractors.FLOW_DURATION_MILLIS.extract(entry.getDataRecord());
        }

        final long totalBytes = NetFlowEntryBusinessLogic.getOutByte(entry.getFlexDataRecord());

        // Stays 0 when the record has no capacity field, and the helper is still called with it.
        long capacityKbps = 0;
        try {
            final UnsignedLong siteCapacityKbps = entry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.LIVEACTION_CAPACITY);
            if (siteCapacityKbps != null) {
                capacityKbps = siteCapacityKbps.longValue();
            }
        } catch (InvalidDataException e) {
            // A read failure is logged at debug level only, and the helper is skipped entirely.
            LOGGER.debug("", e);
            return 0D;
        }

        final double capacityUtilized = NFUtils.computeCapacityUtilization(totalBytes, lastSwitched, firstSwitched, capacityKbps);

        return capacityUtilized;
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
    public int compareTo(FFCapacityUtilization o) {
        final Double thisBitRate = getObjectValue();
        final Double otherBitRate = o.getObjectValue();
        return thisBitRate.compareTo(otherBitRate);
    }

    @Override
    public String toString() {
        final Double objectValue = getObjectValue();
        // Example: 0.12345 prints as "0.123"; the decimal separator follows the default locale.
        return String.format("%.3f", objectValue.floatValue());
    }

}
