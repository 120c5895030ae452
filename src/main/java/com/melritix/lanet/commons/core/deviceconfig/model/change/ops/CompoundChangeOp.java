/*
 * Bundles an ordered list of change operations and applies them as one step. performChange feeds
 * the model returned by each op into the next, so later ops see the effects of earlier ones. The
 * list is fixed at construction and is returned by getChangeOps and used by equals and hashCode.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class CompoundChangeOp implements ChangeOp {
    private final ImmutableList<ChangeOp> changeOps;

    public CompoundChangeOp(ChangeOp... changeOps) {
        this.changeOps = CollectionUtils.toImmutableList(changeOps);
    }

    public CompoundChangeOp(List<ChangeOp> changeOps) {
        // The List constructor rejects null explicitly, while the varargs form hands its array
        // straight to the conversion.
        if (changeOps == null) {
            throw new IllegalArgumentException("changeOps is null");
        }
        this.changeOps = CollectionUtils.toImmutableList(changeOps);
    }

    public List<ChangeOp> getChangeOps() {
        return changeOps;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // Order matters here: with ops A then B, B runs on the model A returned. An empty list
        // returns the input model unchanged.
        for (ChangeOp op : changeOps) {
            model = op.performChange(model);
        }
        return model;
    }

    @Override
    public String toString() {
        return "CompoundChangeOp[changeOps=" + changeOps + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompoundChangeOp)) {
            return false;
        }
        CompoundChangeOp op = (CompoundChangeOp) o;
        return Objects.equals(changeOps, op.changeOps);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(changeOps);
    }
}
