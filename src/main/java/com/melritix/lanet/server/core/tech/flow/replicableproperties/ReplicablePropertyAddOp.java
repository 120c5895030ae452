package com.melritix.lanet.server.core.tech.flow.replicableproperties;

/**
 * A change that adds value under key; a key that is already present is left as it is.
 */
public class ReplicablePropertyAddOp implements ReplicablePropertyChangeOp {
    private Object key;
    private Object value;

    public ReplicablePropertyAddOp(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
