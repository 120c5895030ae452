/*
 * Compares any two Numbers by converting both to T with the supplied function and then using T's
 * natural order. getComparableClass exposes that target type, and the converter may signal failure
 * by returning null.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;

import java.util.Comparator;
import java.util.function.Function;

public class NumberComparatorImpl<T extends Number & Comparable<T>> implements Comparator<Number> {

    private final Class<T> clazz;
    private final Function<Number, T> conversionFunction;

    /**
     * The package-private constructor limits creation to classes in this package.
     */
    NumberComparatorImpl(Class<T> clazz, Function<Number, T> conversionFunction) {
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(conversionFunction);
        this.clazz = clazz;
        this.conversionFunction = conversionFunction;
    }

    public Class<T> getComparableClass() {
        return clazz;
    }

    @Override
    public int compare(Number o1, Number o2) {
        // Null inputs are rejected before conversion, so the converter never receives null.
        if (o1 == null) {
            throw new NullPointerException("First comparison input is null");
        }
        if (o2 == null) {
            throw new NullPointerException("Second comparison input is null");
        }
        // Example: with an Integer target and a converter of Number::intValue, 2.7 and 2 both
        // become 2 and compare as equal.
        final T t1 = conversionFunction.apply(o1);
        final T t2 = conversionFunction.apply(o2);
        // A null conversion result is reported as a ClassCastException naming the input and the
        // target type.
        if (t1 == null) {
            throw new ClassCastException("Unable to convert " + o1 + " to " + clazz.getSimpleName());
        }
        if (t2 == null) {
            throw new ClassCastException("Unable to convert " + o2 + " to " + clazz.getSimpleName());
        }
        return t1.compareTo(t2);
    }
}
