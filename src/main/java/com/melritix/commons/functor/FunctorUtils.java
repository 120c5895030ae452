/*
 * Maps one- or two-argument functions over collections into new mutable ArrayLists. Null arguments
 * are rejected with IllegalArgumentException. The two-collection form walks both iterators in step
 * and stops at the shorter one.
 */
package com.melritix.commons.functor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public class FunctorUtils {
    private FunctorUtils() {
    }

    /**
     * returns a list of results
     */
    public static <A, R> List<R> map(Function<A, R> function, Collection<A> list) {
        if (function == null) throw new IllegalArgumentException("function is null");
        if (list == null) throw new IllegalArgumentException("list is null");

        // A plain ArrayList the caller may modify, unlike the frozen list from FunctionUtils.map.
        List<R> result = new ArrayList<>(list.size());
        for (A a : list) {
            result.add(function.apply(a));
        }
        return result;
    }

    /**
     * returns a list of results
     */
    public static <A, B, R> List<R> map(BiFunction<A, B, R> function, Collection<A> list1, Collection<B> list2) {
        if (function == null) throw new IllegalArgumentException("function is null");
        if (list1 == null) throw new IllegalArgumentException("list1 is null");
        if (list2 == null) throw new IllegalArgumentException("list2 is null");

        List<R> result = new ArrayList<>(Math.min(list1.size(), list2.size()));
        Iterator<A> i1 = list1.iterator();
        Iterator<B> i2 = list2.iterator();

        // Stops at the shorter collection: sizes 3 and 5 yield 3 results, and the extra elements
        // are never read.
        while (i1.hasNext() && i2.hasNext()) {
            A a = i1.next();
            B b = i2.next();
            result.add(function.apply(a, b));
        }
        return result;
    }
}
