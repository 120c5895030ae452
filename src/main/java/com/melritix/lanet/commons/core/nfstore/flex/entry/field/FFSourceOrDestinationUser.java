/*
 * A user-name field bound to the combined source-or-destination user element. newInstance yields
 * this subclass rather than a plain FFUser.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

public class FFSourceOrDestinationUser extends FFUser {

    public FFSourceOrDestinationUser(byte[] value) {
        super(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED, value);
    }

    @Override
    public FlexFlowFieldValue<String, Integer> newInstance(byte[] value) {
        return new FFSourceOrDestinationUser(value);
    }
}
