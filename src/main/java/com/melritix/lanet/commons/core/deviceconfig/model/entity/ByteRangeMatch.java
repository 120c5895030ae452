package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents a 'match byte' flow top-talker statement.
 */
@Immutable
public final class ByteRangeMatch extends FlowTopTalkersMatch {
    private final Long    minByteNum;
    private final Long    maxByteNum;

    /**
     * Constructor with all the mandatory attributes.
     *
     * @param minByteNum The minimum byte number, can be null.
     * @param maxByteNum The maximum byte number, can be null.
     */
    public ByteRangeMatch (Long minByteNum, Long maxByteNum){
        super(Type.BYTE_RANGE);

        // Refusing the all-null case keeps the rule that at least one of the two getters returns a
        // value.
        if (minByteNum == null && maxByteNum == null){
            throw new IllegalArgumentException("minByteNum is null and maxByteNum is null");
        }
        // Each bound must lie in 1..4294967295, the largest unsigned 32-bit value.
        if (minByteNum != null && (minByteNum < 1 || minByteNum > 4294967295L)){
            throw new IllegalArgumentException("minByteNum is not in range");
        }
        if (maxByteNum != null && (maxByteNum < 1 || maxByteNum > 4294967295L)){
            throw new IllegalArgumentException("maxByteNum is not in range");
        }

        this.minByteNum = minByteNum;
        this.maxByteNum = maxByteNum;
    }

    /**
     * Gets the maximum byte number. Can be {@code null}.
     *
     * @return The maximum byte number. Can be {@code null}.
     */
    public Long getMaxByteNum (){
        return maxByteNum;
    }

    /**
     * Gets the minimum byte number. Can be {@code null}.
     *
     * @return The minimum byte number. Can be {@code null}.
     */
    public Long getMinByteNum (){
        return minByteNum;
    }

    @Override
    public String toString() {
        return "ByteRangeMatch[Type=" + getType() +
                ",minByteNum="+minByteNum +
                ",maxByteNum=" + maxByteNum + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ByteRangeMatch)) {
            return false;
        }
        ByteRangeMatch other = (ByteRangeMatch) obj;
        return getType().equals(other.getType()) &&
                Objects.equals(minByteNum,other.minByteNum) &&
                Objects.equals(maxByteNum,other.maxByteNum);
    }

    @Override
    public int hashCode() {
        // XOR of the three hashes. Swapping min and max gives the same hash, but equals still
        // tells the two apart.
        return Objects.hashCode(getType()) ^
                Objects.hashCode(minByteNum) ^
                Objects.hashCode(maxByteNum);
    }

}
