/*
 * Compares a record's packet loss count, read through NetFlowEntryBusinessLogic, against a fixed
 * value using the given operator. It hands the value and operator to BaseFilter and supplies the
 * extraction and validity hooks that BaseFilter declares.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.flexsearch.filter.FilterOperable;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;

import net.jcip.annotations.Immutable;

/**
 * Accepts {@link FlexDataRecord}s whose packet loss count matches the value with given operator.
 */
@Immutable
public class PacketLossCountFilter extends BaseFilter<UnsignedInteger> {

    public PacketLossCountFilter(UnsignedInteger packetLossCountValue, FilterOperable operator) {
        super(packetLossCountValue, operator);
    }


    @Override
    public UnsignedInteger extractValueFromDataRecord(FlexDataRecord dataRecord) {
        UnsignedInteger valueFromRecord = NetFlowEntryBusinessLogic.getPacketLossCount(dataRecord);
        return valueFromRecord;
    }

    @Override
    public boolean isValidValue(UnsignedInteger valueFromRecord) {
        // A missing count, or one whose intValue is -1, is treated as not valid.
        if (valueFromRecord == null) {
            return false;
        }
        return valueFromRecord.intValue() != -1;
    }
}
