/*
 * Session start time field: an FFDateTime bound to the session-start-time element and ordered by
 * its time value.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

public class FFStartTime extends FFDateTime {

    /**
     * @see #newInstance(byte[])
     */
    public FFStartTime(byte[] value) {
        super(SnmpInfoElements.LIVEACTION_SESSION_START_TIME, value);
    }

    @Override
    public FlexFlowFieldValue<Long, Integer> newInstance(final byte[] value) {
        return new FFStartTime(value);
    }

    /**
     * Both times must be non-null, since Long.compareTo is called on one and given the other.
     */
    @Override
    public int compareTo(final FFDateTime o) {
        final Long thisTime = getObjectValue();
        final Long otherTime = o.getObjectValue();
        return thisTime.compareTo(otherTime);
    }
}
