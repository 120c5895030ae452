/*
 * Match statement on a QoS group number from 0 to 99 inclusive, combined with the match flag
 * inherited from MatchStatement.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class QosGroupMatch extends MatchStatement {

    private final int qosGroup;

    public QosGroupMatch(boolean match, int qosGroup) {
        super(Type.QOS_GROUP, match);
        // e.g. 0 and 99 are accepted, while -1 and 100 throw IllegalArgumentException.
        if (qosGroup >= 0 && qosGroup <= 99) {
            this.qosGroup = qosGroup;
        } else {
            throw new IllegalArgumentException("qosGroup is not in range, must be between 0-99");
        }
    }

    public int getQosGroup() {
        return qosGroup;
    }

    @Override
    public String toString() {
        return "QosGroupMatch[Type=" + getType() + ",match=" + isMatch() + ",qosGroup=" + qosGroup + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof QosGroupMatch)) {
            return false;
        } else {
            QosGroupMatch i = (QosGroupMatch) o;
            return (qosGroup == i.qosGroup) && (isMatch() == i.isMatch());
        }
    }

    @Override
    public int hashCode() {
        // XOR of the type hash, 1 or 0 for the flag, and the group; with match true and group 5
        // that is typeHash ^ 1 ^ 5 = typeHash ^ 4.
        return Objects.hashCode(getType()) ^ (isMatch() ? 1 : 0) ^ qosGroup;
    }
}
