/*
 * Declares one method through which unsigned wrappers report an upper bound as a long.
 */
package com.melritix.commons.lang;

public interface UnsignedNumber {
    long getMaxSignedValue();
}
