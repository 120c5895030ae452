package com.melritix.commons.lang;

import net.jcip.annotations.Immutable;

/**
 * Object encapsulation for an Unsigned Integer (32bits).
 * 
 * <br><br>This class extends Number and is Comparable. Mostly useful in 
 * collections.
 * 
 */
@Immutable
public final class UnsignedInteger extends Number implements Comparable<UnsignedInteger>, UnsignedNumber
{

    public static final UnsignedInteger ZERO = new UnsignedInteger(0);
    
    private final int value;

    public UnsignedInteger(int value) {
        this.value = value;
    }

   /**
    * Get this value as a signed long.
    */
    public long toSigned() {
        // Zero-extends to long: stored -1 gives 4294967295.
        return (long) value & 0xffffffffL;
    }
    
      /**
       * Get the unsigned value cast as a java signed int
       */
    public int getUnsignedValue() {
        return value;
    }
    @Override 
    public int intValue() {
        // Returns the raw bits, so values above 2147483647 come out negative.
        return (int) toSigned();
    }

    @Override 
    public long  longValue() {
        return toSigned();
    }

    @Override 
    public float  floatValue() {
        return toSigned();
    }

    @Override 
    public double  doubleValue() {
        return toSigned();
    }
    
    @Override
    public boolean equals(Object o) {
        
        if (this == o) return true;
        if (!(o instanceof UnsignedInteger)) return false;
        UnsignedInteger that = (UnsignedInteger) o;
        return (this.value == that.value);
    }

    @Override
    public int hashCode() {
        return value;
    }
    
    @Override
    public String toString() {
        return String.valueOf(toSigned());
    }
    
    @Override
    public int compareTo(UnsignedInteger o) {
        // Unsigned order, so stored -1 (4294967295) sorts after 0.
        return Long.compare(toSigned(), o.toSigned());
    }

    @Override
    public long getMaxSignedValue() {
        // 2^32 - 1, the largest value this type holds.
        return 4294967295L;
    }
}
