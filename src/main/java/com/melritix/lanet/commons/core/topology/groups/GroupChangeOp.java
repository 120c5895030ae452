package com.melritix.lanet.commons.core.topology.groups;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Base class of the operations that change the groups; the type tells which subclass an op is.
 */
@Immutable
public abstract class GroupChangeOp implements Serializable {

    /**
     * The kinds of group change. Each subclass always passes the same type.
     */
    public enum Type {
        ADD_GROUP,
        REMOVE_GROUP,
        RENAME,
        CHANGE_DESCRIPTION,
        CHANGE_COLLAPSED_STATE,
        CHANGE_STATUS,
        ADD_MEMBER,
        REMOVE_MEMBER,
        REASSIGN_MEMBER,
        DELETE_DEVICE
    }

    private final Type type;

    protected GroupChangeOp(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
