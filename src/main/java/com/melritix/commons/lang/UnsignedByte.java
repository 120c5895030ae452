/*
 * Stores the eight raw bits of a byte and reads them as 0 to 255. toSigned masks away the sign
 * extension, and the Number views, the string form and the ordering all go through that widened
 * value. Equality and hashing use the raw byte instead.
 */
package com.melritix.commons.lang;

import net.jcip.annotations.Immutable;

/**
 * Object encapsulation for an Unsigned Byte.
 * This class extends Number.
 */
@Immutable
public final class UnsignedByte extends Number implements Comparable<UnsignedByte>, UnsignedNumber
{

    public static final UnsignedByte ZERO = new UnsignedByte ((byte)0);
    public static final UnsignedByte ONE = new UnsignedByte ((byte)1);
    
    private final byte value;

    public UnsignedByte(byte value) {
        this.value = value;
    }

   /**
    * Get this value as a signed short.
    */
    public short toSigned() {
        // Example: a stored byte of -1 widens to int -1 (0xffffffff), and masking with 0xff leaves
        // 255.
        return (short) (((int) value) & 0x00ff);
    }
    
      /**
       * Get the unsigned value cast as a java signed byte
       */
    public byte getUnsignedValue() {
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
        if (!(o instanceof UnsignedByte)) return false;
        UnsignedByte that = (UnsignedByte) o;
        return (this.value == that.value);
    }

    @Override
    public int hashCode() {
        // Returns the sign-extended raw byte, so a stored 0xff hashes to -1 while toString shows
        // 255. Equal objects still share a hash.
        return value;
    }
    
    @Override
    public String toString() {
        return String.valueOf(toSigned());
    }
    
    @Override
    public int compareTo(UnsignedByte o) {
        // Comparing the widened values orders 200 above 100; comparing the raw signed bytes would
        // invert that.
        return Short.compare(toSigned(), o.toSigned());
    }

    @Override
    public long getMaxSignedValue() {
        return 255L;
    }
}
