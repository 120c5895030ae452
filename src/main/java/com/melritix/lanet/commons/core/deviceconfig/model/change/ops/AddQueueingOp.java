/*
 * Attaches a Queueing to a class mapping: the mapping goes to the ChangeFeatureOp superclass, and
 * performChange passes the inherited mapping with the queueing to ConfigModel.addQueueing,
 * returning the resulting model. Equality needs both mapping and queueing to match.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;

/**
 * A change operation that adds a queueing mechanism to the config model.
 */
public final class AddQueueingOp extends ChangeFeatureOp {
    private final Queueing queueing;

    public AddQueueingOp(Mapping mapping, Queueing queueing) {
        super(mapping);

        // The queueing check goes through ValidationUtils rather than a local
        // IllegalArgumentException.
        ValidationUtils.checkNull(queueing);
        this.queueing = queueing;
    }

    public Queueing getQueueing() {
        return queueing;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.addQueueing(mapping, queueing);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AddQueueingOp)) return false;
        AddQueueingOp that = (AddQueueingOp) o;

        return this.mapping.equals(that.mapping) &&
               this.queueing.equals(that.queueing);
    }

    @Override
    public int hashCode() {
        // The two hashes are summed with int wrap-around; for example 5 and 7 give 12, and ops
        // equal on both fields always give the same sum.
        return mapping.hashCode() + queueing.hashCode();
    }

    @Override
    public String toString() {
        return "AddQueueingOp=[" +
                "mapping=" + mapping +
                ",queueing=" + queueing +
                "]";
    }
}
