/*
 * Holds an AS number as a filter of the SRC_AS_NUMBER match type. Any int is kept, including zero
 * and negatives, since the constructor checks nothing.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Source AS number match filter
 */
@Immutable
public final class SourceAsMatch extends FlowTopTalkersMatch {

    private final int asNum;

    public SourceAsMatch(int asNum) {
        super(FlowTopTalkersMatch.Type.SRC_AS_NUMBER);
        this.asNum = asNum;
    }

    public int getAsNum() {
        return asNum;
    }

    @Override
    public String toString() {
        return "SourceAsMatch" +
                "[Type=" + getType() +
                ",asNum=" + asNum +
                "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SourceAsMatch)) {
            return false;
        }
        SourceAsMatch other = (SourceAsMatch) obj;
        // The constructor always passes SRC_AS_NUMBER, so in practice equality rests on the int
        // comparison.
        return getType().equals(other.getType()) &&
                asNum == other.asNum;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode boxes asNum, and an Integer hashes to its own value, so 65000 adds
        // 65000 to the XOR.
        return Objects.hashCode(getType())
                ^ Objects.hashCode(asNum);
    }
}
