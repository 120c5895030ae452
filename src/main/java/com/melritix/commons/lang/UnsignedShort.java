package com.melritix.commons.lang;

import net.jcip.annotations.Immutable;

/**
 * Object encapsulation for an Unsigned Short. This class extends Number and is Comparable.
 * Mostly useful in collections.
 * 
 */
@Immutable
public final class UnsignedShort extends Number implements Comparable<UnsignedShort>, UnsignedNumber
{

    public static final UnsignedShort ZERO = new UnsignedShort((short) 0);
    /**
     * 65535, the largest unsigned 16-bit value.
     */
    public static final int MAX_VALUE = 0xffff;

    private final short value;

    public UnsignedShort(short value) {
        this.value = value;
    }

    /**
     * Get this value as an signed int.
     */
    public int toSigned() {
        // Zero-extends: stored (short) -1 gives 65535.
        return value & 0xffff;
    }
    
      /**
       * Get the unsigned value cast as a java signed short
       */
    public short getUnsignedValue() {
        return value;
    }

    @Override 
    public int intValue() {
        return toSigned();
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
        if (!(o instanceof UnsignedShort)) return false;
        UnsignedShort that = (UnsignedShort) o;
        return (this.value == that.value);
    }

    @Override
    public int hashCode() {
        // Uses the raw signed short. Equal values share it, so this matches equals.
        return value;
    }
    
    @Override
    public String toString() {
        return String.valueOf(toSigned());
    }
    
    @Override
    public int compareTo(UnsignedShort o) {
        // Unsigned order, so 65535 sorts after 1.
        return Integer.compare(toSigned(), o.toSigned());
    }

    @Override
    public long getMaxSignedValue() {
        return 65535L ;
    }
}
