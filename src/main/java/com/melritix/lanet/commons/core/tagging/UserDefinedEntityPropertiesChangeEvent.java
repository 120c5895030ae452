/*
 * Event sent to change listeners, pairing the source with the list of change operations; the list
 * is stored and returned as given.
 */
package com.melritix.lanet.commons.core.tagging;

import java.util.EventObject;
import java.util.List;

@SuppressWarnings("serial")
public class UserDefinedEntityPropertiesChangeEvent extends EventObject {

    private final List<UserDefinedEntityPropertyChangeOp> changeOps;

    public UserDefinedEntityPropertiesChangeEvent(final Object source, final List<UserDefinedEntityPropertyChangeOp> changeOps) {
        super(source);

        this.changeOps = changeOps;
    }

    public List<UserDefinedEntityPropertyChangeOp> getChangeOps() {
        return changeOps;
    }
}
