package com.melritix.commons.util;

/**
 * Interface implemented by any class wishing to provide some text representation
 * (label) of an object when presented to an end user within a restricted form factor
 * (e.g. combo boxes, labelled buttons, etc).
 * <p/>
 * In addition, the intent of having implementing classes provide a distinct label is
 * to ensure that the {@link Object#toString()} method of the implementing class remains
 * "safe" for non-UI presentation means (eg logging, error messages, etc).
 * <p/>
 * There is no assumption made on the meaning of two different {@link Labeled}
 * instances that return the same label value.
 */
public interface Labeled {
    /**
     * Meant for short UI text. The shown code sets no rule on null, length or uniqueness of the
     * label.
     */
    String getDisplayName();
}
