/*
 * Change operation naming the key of a property to remove; any key, null included, is accepted.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties;

public class ReplicablePropertyRemoveOp implements ReplicablePropertyChangeOp {
    private Object key;

    public ReplicablePropertyRemoveOp(Object key) {
        this.key = key;
    }

    public Object getKey() {
        return key;
    }
}
