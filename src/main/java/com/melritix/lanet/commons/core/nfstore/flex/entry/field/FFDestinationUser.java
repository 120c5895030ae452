/*
 * FFUser fixed to the destination user element.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

public class FFDestinationUser extends FFUser {

    public FFDestinationUser(byte[] value) {
        super(SnmpInfoElements.LIVEACTION_DESTINATION_USER, value);
    }

    @Override
    public FlexFlowFieldValue<String, Integer> newInstance(byte[] value) {
        return new FFDestinationUser(value);
    }
}
