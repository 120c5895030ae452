/*
 * Pairs an object index with a config index as a serializable value. Equality compares both ints,
 * and the hash is computed once and then cached in a field.
 */
package com.melritix.lanet.commons.core.tech.qos.util;

import java.io.Serializable;

public class QosObjectPair implements Serializable {

    private int objectIndex;
    private int configIndex;

    // Cached hash; 0 means not yet computed.
    private int hashCode;

    public QosObjectPair(int objectIndex, int configIndex) {
        this.objectIndex = objectIndex;
        this.configIndex = configIndex;
    }

    public int getObjectIndex() {
        return this.objectIndex;
    }

    public int getConfigIndex() {
        return this.configIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;
        if (!(o instanceof QosObjectPair))
            return false;

        QosObjectPair k = (QosObjectPair) o;
        return this.objectIndex == k.objectIndex && this.configIndex == k.configIndex;
    }

    @Override
    public int hashCode() {
        // A true hash of 0 is recomputed on every call, because 0 doubles as the not-computed
        // marker; objectIndex -31 with configIndex 0 gives exactly 0.
        if (this.hashCode != 0) {
            return this.hashCode;
        }
        // For the pair (2, 3) this yields 31*1+2 = 33, then 31*33+3 = 1026.
        final int prime = 31;
        int result = 1;
        result = prime * result + this.objectIndex;
        result = prime * result + this.configIndex;
        this.hashCode = result;
        return result;
    }

    @Override
    public String toString() {
        return "QosObjectPair[objectIndex=" + this.objectIndex +
                ", configIndex=" + this.configIndex + "]";
    }
}
