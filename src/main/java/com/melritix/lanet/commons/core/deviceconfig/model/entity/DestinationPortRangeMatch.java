/*
 * Represents a flow top-talkers match on a destination port range in which either bound may be
 * open (null), but not both. The constructor validates the bounds, and equality and hashing treat
 * a null bound as a value.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class DestinationPortRangeMatch extends FlowTopTalkersMatch {

    private final Integer minPortNum;
    private final Integer maxPortNum;

    public DestinationPortRangeMatch(Integer minPortNum, Integer maxPortNum) {
        super(FlowTopTalkersMatch.Type.DST_PORT_RANGE);

        // (null, 80) passes and keeps only an upper bound, while (null, null) is rejected.
        if (minPortNum == null && maxPortNum == null) {
            throw new IllegalArgumentException("minPortNum and maxPortNum are null");
        }

        // The null test comes first, so the Integer is only unboxed when it is present. Each bound
        // must lie in 0..65535, and the two are checked separately, so the minimum is never
        // compared with the maximum.
        if ((minPortNum != null) && (minPortNum < 0 || minPortNum > 65535)) {
            throw new IllegalArgumentException("minPortNum is not in range");
        }

        if ((maxPortNum != null) && (maxPortNum < 0 || maxPortNum > 65535)) {
            throw new IllegalArgumentException("maxPortNum is not in range");
        }

        this.minPortNum = minPortNum;
        this.maxPortNum = maxPortNum;
    }

    public Integer getMaxPortNum() {
        return maxPortNum;
    }

    public Integer getMinPortNum() {
        return minPortNum;
    }

    @Override
    public String toString() {
        return "PortRangeMatch[Type=" + getType() + ",minPortNum=" + minPortNum + ",maxPortNum=" + maxPortNum + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof DestinationPortRangeMatch)) {
            return false;
        }

        DestinationPortRangeMatch other = (DestinationPortRangeMatch) obj;

        return getType().equals(other.getType())
                && Objects.equals(minPortNum, other.minPortNum)
                && Objects.equals(maxPortNum, other.maxPortNum);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null bound.
        return Objects.hashCode(getType()) ^ Objects.hashCode(minPortNum) ^ Objects.hashCode(maxPortNum);
    }
}
