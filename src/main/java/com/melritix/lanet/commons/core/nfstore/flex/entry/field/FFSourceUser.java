/*
 * Source user field: an FFUser bound to the source-user info element.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

public class FFSourceUser extends FFUser {

    /**
     * @see #newInstance(byte[])
     */
    public FFSourceUser(byte[] value) {
        super(SnmpInfoElements.LIVEACTION_SOURCE_USER, value);
    }

    @Override
    public FlexFlowFieldValue<String, Integer> newInstance(final byte[] value) {
        // Copies always use the source-user element, matching the constructor.
        return new FFSourceUser(value);
    }
}
