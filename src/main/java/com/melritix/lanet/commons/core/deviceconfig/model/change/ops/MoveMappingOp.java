package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;

import java.util.Objects;

/**
 * Has the same fields as InsertMappingOp but passes them to moveMapping. The instanceof check
 * keeps an insert and a move with equal fields unequal.
 */
public final class MoveMappingOp implements ChangeOp {
    private final int index;
    private final Mapping mapping;

    /**
     * Construct a change operation that moves the existing mapping to the given position in its parents mapping list.
     * The index affects the intrinsic ordering of the elements in the parent's list. That is, all elements with larger
     * indices will be pushed back in order to make space for the new element.
     *
     * @param index   the index to which the new element should be moved. Must be non-negative.
     *                May equal the size of the list, which is akin to appending.
     * @param mapping cannot be null
     */
    public MoveMappingOp(int index, Mapping mapping) {
        // Only the lower bound is checked here. An index past the list's size is left for the
        // model to handle.
        if (index < 0) {
            throw new IllegalArgumentException("index is less than zero");
        }
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }
        this.index = index;
        this.mapping = mapping;
    }

    public int getIndex() {
        return index;
    }

    public Mapping getMapping() {
        return mapping;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.moveMapping(index, mapping);
    }

    @Override
    public String toString() {
        return "MoveMappingOp[index=" + index + ",mapping=" + mapping + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MoveMappingOp)) {
            return false;
        }
        MoveMappingOp op = (MoveMappingOp) o;
        return index == op.index && Objects.equals(mapping, op.mapping);
    }

    @Override
    public int hashCode() {
        // XOR of index and the mapping's hash stays consistent with equals.
        return index ^ Objects.hashCode(mapping);
    }
}
