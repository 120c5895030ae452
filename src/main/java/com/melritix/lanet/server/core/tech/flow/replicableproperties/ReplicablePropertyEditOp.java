package com.melritix.lanet.server.core.tech.flow.replicableproperties;

/**
 * A change that replaces the entry for key, whose value was oldValue, with newValue.
 */
public class ReplicablePropertyEditOp implements ReplicablePropertyChangeOp {
    private Object key;
    private Object oldValue;
    private Object newValue;

    public ReplicablePropertyEditOp(Object key, Object oldValue, Object newValue) {
        this.key = key;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getKey() {
        return key;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
