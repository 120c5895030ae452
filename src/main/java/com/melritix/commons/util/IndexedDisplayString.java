package com.melritix.commons.util;

/**
 * Extended version of {@link Labeled} that includes an index value
 * allowing a single class representation to either be sorted or matched
 * by means of a fixed (immutable) index.
 */
public interface IndexedDisplayString extends Labeled {
    /**
     * Indicates the index value for the implementing class instance.
     *
     * @return a value corresponding to the index for the instance
     */
    int getIndexValue();
}
