/*
 * Declares a boolean match check against a CustomApplicationMatcher.
 */
package com.melritix.lanet.commons.core.customapp;

public interface CustomApplicationVisitable {
    boolean match(CustomApplicationMatcher customApplicationMatcher);
}
