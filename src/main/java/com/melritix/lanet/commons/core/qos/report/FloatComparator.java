package com.melritix.lanet.commons.core.qos.report;

import java.util.Comparator;

/**
 * Utility class to compare float values.
 *
 */
public class FloatComparator implements Comparator<Float> {

    /**
     * Float.compare ranks NaN above every value and -0.0 below 0.0. Null arguments throw when
     * unboxed.
     */
    @Override
    public int compare(Float f1, Float f2) {
        return Float.compare(f1, f2);
    }
}
