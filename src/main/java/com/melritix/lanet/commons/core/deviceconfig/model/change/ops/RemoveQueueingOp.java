/*
 * Removes a Queueing entity under a given Mapping from a ConfigModel. The mapping goes to the
 * ChangeFeatureOp superclass, which keeps it in the inherited mapping field. The queueing is
 * passed to ValidationUtils.checkNull and kept in this class. performChange, equals and hashCode
 * each use both values.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;

public final class RemoveQueueingOp extends ChangeFeatureOp {
    private final Queueing queueing;

    public RemoveQueueingOp(Mapping mapping, Queueing queueing) {
        super(mapping);
        ValidationUtils.checkNull(queueing);

        this.queueing = queueing;
    }

    public Queueing getQueueing() {
        return queueing;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeQueueing(mapping, queueing);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof RemoveQueueingOp)) {
            return false;
        }

        RemoveQueueingOp op = (RemoveQueueingOp) object;
        return mapping.equals(op.mapping) && queueing.equals(op.queueing);
    }

    @Override
    public int hashCode() {
        // The sum wraps on int overflow, so Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE, which
        // is still a usable hash.
        return mapping.hashCode() + queueing.hashCode();
    }

    @Override
    public String toString() {
        return "RemoveQueueingOp=[mapping=" + mapping + ",queueing=" + queueing + "]";
    }

}
