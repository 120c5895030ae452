package com.melritix.lanet.commons.core.camel.util;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Stateless static helpers only.
 */
@ThreadSafe
public final class CamelUtils {

    ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Constructs a new {@link CamelUtils} object.
     */
    private CamelUtils() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // METHODS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Converts the provided message body to an {@link Iterable}.
     * <p>
     * A message body may be an {@link Iterable}, an {@link Iterator}, an
     * array, or a generic non-null object.
     *
     * @param o The object to convert.
     *
     * @return An {@link Iterable} to enumerate the object.
     */
    @SuppressWarnings("unchecked")
    public static Iterable<Object> toIterable(Object o) {

        if (o == null) {
            throw new IllegalArgumentException("o is null");
        }

        if (o instanceof Iterable) {
            // An Iterable is returned as it is, not copied.
            return (Iterable<Object>)o;
        }

        if (o instanceof Iterator) {
            return CollectionUtils.iterateToList((Iterator<Object>)o);
        }

        // Only reference arrays match here. A primitive array such as int[] falls through and
        // becomes a one-element list that holds the array.
        if (o instanceof Object[]) {
            // A fixed-size view backed by the array, so writes go through to the body.
            return Arrays.asList((Object[])o);
        }

        // Any other object becomes a one-element list.
        return Arrays.asList(o);
    }

    /**
     * Encodes a {@link Collection} of {@link Integer} objects into a comma
     * separated string.
     *
     * @param ints The values to encode.
     *
     * @return A comma-separated string of the values in <code>ints</code>.
     */
    public static String encodeInts(Collection<Integer> ints) {

        if (ints == null) {
            throw new IllegalArgumentException("ints is null");
        }

        return StringUtils.join(ints, ",");
    }

    /**
     * Decodes a comma-separated string of integers into a {@link List} of
     * {@link Integer}.
     *
     * @param s The string of integers to decode.
     *
     * @return The decoded integers.
     */
    public static List<Integer> decodeInts(String s) {

        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }

        // split drops trailing empty strings, so "1,2," decodes to [1, 2]. An empty string or " 2"
        // makes parseInt throw NumberFormatException.
        String[] intStrings = s.split(",");
        List<Integer> ints = new ArrayList<Integer>(intStrings.length);
        for (String intString : intStrings) {
            ints.add(Integer.parseInt(intString));
        }

        return ints;
    }
}
