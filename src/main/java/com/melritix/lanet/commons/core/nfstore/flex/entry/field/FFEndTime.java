/*
 * Date-time field bound to the LIVEACTION_SESSION_END_TIME element. newInstance keeps that
 * element, and compareTo orders by the Long object value, smaller values first.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

public class FFEndTime extends FFDateTime {
    public FFEndTime(byte[] value) {
        super(SnmpInfoElements.LIVEACTION_SESSION_END_TIME, value);
    }

    @Override
    public FlexFlowFieldValue<Long, Integer> newInstance(byte[] value) {
        return new FFEndTime(value);
    }

    @Override
    public int compareTo(FFDateTime o) {
        Long thisTime = getObjectValue();
        Long otherTime = o.getObjectValue();
        return thisTime.compareTo(otherTime);
    }

}
