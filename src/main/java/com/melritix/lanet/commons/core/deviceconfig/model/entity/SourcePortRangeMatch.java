/*
 * Holds a source port range as a filter of the SRC_PORT_RANGE match type. Either bound may be null
 * to leave that side open, but not both. The constructor checks that each bound present lies
 * within 0 to 65535.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * IP port range match filter
 */
@Immutable
public final class SourcePortRangeMatch extends FlowTopTalkersMatch {

    private final Integer minPortNum;
    private final Integer maxPortNum;

    public SourcePortRangeMatch(Integer minPortNum, Integer maxPortNum) {
        super(FlowTopTalkersMatch.Type.SRC_PORT_RANGE);
        // At least one bound is required: (null, 1024) and (1024, null) pass, and (null, null)
        // throws.
        if (minPortNum == null && maxPortNum == null) {
            throw new IllegalArgumentException("minPortNum and maxPortNum are null");
        }
        // 0..65535 covers every 16-bit port value, so -1 or 65536 throws. The null check comes
        // first so that a null Integer is never unboxed.
        if (minPortNum != null && (minPortNum < 0 || minPortNum > 65535)) {
            throw new IllegalArgumentException("minPortNum is not in range");
        }
        if (maxPortNum != null && (maxPortNum < 0 || maxPortNum > 65535)) {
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
        return "PortRangeMatch" +
                "[Type=" + getType() +
                ",minPortNum=" + minPortNum +
                ",maxPortNum=" + maxPortNum +
                "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SourcePortRangeMatch)) {
            return false;
        }
        SourcePortRangeMatch other = (SourcePortRangeMatch) obj;
        // Objects.equals handles null bounds, so (null, 80) equals another (null, 80) but not (0,
        // 80).
        return getType().equals(other.getType()) &&
                Objects.equals(minPortNum, other.minPortNum) &&
                Objects.equals(maxPortNum, other.maxPortNum);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType())
                ^ Objects.hashCode(minPortNum)
                ^ Objects.hashCode(maxPortNum);
    }
}
