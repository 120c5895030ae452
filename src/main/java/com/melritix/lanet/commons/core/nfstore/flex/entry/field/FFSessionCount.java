/*
 * A session count field: an FFCount bound to the session count element, with newInstance returning
 * this subclass.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

public class FFSessionCount extends FFCount {

    public FFSessionCount(byte[] value) {
        super(SnmpInfoElements.LIVEACTION_SESSION_COUNT, value);
    }

    @Override
    public FlexFlowFieldValue<Long, Integer> newInstance(byte[] value) {
        return new FFSessionCount(value);
    }

    @Override
    public int compareTo(FFCount o) {
        Long thisTime = getObjectValue();
        Long otherTime = o.getObjectValue();
        return thisTime.compareTo(otherTime);
    }
}
