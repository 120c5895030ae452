/*
 * An FFCount bound to the application-count info element, whose newInstance keeps that binding.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

public class FFApplicationCount extends FFCount {
    public FFApplicationCount(byte[] value) {
        super(SnmpInfoElements.LIVEACTION_APPLICATION_COUNT, value);
    }
    @Override
    public FlexFlowFieldValue<Long, Integer> newInstance(byte[] value) {
        return new FFApplicationCount(value);
    }

    @Override
    public int compareTo(FFCount o) {
        // Accepts any FFCount, not only application counts, and orders by the Long object value.
        Long thisTime = getObjectValue();
        Long otherTime = o.getObjectValue();

        return thisTime.compareTo(otherTime);
    }
}
