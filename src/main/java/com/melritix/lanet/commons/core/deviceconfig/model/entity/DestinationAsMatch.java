/*
 * Represents a flow top-talkers match on a single destination AS number, with type DST_AS_NUMBER
 * and value equality on the type and the number.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class DestinationAsMatch extends FlowTopTalkersMatch {

    private final int asNum;

    public DestinationAsMatch(int asNum) {
        super(FlowTopTalkersMatch.Type.DST_AS_NUMBER);
        // Any int is stored as given, with no range check.
        this.asNum = asNum;
    }

    public int getAsNum() {
        return asNum;
    }

    @Override
    public String toString() {
        return "DestinationAsMatch[Type=" + getType() + ",asNum=" + asNum + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof DestinationAsMatch)) {
            return false;
        }

        DestinationAsMatch other = (DestinationAsMatch) obj;

        return getType().equals(other.getType()) && asNum == other.asNum;
    }

    @Override
    public int hashCode() {
        // An Integer's hash is its own value, so the result is the type's hash XOR asNum.
        return Objects.hashCode(getType()) ^ Objects.hashCode(asNum);
    }
}
