/*
 * Removes an RMON event from a ConfigModel, identified by its numeric id. Any int is accepted as
 * the id, including zero and negative values, and that one value drives removal, equality and
 * hashing.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

public final class RemoveRmonEventOp implements ChangeOp {
    private final int eventId;

    public RemoveRmonEventOp(int eventId) {
        this.eventId = eventId;
    }

    public int getEventId() {
        return eventId;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeRmonEvent(eventId);
    }

    @Override
    public String toString() {
        return "RemoveRmonEventOp[eventId=" + eventId + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemoveRmonEventOp)) {
            return false;
        }

        RemoveRmonEventOp op = (RemoveRmonEventOp) o;
        return eventId == op.eventId;
    }

    @Override
    public int hashCode() {
        // Returning the id directly keeps hashing consistent with equals, so event 12 hashes to
        // 12.
        return eventId;
    }
}
