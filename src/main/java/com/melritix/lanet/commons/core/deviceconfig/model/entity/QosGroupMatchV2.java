/*
 * Represents a QoS-group match as a match flag plus a list of integer group values. It can be
 * built from one value or from a list, and either way the list goes through
 * CollectionUtils.toImmutableList. Equality and hashing use only the match flag and that list.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * QoS group match statement for QoS config V2.
 */
public class QosGroupMatchV2 extends MatchStatement {

    private final List<Integer> qosGroupValues;

    public QosGroupMatchV2(boolean match, int qosGroupValue) {
        super(Type.QOS_GROUP, match);
        // The single-value form wraps the value in a one-element list so both constructors store
        // the same shape; for example, value 3 becomes [3].
        List<Integer> qosGroupValues = new ArrayList<>();
        qosGroupValues.add(qosGroupValue);
        this.qosGroupValues = CollectionUtils.toImmutableList(qosGroupValues);
    }

    public QosGroupMatchV2(boolean match, List<Integer> qosGroupValues) {
        super(Type.QOS_GROUP, match);
        ValidationUtils.checkNull(qosGroupValues);
        this.qosGroupValues = CollectionUtils.toImmutableList(qosGroupValues);
    }

    public List<Integer> getQosGroupValues() {
        // Returns a fresh ArrayList, so a caller that adds or removes entries changes only its own
        // copy, never the list this match holds.
        return new ArrayList<>(qosGroupValues);
    }

    /**
     * Convert the qos-group list in a readable format
     *
     * @return The qos-group list as a string
     */
    public String getQosGroupValuesAsString() {
        return EntityUtils.listToString(qosGroupValues);
    }

    @Override
    public String toString() {
        return "QosGroupMatchV2[match=" + match + ", qosGroupValues=" + qosGroupValues + "]";
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof QosGroupMatchV2)) {
            return false;
        }
        QosGroupMatchV2 other = (QosGroupMatchV2) object;
        // Only match and the value list are compared here; nothing else inherited from
        // MatchStatement takes part.
        return match == other.match && qosGroupValues.equals(other.qosGroupValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(match, qosGroupValues);
    }
}
